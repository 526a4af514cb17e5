/*
 * Runs the Podcast12302 playlist manager service directly on request intents and watches its local
 * broadcasts. The cases cover expanding a feed into episodes, saving and loading the playlist
 * file, and rejecting missing, stale or malformed files. They also cover a reply that is not a
 * feed, the feed date parser, and the audio service loading a playlist it lacks before playing.
 * Each request goes through run, which calls onHandleIntent on the test thread and then idles the
 * main looper so queued broadcasts arrive. The receiver logs each broadcast as the action's last
 * segment followed by its STATUS extra, for example "PLAYLIST_SAVED SAVED".
 */
package com.mivorio.dev476632.app473538;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The manager's actions and broadcasts are named under this prefix, while its extras use the
     * shorter EXTRA prefix.
     */
    private static final String PREFIX = "com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager";
    private static final String EXTRA = "com.mivorio.dev476632.app473538.PlaylistManager.extra.";
    private static final String FILE = "Podcast12302_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer host;

    @Before
    public void setUp() throws Exception {
        // Clearing the LocalBroadcastManager singleton makes getInstance build a new one for this
        // test's application, so receivers registered by earlier tests are not called.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PREFIX + ".broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cutting PREFIX.length() + 11 characters drops the prefix and the 11-character
                // ".broadcast." part. An action ending in ".broadcast.ERROR" is therefore logged
                // as "ERROR" followed by its status.
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 11) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        // The server from startAsProxy answers the manager's feed requests, and tearDown stops
        // whichever server is current.
        host = PodcastHost.startAsProxy();
    }

    @After
    public void tearDown() {
        host.stop(0);
    }

    private void run(Intent intent) {
        // The service is created through Robolectric, but onHandleIntent is called directly, so
        // the work runs synchronously on the test thread instead of a worker thread.
        Robolectric.buildService(Podcast12302_PlaylistManager.class).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling hands the broadcasts
        // to the receiver before the test reads the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The expand request as the episode list sends it. */
    private Intent expand() {
        // The pending playlist carries the id and repeat mode that the expansion keeps. The intent
        // names the string arrays for track files, titles, descriptions and types, plus the file
        // to save to after expanding.
        Playlist.Builder settings = new Playlist.Builder(app);
        settings.id = "Podcast12302/podcast_playlist_0";
        settings.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Podcast12302_PlaylistManager.setPendingPlaylist(settings.build());
        return new Intent(PREFIX + ".action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast12302_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast12302_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast12302_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast12302_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS bounds how old the saved file may be for a load to accept it. 86400000
        // allows one day, 0 rejects even a file just written, and Long.MAX_VALUE accepts any age.
        return Podcast12302_PlaylistManager.createLoadIntent(app, FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandFetchesTheFeedIntoEpisodesSavesAndLoadsThemBack() {
        assertTrue(Playlist.isExpandable(app));
        run(expand());
        // With SAVE_AFTER_EXPANDING set, the save broadcast comes first and the expansion
        // broadcast second, both with status SAVED.
        assertEquals("[PLAYLIST_SAVED SAVED, PLAYLIST_EXPANDED SAVED]", broadcasts.toString());
        Playlist expanded = Podcast12302_PlaylistManager.getPendingPlaylist();
        assertEquals("Podcast12302/podcast_playlist_0", expanded.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // lastUpdated must be stamped during this expansion, so it falls within the last minute.
        assertTrue(System.currentTimeMillis() - expanded.lastUpdated < 60000);
        assertEquals(3, expanded.size());
        AudioItem episode = expanded.getItem(1);
        assertEquals("http://podcast.example.com/episode2.wav", episode.uri);
        assertEquals("Episode 2: Second thoughts", episode.title);
        assertEquals("The second episode, a short tone at 550 Hz.", episode.description);
        assertEquals("Mon, 07 Dec 2026 08:00:00 GMT", episode.date);
        assertEquals("Sample Podcast", episode.album);
        assertEquals("Sample Host", episode.artist);
        assertEquals(1, episode.duration);
        assertEquals(AudioItem.Type.REMOTE_FILE, episode.type);

        // Clearing the pending playlist makes the next load come from the saved file alone. Its
        // id, lastUpdated and item fields must then match the expanded playlist.
        Podcast12302_PlaylistManager.setPendingPlaylist(null);
        run(load(86400000L));
        Playlist loaded = Podcast12302_PlaylistManager.getPlaylist();
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.lastUpdated, loaded.lastUpdated);
        assertEquals(episode.title, loaded.getItem(1).title);
        assertEquals(episode.date, loaded.getItem(1).date);
        assertEquals(PlaylistStatus.LOADED, Podcast12302_PlaylistManager.getStatus(app));

        // Changing the loaded playlist's index, saving, then loading with no age limit shows that
        // save writes the manager's in-memory playlist, which is the object getPlaylist returned.
        loaded.currentIndex = 2;
        run(new Intent(PREFIX + ".action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        run(load(Long.MAX_VALUE));
        assertEquals(2, Podcast12302_PlaylistManager.getPlaylist().currentIndex);
        assertEquals("PLAYLIST_SAVED SAVED", broadcasts.get(3));
    }

    @Test
    public void loadRefusesAMissingUnreadableOrTooOldFile() throws Exception {
        // Five requests give five broadcasts in order: no file yet; then the expansion's save and
        // the expansion itself; then a fresh file rejected by a zero age limit; then a truncated
        // body rejected even with no age limit.
        run(load(86400000L));
        run(expand());
        run(load(0));
        // getFileStreamPath resolves the same name in the app's files folder that the manager
        // writes. This overwrites the saved playlist with JSON cut off after its first key.
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath(FILE))) {
            out.write("{\"id\":".getBytes());
        }
        run(load(Long.MAX_VALUE));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_LOADED, PLAYLIST_SAVED SAVED, PLAYLIST_EXPANDED SAVED, "
                + "PLAYLIST_NOT_LOADED NOT_LOADED, PLAYLIST_NOT_LOADED NOT_LOADED]", broadcasts.toString());
    }

    @Test
    public void aFeedThatDoesNotParseIsAnExpansionError() throws Exception {
        host.stop(0);
        // Port 0 lets the system pick a free port. Pointing http.proxyPort at it sends the
        // manager's feed request to this server, which answers with an HTML page.
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            byte[] body = "<html><body>Moved</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        System.setProperty("http.proxyPort", String.valueOf(host.getAddress().getPort()));
        run(expand());
        // The unparsable reply produces only the ERROR broadcast, with no save, and leaves the
        // manager's status at ERROR_EXPANDING.
        assertEquals("[ERROR ERROR_EXPANDING]", broadcasts.toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast12302_PlaylistManager.getStatus(app));
    }

    @Test
    public void dateParserReadsTheFeedDateForms() {
        // Every form below names the same instant. 09:00 at +0100 and 10:00 at +02:00 are both
        // 08:00 UTC. The day may lack a leading zero, the weekday or the seconds, and surrounding
        // spaces are ignored.
        long expected = DateParser.parse("2026-12-07T08:00:00Z").getTime();
        for (String form : new String[]{"Mon, 07 Dec 2026 08:00:00 GMT", "Mon, 7 Dec 2026 08:00:00 +0000",
                "Mon, 07 Dec 2026 09:00 +0100", "07 Dec 2026 08:00:00 GMT", " 2026-12-07T10:00:00+02:00 "})
            assertEquals(form, expected, DateParser.parse(form).getTime());
        // Text that no form matches gives null, and so does null itself.
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void playWithAnotherPlaylistIdLoadsItThenPlaysTheTrack() {
        // Expansion saves the playlist file, and clearing the pending playlist leaves the load
        // intent's file as the only source.
        run(expand());
        Podcast12302_PlaylistManager.setPendingPlaylist(null);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registering the cache service's binder makes the audio service's bind to
        // AudioCacheService connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // ShadowMediaPlayer needs media info for a data source before it can prepare it. This
        // gives the episode a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://podcast.example.com/episode2.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();

        Intent play = new Intent("com.mivorio.dev476632.app473538.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.mivorio.dev476632.app473538.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev476632.app473538.extra.PLAYLIST_ID", "Podcast12302/podcast_playlist_0")
                .putExtra("com.mivorio.dev476632.app473538.extra.PLAYLIST_MANAGER_PREFIX", Podcast12302_PlaylistManager.getPrefix())
                .putExtra("com.mivorio.dev476632.app473538.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 7, Podcast12302_PlaylistManager.createLoadIntent(app, FILE), 0));
        // The PLAY request names a playlist id the player does not hold, so it fires the load
        // PendingIntent instead of playing, and getPlaylist stays null.
        player.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player.getPlaylist());

        Intent started;
        // The loop skips any other services started along the way until the manager's load intent
        // appears. Running it lets its broadcast reach the player.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().endsWith("PlaylistManager"));
        run(started);
        // After the load the player holds the named playlist and plays track index 1, the second
        // episode.
        assertEquals("Podcast12302/podcast_playlist_0", player.getPlaylist().id);
        assertEquals("http://podcast.example.com/episode2.wav", player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
    }
}
