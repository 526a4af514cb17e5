package com.mivorio.dev476632.app473538;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Registered as a preference-change listener only between onResume and onPause, so no change
 * events arrive while the fragment is paused.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{

	private ListPreference playModePreference;

    @Override
    public final void a()
    {
        a(R.xml.podcast_prefs);
        a(R.xml.one_signal_preferences);
        playModePreference = (ListPreference) a_4.c.c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Must unregister from the same preferences instance that onResume registered with; a null
        // instance skips both calls.
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (prefs != null)
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The cast selects the summary overload rather than the value setter.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (prefs != null)
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
	{
		// Keys with no matching preference, or whose preference is not a ListPreference, are
		// ignored.
		Preference preference = a(key);
		if (preference instanceof ListPreference)
		{
			preference.a(((ListPreference)preference).f());
		}
	}
}
