/*
 * Shows the preference screen as the activity's whole content and reads the chosen playback mode
 * back from the app's default shared preferences.
 */
package com.mivorio.dev476632.app473538;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferences extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A saved state means the fragment manager has already restored the fragment, so it is
        // added only on first creation.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PodcastPreferencesFragment()).commit();
    }

    public static PlayerMode getPlayerMode(Context context)
    {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name());
        // Unset, the key gives STREAM; a stored string that names no PlayerMode makes valueOf
        // throw IllegalArgumentException.
        return PlayerMode.valueOf(mode);
    }
}
