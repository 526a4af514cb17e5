/*
 * Checks that the play mode list preference shows its chosen entry as its summary and that
 * PodcastPreferences.getPlayerMode reads the same stored value, which is STREAM before any choice.
 * The second test changes the value while the activity is paused and shows that the summary
 * catches up only on resume.
 */
package com.mivorio.dev476632.app473538;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingThePlayModeShowsItAndDecidesThePlayerMode() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        // The settings fragment sits in the activity's content container.
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayerMode(activity));
        assertEquals("Stream", playMode.getSummary().toString());

        // The stored value "DOWNLOAD" maps to the summary "Download first" and to
        // PlayerMode.DOWNLOAD.
        playMode.setValue("DOWNLOAD");

        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getPlayerMode(activity));
    }

    @Test
    public void aChangeWhilePausedReachesTheSummaryOnResume() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

        controller.pause();
        playMode.setValue("DOWNLOAD");
        // While paused, the summary still shows the old entry.
        assertEquals("Stream", playMode.getSummary().toString());

        controller.resume();
        assertEquals("Download first", playMode.getSummary().toString());
    }
}
