/*
 * Drives the episode list activity end to end under Robolectric: each test starts a local HTTP
 * host with PodcastHost.startAsProxy, builds the activity, and lets AndroidHost run the app's
 * services before it checks rows, menus, toasts and started intents. The helpers share the
 * controller and screen fields, and each action helper keeps one order: perform the UI action,
 * call android.run() so service work completes, then idle the main looper so posted UI updates
 * land. setUp resets static fields because they survive between tests in one sandbox. Several
 * tests stop the host and restart the activity to show the episodes still load without the
 * network.
 */
package com.mivorio.dev476632.app473538;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

/**
 * The episode list screen started as the README's start example does: the podcast host stand-in
 * behind the JVM's proxy, the real services run by AndroidHost, the shadow player given media
 * info for every source.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12302Test {
    /**
     * Prefix of the episode URLs; tests append a number and ".wav", so EP + "2.wav" is the second
     * episode's source and the key used for cache state, cache file paths and media player
     * exceptions.
     */
    private static final String EP = "http://podcast.example.com/episode";
    /**
     * Stopped in tearDown, and also mid-test so that network requests fail, as in the "Connection
     * refused" check.
     */
    private HttpServer host;
    /**
     * Nothing happens on the service side until run() is called; service(...) returns the running
     * instance that the assertions read.
     */
    private AndroidHost android;
    /**
     * Kept so tests can pause, stop and restart the current activity; start() replaces it, and
     * later lifecycle calls then act on the new instance.
     */
    private ActivityController<Podcast12302> controller;
    private Podcast12302 screen;

    @Before
    public void setUp() throws Exception {
        // Static state lives on between tests in one sandbox; the app's tasks run where they are started.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared so the cache service of this test starts without entries left by an earlier one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Reset to NONE so the playlist manager does not report a save made by a previous test.
        ReflectionHelpers.setStaticField(Podcast12302_PlaylistManager.class, "status", PlaylistStatus.NONE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a 60000 ms duration and no preparation delay, so the seek
        // bar's maximum becomes 60000 and playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Must start before start() below, because launching the screen fetches the feed.
        host = PodcastHost.startAsProxy();
        android = new AndroidHost();
        screen = start();
    }

    @After
    public void tearDown() {
        host.stop(0);
    }

    /**
     * Builds the activity through create, start and resume, then runs the services so the episode
     * list can load before the screen is returned.
     */
    private Podcast12302 start() throws Exception {
        controller = Robolectric.buildActivity(Podcast12302.class).setup();
        android.run();
        return controller.get();
    }

    /**
     * Advances the main looper clock, running every posted and delayed message due by then;
     * idle(0) runs only what is already due.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The time text's visibility at four half-second ticks of the blink timer. */
    private String blinks() {
        // Each tick adds "+" when the time text is visible and "-" otherwise, so a blinking
        // display yields something like "+-+-" and a steady one "++++".
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.append(screen.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? "+" : "-");
        }
        return seen.toString();
    }

    private RecyclerView list() {
        // Runs pending layout and adapter updates first, so the children read below match the
        // current data.
        idle(0);
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns "title | state" for child i; the child index equals the adapter position only while
     * the list is scrolled to the top.
     */
    private String row(int i) {
        RecyclerView list = list();
        return ((TextView) list.getChildAt(i).findViewById(R.id.track_list_title)).getText() + " | "
                + ((TextView) list.getChildAt(i).findViewById(R.id.track_list_state)).getText();
    }

    /** The context menu that a long press on row i shows, by its entries' titles. */
    private List<String> menu(int i) {
        list().getChildAt(i).performLongClick();
        // The long press shows an AlertDialog whose list items are MenuItems, so titles are read
        // in the order the menu shows them.
        ListAdapter entries = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int j = 0; j < entries.getCount(); j++) titles.add(((MenuItem) entries.getItem(j)).getTitle().toString());
        return titles;
    }

    /**
     * menu(i) long-presses the row again and the latest dialog is clicked; a title that is not
     * offered gives index -1.
     */
    private void choose(int i, String title) throws Exception {
        int index = menu(i).indexOf(title);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        android.run();
        // Two seconds lets the once-a-second position updates run, which is why the time text
        // reads "0:02" after play.
        idle(2);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        android.run();
        idle(2);
    }

    private Menu options() {
        idle(0);
        // The toolbar holding the options menu is the first child of contentAdLayout.
        return ((Toolbar) screen.binding.contentAdLayout.getChildAt(0)).getMenu();
    }

    private void option(int id) throws Exception {
        options().performIdentifierAction(id, 0);
        android.run();
        idle(0);
    }

    /**
     * Takes the next started activity off the queue, requires it to be a share intent, and returns
     * its text.
     */
    private String startedText() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theEpisodesComeFromTheFeedAndThenFromThePlaylistSavedWithThem() throws Exception {
        assertEquals("Sample Podcast", screen.getTitle());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Episode 3: Tuning in | Not downloaded", row(0));
        assertEquals("Episode 2: Second thoughts | Not downloaded", row(1));
        assertEquals("Episode 1: Hello | Not downloaded", row(2));
        // The playlist file is written from the feed on first load; with the host stopped, the
        // restarted screen below still lists episode 1.
        assertTrue(new File(screen.getFilesDir(), "Podcast12302_playlist.json").exists());

        host.stop(0);
        screen = start();
        assertEquals("Episode 1: Hello | Not downloaded", row(2));
    }

    @Test
    public void aTappedRowOpensTheEpisodeScreenWithItsIndex() {
        list().getChildAt(1).performClick();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast12302_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        // The episode screen is handed the very playlist object the service holds, not a copy.
        assertSame(android.service(AudioService.class).getPlaylist(), Podcast12302_PlaylistManager.getPendingPlaylist());
    }

    @Test
    public void thePlayerButtonsDriveThePlayerAndTheStatusLineShowsItsPositionAndErrors() throws Exception {
        AudioService player = android.service(AudioService.class);
        click(R.id.play);
        assertEquals("Episode 3: Tuning in | Playing", row(0));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The shadow player's 60000 ms duration becomes the seek bar's range.
        assertEquals(player.getDuration(), seekBar.getMax());
        assertEquals(player.getCurrentPosition(), seekBar.getProgress(), 1000); // updated once a second
        click(R.id.next);
        // Moving to another episode returns the previous row to its cache state label.
        assertEquals("Episode 3: Tuning in | Not downloaded", row(0));
        assertEquals("Episode 2: Second thoughts | Playing", row(1));
        click(R.id.prev);
        click(R.id.pause);
        assertEquals("Episode 3: Tuning in | Paused", row(0));
        assertTrue(player.isPaused());
        String paused = blinks();
        // While paused the time text blinks, so the four ticks must include both states.
        assertTrue(paused, paused.contains("+") && paused.contains("-"));
        click(R.id.play);
        // While playing and after stop, the time text stays visible on every tick.
        assertEquals("++++", blinks());
        click(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("++++", blinks());
        assertEquals("Episode 3: Tuning in | Not downloaded", row(0));

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        assertEquals("Repeating all episodes", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // Makes preparing episode 2 fail; after stop the player is on episode 3, so next reaches
        // episode 2 and the title line shows the error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP + "2.wav"), new IOException("unreachable"));
        click(R.id.next);
        assertEquals("Unable to play Episode 2: Second thoughts", text(R.id.track_title));
    }

    @Test
    public void theContextMenuDownloadsPlaysPausesDeletesAndShares() throws Exception {
        choose(1, "Download");
        assertEquals("Episode 2: Second thoughts | Downloaded", row(1));
        File file = new File(android.service(AudioCacheService.class).getFilePath(EP + "2.wav"));
        // The cached file must hold exactly the bytes the host served.
        assertArrayEquals(Files.readAllBytes(new File(PodcastHost.FOLDER, "episode2.wav").toPath()), Files.readAllBytes(file.toPath()));
        // The entries follow the episode's state: a downloaded episode offers Play and Delete
        // download; while playing, Pause, Stop and Rewind replace Play.
        assertEquals(asList("Play", "Delete download", "Share"), menu(1));

        choose(1, "Play");
        assertEquals("Episode 2: Second thoughts | Playing", row(1));
        assertTrue(android.service(AudioService.class).isPlayingFromCache());
        assertEquals(asList("Pause", "Stop", "Rewind", "Delete download", "Share"), menu(1));
        choose(1, "Pause");
        assertEquals("Episode 2: Second thoughts | Paused", row(1));
        assertEquals(asList("Play", "Stop", "Rewind", "Delete download", "Share"), menu(1));

        choose(1, "Delete download");
        assertFalse(file.exists());
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        // After deletion the menu falls back to the not-downloaded entries and keeps Stop and
        // Rewind because the episode is still loaded in the player.
        assertEquals(asList("Download and play", "Download", "Stream", "Stop", "Rewind", "Share"), menu(1));

        choose(1, "Share");
        assertEquals("Listening to Episode 2: Second thoughts (Sample Podcast, Sample Host, Dec 7, 2026) " + EP + "2.wav", startedText());
    }

    @Test
    public void theContextMenuOffersWhatTheCacheStateOfANotDownloadedEpisodeAllows() throws Exception {
        AudioCacheService cache = android.service(AudioCacheService.class);
        assertEquals(asList("Download and play", "Download", "Stream", "Share"), menu(0));
        // Each cache state is set directly to show the entries it allows, from both download
        // choices down to only Cancel download.
        cache.setState(EP + "3.wav", CacheItem.CacheState.QUEUED);
        assertEquals(asList("Stream", "Share"), menu(0));
        cache.setState(EP + "3.wav", CacheItem.CacheState.DOWNLOADING);
        assertEquals(asList("Cancel download", "Share"), menu(0));
        cache.setState(EP + "3.wav", CacheItem.CacheState.STREAMING);
        assertEquals(asList("Download", "Share"), menu(0));
        // A stopped episode with saved progress 5000 adds Rewind, and choosing it sets the
        // progress back to 0.
        cache.setProgressState(EP + "3.wav", 5000, CacheItem.CacheState.STOPPED);
        assertEquals(asList("Download and play", "Download", "Stream", "Rewind", "Share"), menu(0));
        choose(0, "Rewind");
        assertEquals(0, cache.getProgress(EP + "3.wav"));

        choose(2, "Download and play");
        assertEquals("Episode 1: Hello | Playing", row(2));
        assertEquals(asList("Pause", "Stop", "Rewind", "Delete download", "Share"), menu(2));
        // With the host stopped, the download fails and its error text reaches a toast.
        host.stop(0);
        choose(1, "Download");
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOptionsMenuRefreshesSetsTheRepeatModeSharesAndControlsThePlayer() throws Exception {
        MenuItem refresh = options().findItem(R.id.refresh);
        // Performed before android.run so the progress view is seen while the refresh is still
        // pending; running the services ends it and collapses the item.
        options().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        android.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Podcast12302_PlaylistManager.getStatus(screen));

        AudioService player = android.service(AudioService.class);
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        option(R.id.repeat_mode_off);
        // The repeat mode is stored as its enum name in the preferences file named here under
        // REPEAT_MODE.
        assertEquals("OFF", screen.getSharedPreferences("com.mivorio.dev476632.app473538.SoundBoardActivity", 0).getString("REPEAT_MODE", null));

        option(R.id.share);
        // The share text has three forms: full details for episode 3, title and URL for episode 2,
        // and only the URL once the player is stopped.
        assertEquals("Listening to Episode 3: Tuning in (Sample Podcast, Sample Host, Dec 14, 2026) " + EP + "3.wav", startedText());
        click(R.id.next);
        option(R.id.share);
        assertEquals("Listening to Episode 2: Second thoughts " + EP + "2.wav", startedText());
        option(R.id.goto_current_track);
        // Go to current episode opens the episode screen at the player's index, here 1 after next.
        assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        option(R.id.stop);
        assertTrue(player.isStopped());
        option(R.id.share);
        assertEquals(EP + "2.wav", startedText());
        option(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goToTheCurrentEpisodeIsShownOnlyWhileThePlayerHoldsThisPlaylist() throws Exception {
        assertTrue(options().findItem(R.id.goto_current_track).isVisible());
        // Share is declared to always show as a toolbar button.
        assertTrue(((MenuItemImpl) options().findItem(R.id.share)).requiresActionButton());
        // A playlist with a different id makes the player hold something other than this screen's
        // list, which hides the go-to item.
        Playlist.Builder other = new Playlist.Builder(screen);
        other.id = "Other/playlist_0";
        android.service(AudioService.class).setPlaylist(other.build());
        screen.supportInvalidateOptionsMenu();
        assertFalse(options().findItem(R.id.goto_current_track).isVisible());
        // Performing the hidden item still runs, and only reports that nothing is playing.
        option(R.id.goto_current_track);
        assertEquals("Nothing is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void theScrollPositionAndThePlaylistAreSavedWhenTheListLeavesTheScreenAndRestored() throws Exception {
        screen.layoutManager.scrollToPositionWithOffset(1, 0);
        idle(0);
        File saved = new File(screen.getFilesDir(), "Podcast12302_playlist.json");
        // Deleting the file first proves that stopping the activity writes it again.
        assertTrue(saved.delete());
        controller.pause();
        // Pausing stores the first visible position under listIndex.
        assertEquals(1, screen.getPreferences(0).getInt("listIndex", -1));
        controller.stop();
        android.run();
        assertTrue(saved.exists());

        host.stop(0);
        Playlist before = android.service(AudioService.class).getPlaylist();
        // With the host down, restarting builds a new playlist object yet keeps three episodes, so
        // it is read from the saved file.
        controller.restart().start().resume();
        android.run();
        assertNotSame(before, android.service(AudioService.class).getPlaylist());
        assertEquals(3, list().getAdapter().getItemCount());
        screen = start();
        idle(0);
        // A fresh activity scrolls back to the stored position.
        assertEquals(1, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void cacheSyncOnRestartMirrorsThePlayerAndDropsADownloadWhoseFileIsGone() throws Exception {
        // The downloaded file is deleted behind the cache's back, then episode 3 is streamed.
        choose(1, "Download");
        assertTrue(new File(android.service(AudioCacheService.class).getFilePath(EP + "2.wav")).delete());
        choose(0, "Stream");
        // Two stop and restart rounds show that the sync repeats without drift.
        for (int restart = 0; restart < 2; restart++) {
            controller.pause().stop();
            android.run();
            controller.restart().start().resume();
            android.run();
        }
        // Episode 3's cache state mirrors the streaming player, and episode 2 is no longer
        // downloaded because its file is gone.
        assertEquals(CacheItem.CacheState.STREAMING, android.service(AudioCacheService.class).getState(EP + "3.wav"));
        assertEquals(asList("Download", "Pause", "Stop", "Rewind", "Share"), menu(0));
        assertEquals("Episode 2: Second thoughts | Not downloaded", row(1));
    }
}
