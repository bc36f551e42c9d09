package com.mivorio.dev459376.app653025;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {

        // The preference manager stays null until super.onCreate has run.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.a_4.b);

        PreferenceManager preferenceManager = this.a_4;
        boolean haveChanged;
        if (preferenceScreen != preferenceManager.b) {
            if (preferenceManager.b != null) {
                preferenceManager.b.l();
            }
            preferenceManager.b = preferenceScreen;
            haveChanged = true;
        } else {
            haveChanged = false;
        }

        if (((haveChanged) && (preferenceScreen != null))) {
            b = true;

            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The cast fails if this key maps to another preference type. If the key is absent the
        // result is null, and onResume then throws.
        playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is registered only between onResume and onPause, so changes are tracked
        // only while the screen is in front.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the shown value, since changes made while paused never reached the listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        // set up a listener so we are informed of any changes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only ListPreference entries on this screen are refreshed. Other keys are ignored.
        Preference preference = a(key);
        if ((preference != null) && (preference instanceof ListPreference)) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.a(listPreference.f());
        }
    }

}
