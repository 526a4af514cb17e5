/*
 * Builds a settings screen from two XML preference resources and keeps each list preference's
 * summary showing the text of its chosen entry. onResume fills the play-mode summary and registers
 * the fragment on the default shared preferences; onPause unregisters it, so summaries follow
 * changes only while the screen is in the foreground.
 */
package com.mivorio.dev476632.app473538;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{

	private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_prefs);
        addPreferencesFromResource(R.xml.one_signal_preferences);
        // Looked up after both resources are added, since findPreference only searches preferences
        // already on the screen.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
	{
		// Keys not on this screen give null, which fails the instanceof test and is ignored.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference)
		{
			preference.setSummary(((ListPreference)preference).getEntry());
		}
	}
}
