/*
 * Shows the podcast settings screen from an XML preference resource and keeps each list
 * preference's summary showing its chosen entry. It also offers a static read of the default play
 * mode for other components.
 */
package com.altaro.quranpak;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	/**
	 * Reads DEFAULT_PLAY_MODE from the default shared preferences and falls back to STREAM when it
	 * is unset. A stored string that is not an AudioPlaybackMode name makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static AudioPlaybackMode getPlayMode(Context ctxt) {
		AudioPlaybackMode result = AudioPlaybackMode.STREAM;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
    	if (prefs != null) {
    		result = AudioPlaybackMode.valueOf(prefs.getString(
    				"DEFAULT_PLAY_MODE", AudioPlaybackMode.STREAM.name()));
    	}

    	return result;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.podcast_prefs);

        ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) {
    		ActivityUtils.setupActionBar(actionBar, true, 0);
    		ActivityUtils.setTitle(actionBar, getString(R.string.app_name));
    		actionBar.setHomeButtonEnabled(false);
    	}

        // Looked up by the same key that getPlayMode reads, so this screen edits the value other
        // components use.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The summary is refreshed on each resume because the listener is registered only while
        // the screen is resumed, so changes made meanwhile were not applied to it.
        playModePreference.setSummary(playModePreference.getEntry().toString());

    	// Set up a listener whenever a key changes            
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so the activity gets no change callbacks while
        // it is paused.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    	// Only list preferences get a new summary. A key that is not on this screen gives null,
    	// and instanceof is false for null, so it is ignored.
    	Preference pref = findPreference(key);

    	if (pref instanceof ListPreference) {
    		ListPreference listPref = (ListPreference)pref;
    		pref.setSummary(listPref.getEntry());
    	}
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
	protected void onStop() {
        super.onStop();

        LifecycleHelper.onStop(this);
	}
}
