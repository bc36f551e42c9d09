/*
 * Shows the preferences inflated from the preferences XML and keeps each list preference's summary
 * equal to its chosen entry. The play mode summary is set on every resume, and a change listener
 * registered in onResume and removed in onPause updates any list preference whose value changes
 * while the screen is visible.
 */
package com.mivorio.dev459376.app653025;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Inflates into the existing screen, if there is one, and installs the result as the
        // fragment's screen.
        PreferenceScreen preferenceScreen = getPreferenceManager().inflateFromResource(getActivity(), R.xml.preferences, getPreferenceScreen());

        setPreferenceScreen(preferenceScreen);

        // onResume uses this reference without a null check, so the XML must declare
        // DEFAULT_PLAY_MODE as a ListPreference.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here because changes made while paused reach no listener, since it is unregistered
        // in onPause.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // set up a listener so we are informed of any changes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys of other preference types, or keys not found on this screen, are ignored.
        Preference preference = findPreference(key);
        if ((preference != null) && (preference instanceof ListPreference)) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntry());
        }
    }

}
