/*
 * Robolectric tests of the audio player services, driven by the same action intents and local
 * broadcasts the screens use. setUp builds a cache service and returns its binder to any
 * bindService call for it. It registers 10-second fake media for three URLs and records every
 * local broadcast the screens' filter matches. Each test calls onStartCommand and idles the main
 * looper so posted work runs, and it advances the looper's clock to stand for playback time. It
 * then checks the service's state and the recorded STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED
 * and ERROR broadcasts.
 */
package com.mivorio.dev476632.app473538;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * This prefix starts every extra key; for example, EXTRA + "STATE" holds the player's state
     * name.
     */
    private static final String EXTRA = "com.mivorio.dev476632.app473538.extra.";
    private static final String A = "http://127.0.0.1/a.mp3", B = "http://127.0.0.1/b.mp3", C = "http://127.0.0.1/c.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // The player binds the download cache, as Android would connect it.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Robolectric hands this binder to any bindService for the cache component, so the player
        // talks to the cache instance built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        for (String uri : new String[]{A, B, C}) {
            // MediaInfo(10000, 0) gives each URL a 10,000 ms duration and no preparation delay,
            // which the position and completion checks depend on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // The screens' receiver filter.
        IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app473538.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev476632.app473538.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev476632.app473538.broadcast.POSITION_CHANGED");
        filter.addAction("com.mivorio.dev476632.app473538.broadcast.TRACK_CHANGED");
        filter.addAction("com.mivorio.dev476632.app473538.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    static Playlist playlist(Playlist.RepeatMode repeatMode, String... uris) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "Podcast12302/podcast_playlist_0";
        for (String uri : uris) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            // Takes the letter before ".mp3" as the title, so A becomes "Episode a".
            item.title = "Episode " + uri.charAt(uri.length() - 5);
            item.type = AudioItem.Type.REMOTE_FILE;
            builder.items.add(item.build());
        }
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    private static Intent action(String name) {
        // An explicit intent with an action under the audio.action prefix and no data, aimed at
        // AudioService.
        return new Intent("com.mivorio.dev476632.app473538.audio.action." + name, null,
                RuntimeEnvironment.getApplication(), AudioService.class);
    }

    private static void send(AudioService service, Intent intent) {
        // Every command uses start id 1; idling then runs whatever the command posted to the main
        // looper.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(Duration duration) {
        // idleFor advances the fake clock, so one second moves a playing track's position by 1000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private Intent last(String name) {
        // Searches from the newest broadcast back and returns the first whose action ends in "." +
        // name, or null if none does.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + name)) return broadcasts.get(i);
        }
        return null;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Collects the state names in the order the player broadcast them.
            if (intent.getAction().endsWith(".STATE_CHANGED")) states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        return states;
    }

    @Test
    public void playsPausesResumesAndStopsWithTheScreensIntents() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, A, B);
        service.setPlaylist(playlist);
        service.setUseCache(true);

        // TRACK_INDEX 1 starts B at 3000 ms. B is not downloaded, so it streams even with the
        // cache in use, and PLAYER_TYPE 2 comes back in the STATE_CHANGED broadcast.
        send(service, action("PLAY").putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "SEEK_TO", 3000)
                .putExtra(EXTRA + "PLAYER_TYPE", 2));

        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.isStreaming());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
        assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals(B, ((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals(B, last("POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));
        assertEquals(3000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        // The foreground notification's title is the item title followed by " (playing)".
        assertEquals("Episode b (playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        play(Duration.ofSeconds(1));
        // One simulated second moves the broadcast position from 3000 to 4000.
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));

        send(service, action("PAUSE"));
        // Five seconds while paused leave the position at 4000.
        play(Duration.ofSeconds(5));
        assertEquals(4000, service.getCurrentPosition());
        // PAUSE_IF_PLAYING while paused adds no state; PLAY_IF_PAUSED then resumes from 4000.
        send(service, action("PAUSE_IF_PLAYING"));
        send(service, action("PLAY_IF_PAUSED"));
        assertEquals(4000, service.getCurrentPosition());
        send(service, action("PAUSE_IF_PLAYING"));
        send(service, action("PLAY").putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
        assertEquals("Episode b", service.getNowPlayingTitle());

        send(service, action("STOP"));
        send(service, action("PLAY_IF_PAUSED"));
        // Traces the commands: PLAY gives Preparing and Playing, PAUSE gives Paused,
        // PLAY_IF_PAUSED gives Playing, and PAUSE_IF_PLAYING gives Paused. PLAY with the current
        // index gives Playing and STOP gives Stopped, while the final PLAY_IF_PAUSED after STOP
        // adds nothing.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused", "Playing", "Stopped"), states());
        assertEquals("No track", service.getNowPlayingTitle());
        assertTrue(last("NOW_PLAYING_TEXT_CHANGED") != null);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousSkipRewindAndCompletionHonourRepeat() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist(Playlist.RepeatMode.ALL_TRACKS, A, B, C));

        send(service, action("PLAY").putExtra(EXTRA + "TRACK_INDEX", 2));
        // With ALL_TRACKS, NEXT from the last index 2 wraps to A, and PREVIOUS from index 0 wraps
        // back to 2.
        send(service, action("NEXT"));
        assertEquals(A, service.getCurrentItem().uri);
        send(service, action("PREVIOUS"));
        assertEquals(2, service.currentIndex);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the 10,000 ms track completes and restarts at the same index, position
        // 0.
        play(Duration.ofSeconds(10));
        assertEquals(2, service.currentIndex);
        assertEquals(0, service.getCurrentPosition());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, PREVIOUS moves from C to B and SKIP moves on to C, broadcasting
        // TRACK_CHANGED with index 2.
        send(service, action("PREVIOUS"));
        send(service, action("SKIP"));
        assertEquals(C, service.getCurrentItem().uri);
        assertEquals(2, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        play(Duration.ofSeconds(4));
        // After four seconds of play, REWIND returns the position to 0.
        send(service, action("REWIND"));
        assertEquals(0, service.getCurrentPosition());
        // With repeat OFF, NEXT on the last track stays on C.
        send(service, action("NEXT"));
        assertEquals(C, service.getCurrentItem().uri);

        play(Duration.ofSeconds(10));
        // With repeat OFF, completion of the last track stops the player.
        assertTrue(service.isStopped());
    }

    @Test
    public void urlPlaysOneUriAndAFailureBroadcastsAnError() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist(Playlist.RepeatMode.ALL_TRACKS, A, B));
        // URL plays a single URI outside the playlist, so currentIndex is -1, and the player stops
        // when that URI ends even under ALL_TRACKS.
        send(service, action("URL").setData(Uri.parse(C)));
        assertEquals(C, service.getCurrentItem().uri);
        assertEquals(-1, service.currentIndex);
        play(Duration.ofSeconds(10));
        assertTrue(service.isStopped());

        String missing = "http://127.0.0.1/missing.mp3";
        // The shadow player throws this IOException for the URI. The service broadcasts "Unable to
        // play " plus the URI and ends stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("404"));
        send(service, action("URL").setData(Uri.parse(missing)));
        assertEquals("Unable to play " + missing, last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardRestartsAPlayingSoundAndPausesWhenAudioBecomesNoisy() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF, A, B));
        // onBind returns a ServiceBinder whose service reference points back to this same
        // instance.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).service.get());

        send(service, new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0));
        play(Duration.ofSeconds(3));
        assertEquals(3000, service.getCurrentPosition());
        // The soundboard posts its foreground notification with id 2 and sends no POSITION_CHANGED
        // broadcasts.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertNull(last("POSITION_CHANGED"));

        // The play action without an index, sent while a sound is playing, restarts that sound at
        // position 0.
        send(service, new Intent(service.getPlayAction()));
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());

        // AUDIO_BECOMING_NOISY arrives as a global broadcast; once the looper idles, the service
        // is paused.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());

        send(service, new Intent(service.getPlayAction()));
        play(Duration.ofSeconds(10));
        assertTrue(service.isStopped());
        // After the sound's 10 seconds the soundboard stops on A instead of moving on to B.
        assertEquals(A, service.getCurrentItem().uri);
    }

    @Test
    public void aDownloadedItemPlaysFromItsCacheFileOnlyWhenTheCacheIsInUse() throws IOException {
        cache.switchTo("audio_cache.dat");
        // Marks A as cached by creating an empty file at the temporary path the cache map chooses,
        // recording that path and pinning A.
        java.io.File file = new java.io.File(AudioCacheService.getCacheMap("audio_cache.dat").createTempPath(A));
        file.getParentFile().mkdirs();
        file.createNewFile();
        AudioCacheService.getCacheMap("audio_cache.dat").setTempPath(A, file.getPath());
        cache.setPinned(A, true);
        // Fake media for the local file path lets the player play from the cache file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Idling once after creation runs what the new service posted to the main looper before
        // the first PLAY.
        shadowOf(Looper.getMainLooper()).idle();
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF, A, B));

        send(service, action("PLAY").putExtra(EXTRA + "TRACK_INDEX", 0));
        // A plays from its cache file, while B, which has no file, streams.
        assertTrue(service.isPlayingFromCache() && !service.isStreaming());
        assertTrue(service.isPlaying());
        send(service, action("PLAY").putExtra(EXTRA + "TRACK_INDEX", 1));
        assertTrue(service.isStreaming());

        service.setUseCache(false);
        send(service, action("PLAY").putExtra(EXTRA + "TRACK_INDEX", 0));
        // With the cache turned off, even cached A streams.
        assertTrue(service.isStreaming());
    }
}
