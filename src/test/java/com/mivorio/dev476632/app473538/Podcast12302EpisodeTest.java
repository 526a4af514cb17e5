/*
 * Drives the Podcast12302 episode screen through Robolectric with the list screen, the audio and
 * cache services and the download broadcasts all live. It checks the texts, buttons, seek bar,
 * progress bar and both menus against the state of playback and of each episode's download.
 * Helpers open an episode by clicking a row of the list, advance playback, and read the shown
 * texts and menu titles. After each step that starts service work the test calls host.run before
 * asserting, and it idles the main looper so local broadcasts and posted UI updates land. setUp
 * resets the broadcast manager and the cache's static maps so state does not leak between tests.
 */
package com.mivorio.dev476632.app473538;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

/**
 * The episode screen opened as the episode list opens it, with the real services run by
 * AndroidHost against the podcast host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12302EpisodeTest {
    /**
     * P prefixes the app's actions and broadcasts, and E prefixes its extras.
     */
    private static final String P = "com.mivorio.dev476632.app473538.", E = P + "extra.";
    private static final String EP1 = "http://podcast.example.com/episode1.wav", EP2 = "http://podcast.example.com/episode2.wav";
    /**
     * The texts shown for an episode, read in this order and joined with "|" by texts.
     */
    private static final int[] TEXTS = {R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text,
            R.id.time_current, R.id.time_total, R.id.status_text};
    private final File big = new File(PodcastHost.FOLDER, "big.wav");
    private HttpServer podcastHost;
    private AndroidHost host;
    private Podcast12302 list;

    @Before
    public void setUp() throws Exception {
        // Clearing AudioCacheService.cacheMaps stops cache state from an earlier test carrying
        // over into this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // External storage reads as mounted for any code that checks its state before writing
        // downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source prepares as a 60000 ms track with no delay. That is why the total
        // time reads 1:00 once playback starts, although the feed gives 0:01.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        podcastHost = PodcastHost.startAsProxy();
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        podcastHost.stop(0);
        // Only the download test writes big.wav; deleting it does nothing when the file was never
        // written.
        big.delete();
    }

    /** The episode screen that a tap on the list's row opens. */
    private Podcast12302_Episode open(int row) throws Exception {
        // The list screen is built once per test, and host.run lets its first work finish before
        // any row is clicked.
        if (list == null) {
            list = Robolectric.buildActivity(Podcast12302.class).setup().get();
            host.run();
        }
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // Rows run newest first, as the texts checked below show: row 0 is episode 3, row 1
        // episode 2 and row 2 episode 1. Building the episode activity from the intent the click
        // started gives it the same extras the list sent.
        Podcast12302_Episode screen = Robolectric.buildActivity(Podcast12302_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
        host.run();
        return screen;
    }

    private void play(int seconds) throws Exception {
        host.run();
        // Advancing the main looper's clock by whole seconds moves the media player's position, so
        // play(2) leads to a current time of 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String texts(Activity screen, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) texts.append(texts.length() > 0 ? "|" : "").append(((TextView) screen.findViewById(id)).getText());
        return texts.toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The entries of the context menu of the buttons area; the one named is chosen. */
    private static String menu(Activity screen, String choice) {
        screen.findViewById(R.id.buttons).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) titles.add(entries.getItem(i).toString());
        // A choice not among the titles, null included, dismisses the dialog instead. The returned
        // titles are those shown before choosing.
        if (titles.contains(choice)) shadowOf(dialog).clickOnItem(titles.indexOf(choice));
        else dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return String.join(", ", titles);
    }

    /** The options menu's visible items, as prepared for showing. */
    private static String options(Activity screen) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The menu is prepared again before reading so that item visibility reflects the current
        // playback and download state.
        screen.onPrepareOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) titles.add(menu.getItem(i).getTitle().toString());
        return String.join(", ", titles);
    }

    @Test
    public void showsTheEpisodeTappedAndItsButtonsAndSeekBarPlayPauseAndSeekThroughTheAudioService() throws Exception {
        Podcast12302_Episode screen = open(1);
        // The date is formatted relative to the current time, so the expected text does not depend
        // on when the test runs.
        String date = DateUtils.getRelativeTimeSpanString(DateParser.parse("Mon, 07 Dec 2026 08:00:00 GMT").getTime(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        // Before playing, the total is the feed's duration of 0:01 and the status reports no
        // download.
        assertEquals("Episode 2: Second thoughts|2 of 3|" + date + "|The second episode, a short tone at 550 Hz.|0:00|0:01|Not downloaded",
                texts(screen, TEXTS));
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);

        screen.findViewById(R.id.play).performClick();
        // The status turns to Streaming at the click itself, as the episode has no download.
        assertEquals("Streaming", texts(screen, R.id.status_text));
        play(2);
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(EP2, player.getCurrentItem().uri);
        assertEquals("0:02|1:00|Playing", texts(screen, R.id.time_current, R.id.time_total, R.id.status_text));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertTrue(bar.getProgress() >= 2000);
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(player.isPaused());
        assertEquals("Paused", texts(screen, R.id.status_text));
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        // Pausing stores the position in the cache, which is at least the 2000 ms played.
        assertTrue(cache.getProgress(EP2) >= 2000);
        // A click on the buttons area toggles playback, resuming it here and pausing again on the
        // second click.
        screen.findViewById(R.id.buttons).performClick();
        play(1);
        assertTrue(player.isPlaying());
        screen.findViewById(R.id.buttons).performClick();
        host.run();
        assertTrue(player.isPaused());

        // A user change of the seek bar to 900 seeks the player and also stores 900 as the
        // episode's saved position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 900, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(900, player.getCurrentPosition());
        assertEquals(900, cache.getProgress(EP2));
        // Playing another episode moves the player to index 0. Reopening episode 2 afterwards
        // restores its seek bar from the saved 900.
        open(0).findViewById(R.id.play).performClick();
        play(1);
        assertEquals(0, player.currentIndex);
        Podcast12302_Episode again = open(1);
        assertEquals(900, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void inDownloadModePlayDownloadsFirstShowingTheProgressBarAndAPlayOnceDownloadedPlays() throws Exception {
        // 3 << 20 is 3145728 zero bytes, written as big.wav into the host's folder for the URI
        // below.
        Files.write(big.toPath(), new byte[3 << 20]);
        String uri = "http://podcast.example.com/big.wav";
        // DOWNLOAD as the default play mode makes the play button download the episode first.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // The screen is opened directly on a one-track pending playlist at track 0, without going
        // through the list.
        Podcast12302_PlaylistManager.setPendingPlaylist(AudioServiceTest.playlist(Playlist.RepeatMode.OFF, uri));
        Podcast12302_Episode screen = Robolectric.buildActivity(Podcast12302_Episode.class,
                new Intent(host.app, Podcast12302_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        host.run();
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered once the screen is set up, this receiver records the screen's state at each
        // progress broadcast.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ProgressBar bar = screen.findViewById(R.id.download_progress);
                seen.add(shown(screen, R.id.download_progress) + " " + bar.getMax() + " " + (bar.getProgress() >= 2048) + " " + texts(screen, R.id.status_text));
            }
        }, filter);
        AudioService player = host.service(AudioService.class);

        screen.findViewById(R.id.play).performClick();
        play(1);
        assertEquals(1, seen.size());
        // The single progress broadcast shows the bar counting KiB. 3145728 bytes give a maximum
        // of 3072 with at least 2048 done, shown as 2.x MB of 3.1 MB.
        assertTrue(seen.get(0), seen.get(0).matches("true 3072 true Downloading 2\\.\\d MB of 3\\.1 MB"));
        assertFalse(shown(screen, R.id.download_progress));
        assertEquals("Downloaded", texts(screen, R.id.status_text));
        assertEquals(3 << 20, new File(host.service(AudioCacheService.class).getFilePath(uri)).length());
        // Downloading alone leaves the player stopped, and the second play click then plays the
        // cached file.
        assertTrue(player.isStopped());

        screen.findViewById(R.id.play).performClick();
        play(1);
        assertTrue(player.isPlaying() && player.isPlayingFromCache());
        assertEquals(uri, player.getCurrentItem().uri);
        assertEquals("Downloaded", texts(screen, R.id.status_text));
    }

    @Test
    public void theContextMenuOffersWhatTheCacheAndPlaybackStateAllowAndItsChoicesReachTheServices() throws Exception {
        Podcast12302_Episode screen = open(1);
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);

        // Each call lists the offered entries and then picks one. A stopped episode without a
        // download offers the download choices and Stream; playing adds Pause, Stop and Rewind,
        // and paused drops Stream.
        assertEquals("Download and play, Download, Stream", menu(screen, "Stream"));
        play(1);
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals("Download and play, Download, Stream, Pause, Stop, Rewind", menu(screen, "Pause"));
        host.run();
        assertTrue(player.isPaused());
        assertEquals("Download and play, Download, Stop, Rewind", menu(screen, "Rewind"));
        // Rewind brings both the player's position and the shown current time to zero.
        assertEquals(0, player.getCurrentPosition());
        assertEquals("0:00", texts(screen, R.id.time_current));
        assertEquals("Download and play, Download, Stop", menu(screen, "Stop"));
        host.run();
        assertTrue(player.isStopped());

        // Choosing Download queues it, and while it is queued only Cancel download and Stream are
        // offered.
        menu(screen, "Download");
        assertEquals(CacheItem.CacheState.QUEUED, cache.getState(EP2));
        assertEquals("Cancel download, Stream", menu(screen, "Cancel download"));
        // The download's start request is the first started service and is skipped without
        // running. The cancel follows it and names the episode's URI.
        shadowOf(host.app).getNextStartedService(); // the download's request, left undone
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EP2, cancel.getStringExtra(E + "FROM_URI"));

        Podcast12302_Episode first = open(2);
        // Download and play on episode 1 downloads it and plays it once host work and one second
        // have run.
        assertEquals("Download and play, Download, Stream", menu(first, "Download and play"));
        play(1);
        assertTrue(cache.isReady(EP1));
        assertTrue(player.isPlaying());
        assertEquals(EP1, player.getCurrentItem().uri);
        File file = new File(cache.getFilePath(EP1));
        // Once the episode is downloaded, the download choices give way to Delete download. A
        // paused episode shows Play instead of Pause.
        assertEquals("Pause, Stop, Rewind, Delete download", menu(first, "Pause"));
        host.run();
        assertEquals("Play, Stop, Rewind, Delete download", menu(first, "Play"));
        play(1);
        assertTrue(player.isPlaying());
        menu(first, "Delete download");
        // The file disappears asynchronously, so the test polls for it before checking the status
        // text.
        FileDownloaderTest.waitFor(() -> !file.exists());
        assertEquals("Download deleted", texts(first, R.id.status_text));
        // A null choice only lists the menu. The episode is still playing, so the download choices
        // return beside the playback ones.
        assertEquals("Download and play, Download, Stream, Pause, Stop, Rewind", menu(first, null));
    }

    @Test
    public void theOptionsMenuShowsWhatTheStateAllowsAndSharesDownloadsDeletesGoesToTheCurrentTrackRewindsAndStops() throws Exception {
        Podcast12302_Episode screen = open(1);
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Go to current episode shows because the screen is on index 1 while the player's current
        // track is index 0, and it disappears after jumping there.
        assertEquals("Share, Go to current episode, Download, Rewind, Stop, Preferences", options(screen));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text gives the title, then the artist, album and an abbreviated date in
        // parentheses, and ends with the episode URI.
        assertTrue(text, text.startsWith("Listening to Episode 2: Second thoughts (Sample Host, Sample Podcast, Dec 7")
                && text.endsWith(") " + EP2));
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.download);
        // Right after Download the entry reads Cancel download. After host.run completes the
        // download it reads Delete download, and after the deletion it reads Download again.
        assertEquals("Share, Go to current episode, Cancel download, Rewind, Stop, Preferences", options(screen));
        host.run();
        assertTrue(cache.isReady(EP2));
        assertEquals("Share, Go to current episode, Delete download, Rewind, Stop, Preferences", options(screen));
        File file = new File(cache.getFilePath(EP2));
        shadowOf(screen).clickMenuItem(R.id.delete);
        FileDownloaderTest.waitFor(() -> !file.exists());
        assertEquals("Share, Go to current episode, Download, Rewind, Stop, Preferences", options(screen));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Going to the current track shows episode 3, the first of three, and hides that option.
        assertEquals("Episode 3: Tuning in|1 of 3", texts(screen, R.id.title_text, R.id.track_text));
        assertEquals("Share, Download, Rewind, Stop, Preferences", options(screen));
        screen.findViewById(R.id.play).performClick();
        play(2);
        assertTrue(player.isPlaying());
        // Rewind reaches the player through the main looper, so idling brings its position to 0.
        shadowOf(screen).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getCurrentPosition());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void actsOnlyOnBroadcastsForItsOwnFileAndSavesItsPosition() throws Exception {
        Podcast12302_Episode screen = open(1);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        List<String> seen = new ArrayList<>();
        // The screen shows episode 2, so the same broadcasts go first for episode 1, which the
        // screen must ignore, and then for episode 2.
        for (String file : new String[]{EP1, EP2}) {
            broadcasts.sendBroadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(E + "FILE", file).putExtra(E + "SEEK_POSITION", 1000));
            broadcasts.sendBroadcast(new Intent(P + "FileDownloader.broadcast.PROGRESS").putExtra(E + "FROM_URI", file)
                    .putExtra(E + "PROGRESS_BYTES", 1L << 20).putExtra(E + "TOTAL_BYTES", 4L << 20));
            shadowOf(Looper.getMainLooper()).idle();
            ProgressBar bar = screen.findViewById(R.id.download_progress);
            seen.add(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() + " " + shown(screen, R.id.download_progress) + " "
                    + bar.getProgress() + "/" + bar.getMax() + " " + texts(screen, R.id.time_current, R.id.status_text));
            // The view state is logged after each pair of position and progress broadcasts, and
            // again after a DELETED broadcast.
            broadcasts.sendBroadcast(new Intent(P + "AudioCache.broadcast.DELETED").putExtra(E + "FROM_URI", file));
            shadowOf(Looper.getMainLooper()).idle();
            seen.add(texts(screen, R.id.status_text));
        }
        // Episode 1's broadcasts leave seek 0, a hidden bar at 0/100 and "Not downloaded". Episode
        // 2's show seek 1000 as 0:01 and a bar of 1024/4096 KiB for 1 MiB of 4 MiB, reported as
        // 1.0 MB of 4.2 MB, and then "Download deleted".
        assertEquals("[0 false 0/100 0:00|Not downloaded, Not downloaded, "
                + "1000 true 1024/4096 0:01|Downloading 1.0 MB of 4.2 MB, Download deleted]", seen.toString());
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(0, cache.getProgress(EP1));
        // The screen saved episode 2's broadcast position of 1000 to the cache, while episode 1
        // stays at 0.
        assertEquals(1000, cache.getProgress(EP2));

        // a track change follows the player only while it plays this screen's playlist
        broadcasts.sendBroadcast(new Intent(P + "broadcast.TRACK_CHANGED").putExtra(E + "TRACK_INDEX", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Episode 1: Hello|3 of 3", texts(screen, R.id.title_text, R.id.track_text));
        Playlist.Builder other = new Playlist.Builder(screen);
        other.id = "Other/playlist_0";
        // Once the player holds a playlist with another id, a TRACK_CHANGED to index 0 leaves the
        // screen on episode 1.
        host.service(AudioService.class).setPlaylist(other.build());
        broadcasts.sendBroadcast(new Intent(P + "broadcast.TRACK_CHANGED").putExtra(E + "TRACK_INDEX", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Episode 1: Hello|3 of 3", texts(screen, R.id.title_text, R.id.track_text));
    }
}
