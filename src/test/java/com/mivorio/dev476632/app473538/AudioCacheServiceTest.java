/*
 * Robolectric tests of the audio cache service, driven by its intents and methods, with every
 * service it starts run by hand. Each test starts the local HTTP host from FileDownloaderTest and
 * builds the cache service. It sends commands through onStartCommand or direct calls. It then pops
 * each queued service intent with next() and runs it with start(), so downloads, saves, loads and
 * updates happen in the order the test picks. Local broadcasts recorded by listen() and the
 * cache's own state queries are checked afterwards.
 */
package com.mivorio.dev476632.app473538;

import static com.mivorio.dev476632.app473538.FileDownloaderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev476632.app473538.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    @Before
    public void setUp() throws Exception {
        startHost();
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a /slow request still held by the server finish, instead of
        // waiting out its 20-second timeout after the server is stopped.
        gate.countDown();
        server.stop(0);
    }

    static AudioCacheService buildCache() {
        // create() runs onCreate only; no intent is started, so each test calls onStartCommand
        // itself.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    static Intent command(String action) {
        // For example, command("DOWNLOAD") gives P + "AudioCache.action.DOWNLOAD".
        return new Intent(P + "AudioCache.action." + action);
    }

    static Intent download(String url) {
        Intent intent = command("DOWNLOAD");
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.AUTOPLAY", true);
        // Autoplay is requested through a PendingIntent that broadcasts "test.PLAY"; played()
        // later looks for that broadcast to tell whether the cache fired it.
        intent.putExtra(P + "extra.AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    static boolean played() {
        // Scans the global broadcasts recorded by the shadow application, not the local ones, and
        // returns true once any of them has the "test.PLAY" action.
        for (Intent intent : shadowOf(app()).getBroadcastIntents())
            if ("test.PLAY".equals(intent.getAction()))
                return true;
        return false;
    }

    static List<String> values(List<Intent> intents, String extra) {
        List<String> values = new ArrayList<>();
        // Adds one entry per intent, null where the extra is missing, so each index matches the
        // recorded intent at the same index.
        for (Intent intent : intents)
            values.add(intent.getStringExtra(P + "extra." + extra));
        return values;
    }

    @Test
    public void aDownloadGoesQueuedDownloadingDownloadedThenIsAlreadyInCacheAndIsDeleted() throws Exception {
        String url = host + "/shows/ep1.mp3";
        AudioCacheService cache = buildCache();
        List<Intent> states = listen("AudioCache.broadcast.STATUS_CHANGE");
        List<Intent> events = listen("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED");
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        List<Integer> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Samples the foreground notification at each PROGRESS broadcast, so shown holds
                // what the notification displayed at that moment.
                Notification note = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(note.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progress);

        // The DOWNLOAD command puts the service in the foreground and queues one FileDownloader
        // start; start(next()) runs that download to its end.
        cache.onStartCommand(download(url), 0, 1);
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        start(next());

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), values(states, "STATUS"));
        assertEquals(Arrays.asList("DOWNLOADED"), actions(events));
        assertTrue(cache.isReady(url));
        File file = new File(cache.getFilePath(url));
        assertEquals(cache.getCurrentPath(), file.getParent());
        assertEquals(SIZE, file.length());
        // Two progress samples for the 5,000,000-byte body, the first already at least 2,097,152
        // bytes, show that the notification follows chunked progress.
        assertEquals(2, shown.size());
        assertTrue(shown.get(0) >= 2097152);
        assertTrue(played());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Downloading a URL that is already ready queues no FileDownloader, so next() is null;
        // ALREADY_IN_CACHE is broadcast instead and the foreground is dropped again.
        cache.onStartCommand(download(url), 0, 2);
        idle();
        assertNull(next());
        assertEquals("ALREADY_IN_CACHE", actions(events).get(1));
        assertTrue(shadowOf(cache).isForegroundStopped());

        assertTrue(cache.delete(url));
        waitFor(() -> events.size() == 3);
        // The DELETED broadcast, the third event, names both the URL and the path of the file that
        // was removed.
        assertEquals(Arrays.asList(url, file.getPath()), Arrays.asList(values(events, "FROM_URI").get(2), values(events, "TO_PATH").get(2)));
        assertFalse(file.exists());
        assertFalse(cache.isReady(url));
        assertEquals(CacheState.READY, cache.getState(url));
    }

    @Test
    public void theCacheFileIsSavedAndLoadedBackWithoutStartingARunningJobTwice() throws Exception {
        String url = host + "/ep2.mp3";
        AudioCacheService cache = buildCache();
        cache.switchTo("saved.dat");
        // switchTo has already queued a load of saved.dat, so this LOAD_CACHE command adds no
        // second start while that load is pending.
        cache.onStartCommand(command("LOAD_CACHE"), 0, 1);
        Intent load = next();
        assertNull(next());
        start(load);

        cache.setProgressState(url, 4200, CacheState.PAUSED);
        cache.setPinned(url, true);
        Intent save = command("SAVE_CACHE");
        save.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // Two ONLY_IF_CHANGED saves after one change queue a single AudioCacheSaver.
        cache.onStartCommand(save, 0, 2);
        cache.onStartCommand(save, 0, 3);
        Intent saver = next();
        assertNull(next());
        // a change made after the file is written, before SAVED arrives, is written by the next save
        ServiceController<AudioCacheSaver> saving = Robolectric.buildService(AudioCacheSaver.class, saver).create().startCommand(0, 1);
        // Polls at most 2000 times at 5 ms, about 10 s, for the saver to call stopSelf(1), leaving
        // the main looper untouched.
        for (int i = 0; i < 2000 && shadowOf(saving.get()).getStopSelfId() != 1; i++)
            Thread.sleep(5); // not waitFor: idling would deliver SAVED now
        assertEquals(1, shadowOf(saving.get()).getStopSelfId());
        Thread.sleep(2);
        cache.setState(url, CacheState.STOPPED);
        idle();
        assertTrue(app().getFileStreamPath("saved.dat").exists());

        // The change made after the write counts as unsaved, so this save queues another saver.
        // Once that saver has run, a further save finds nothing new and queues none.
        cache.onStartCommand(save, 0, 4);
        Intent again = next();
        assertNotNull(again);
        start(again);
        cache.onStartCommand(save, 0, 5);
        assertNull(next());
        cache.onDestroy();

        // Registering null for saved.dat makes the new service read the file from disk, so the
        // values checked below come from what was saved.
        AudioCacheService.registerMap("saved.dat", null);
        AudioCacheService loaded = buildCache();
        loaded.switchTo("saved.dat");
        start(next());
        assertEquals(CacheState.STOPPED, loaded.getState(url));
        assertEquals(4200, loaded.getProgress(url));
        assertTrue(loaded.isReady(url));

        // a finished load of a file that is not the current one frees its slot for the next load
        new AudioCacheMap(8, null).writeTo(app(), "other.dat");
        Intent other = command("LOAD_CACHE");
        other.putExtra(P + "extra.FILENAME", "other.dat");
        loaded.onStartCommand(other, 0, 1);
        start(next());
        loaded.onStartCommand(other, 0, 2);
        assertNotNull(next());
        // Loading a file that is not the current one leaves the current map's entries as they
        // were.
        assertEquals(CacheState.STOPPED, loaded.getState(url));
    }

    @Test
    public void preloadMergesAnotherCacheFileIntoTheCurrentOneAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setProgress("http://old/1.mp3", 7000);
        old.writeTo(app(), "old.dat");
        AudioCacheService cache = buildCache();
        cache.switchTo("current.dat");
        start(next());
        cache.setProgress("http://new/2.mp3", 3000);
        List<Intent> loaded = listen("AudioCache.broadcast.LOADED");

        // preload queues one load of old.dat. Its file is deleted after the merge, so the test
        // polls for the deletion rather than checking it right after start.
        cache.preload("old.dat");
        start(next());
        waitFor(() -> !app().getFileStreamPath("old.dat").exists());

        assertEquals(7000, cache.getProgress("http://old/1.mp3"));
        assertEquals(3000, cache.getProgress("http://new/2.mp3"));
        // The merged entry is also in the map registered for current.dat, while old.dat no longer
        // has a registered map.
        assertEquals(7000, AudioCacheService.getCacheMap("current.dat").getProgress("http://old/1.mp3"));
        assertNull(AudioCacheService.getCacheMap("old.dat"));
        assertEquals(Arrays.asList("old.dat"), values(loaded, "FILENAME"));
        // A second preload of the now-deleted file queues no service start.
        cache.preload("old.dat");
        assertNull(next());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        String url = host + "/slow.mp3";
        AudioCacheService cache = buildCache();
        List<Intent> progress = listen("FileDownloader.broadcast.PROGRESS");
        // The downloader is built by hand rather than with start(), because start() waits for
        // stopSelf, and the /slow response holds back its second half until the gate opens.
        assertTrue(cache.download(url, false));
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, next()).create().startCommand(0, 1);
        // The server sends half the body, 2,500,000 bytes, before it blocks; the first PROGRESS
        // shows the downloader is mid-transfer.
        waitFor(() -> !progress.isEmpty());
        assertEquals(CacheState.DOWNLOADING, cache.getState(url));

        cache.cancelDownload(url);
        // cancelDownload queues a CANCEL intent, which is handed to the running downloader
        // instance as start id 2.
        downloader.get().onStartCommand(next(), 0, 2);
        idle();
        assertEquals(CacheState.CANCELLED, cache.getState(url));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // its stopSelf ends the service, as Android would, before the rest of the file arrives
        downloader.destroy();
        // Opening the gate lets the server send the rest of the file. The checks below show no
        // file is left at the cache path and no second PROGRESS was sent.
        gate.countDown();
        waitFor(() -> shadowOf(downloader.get()).getStopSelfId() == 1);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertEquals(1, progress.size());
        assertEquals(CacheState.CANCELLED, cache.getState(url));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String url = host + "/ep3.mp3";
        AudioCacheService cache = buildCache();
        cache.switchTo("first.dat");
        start(next());
        List<Intent> downloaded = listen("AudioCache.broadcast.DOWNLOADED");
        cache.onStartCommand(download(url), 0, 1);
        Intent request = next();
        // The download request is taken while first.dat is current. switchTo("second.dat") then
        // queues two starts, and both run before the download does.
        cache.switchTo("second.dat");
        start(next());
        start(next());

        start(request);
        // A download that finishes for a cache file other than the current one is handed to
        // AudioCacheUpdater as SET_DOWNLOADED. The updater records it in first.dat on disk, and
        // the current cache never gains the URL.
        Intent update = next();
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        start(update);

        AudioCacheMap first = new AudioCacheMap(8, null);
        first.readFrom(app(), "first.dat");
        assertTrue(first.isReady(url));
        assertEquals(CacheState.DOWNLOADED, first.getState(url));
        assertEquals(SIZE, new File(first.getFilePath(url)).length());
        assertFalse(cache.isInCache(url));
        assertEquals(Arrays.asList(url), values(downloaded, "FROM_URI"));
        assertTrue(played());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
