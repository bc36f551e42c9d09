/*
 * Hosts the preference fragment under a toolbar with an up button, and offers a static lookup of
 * the default play mode that is stored in the default shared preferences under DEFAULT_PLAY_MODE.
 */
package com.mivorio.dev459376.app653025;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /**
     * Falls back to STREAM when the key is unset. A stored string that is not a PlayMode name
     * makes valueOf throw IllegalArgumentException. The key matches the one the fragment looks up,
     * so this value is whatever the user chose there.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String defaultPlayModeString = prefs.getString("DEFAULT_PLAY_MODE",
                                                            PlayMode.STREAM.name());
            playMode = PlayMode.valueOf(defaultPlayModeString);
        }
        return playMode;
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        // Display the fragment as the main content.

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // The toolbar is optional in the layout; without it, any action bar the theme supplies is
        // the one configured below.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.show();
            actionbar.setDisplayShowCustomEnabled(false);
            actionbar.setDisplayShowTitleEnabled(true);

            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);

            actionbar.setTitle(R.string.options_menu_preferences);
        }



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdHelper is notified on every stop, after the superclass call.
        AdHelper.onActivityStop(this);

    }
}
