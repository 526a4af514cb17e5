/*
 * Robolectric tests of the FileDownloader service against a local HTTP server, plus the static
 * helpers that AudioCacheServiceTest imports. startHost serves a fixed-size body at any path,
 * counts requests, and can hold /slow requests halfway on a latch. request() and cancel() build
 * the service's intents, and start() builds a service from an intent and waits for its worker.
 * listen() and actions() record the local broadcasts and shorten their action names. Each test
 * checks the broadcast sequence, its extras and the file on disk.
 */
package com.mivorio.dev476632.app473538;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Also holds the HTTP host and the service relay that AudioCacheServiceTest uses.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * This package prefix starts every action and extra name used in these tests.
     */
    static final String P = "com.mivorio.dev476632.app473538.";
    /**
     * The handler writes the body in two halves of 2,500,000 bytes.
     */
    static final int SIZE = 5000000;
    static HttpServer server;
    static String host;
    /**
     * The handler increments this once per request, so a test can show that no request was made.
     */
    static final AtomicInteger hits = new AtomicInteger();
    /** Requests under /slow send half of the body, then wait for this gate. */
    static CountDownLatch gate;

    @Before
    public void setUp() throws Exception {
        startHost();
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    /** Serves SIZE bytes of audio/mpeg at any path, and a small text/html body under /page. */
    static void startHost() throws Exception {
        // LocalBroadcastManager's singleton would otherwise outlive the test's application
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        hits.set(0);
        gate = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; host is built from the bound address once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor, handlers run on the server's dispatcher thread, so a /slow request
        // waiting on the gate would block every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            boolean page = ex.getRequestURI().getPath().startsWith("/page");
            byte[] body = new byte[page ? 10 : SIZE];
            ex.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front even though the body goes out in two writes.
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body, 0, body.length / 2);
            // The first half is flushed before any /slow wait, so the client can read it and
            // report progress while the rest is held back.
            out.flush();
            try {
                if (ex.getRequestURI().getPath().startsWith("/slow"))
                    gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            ex.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 2000 times, idling the main looper and sleeping 5 ms each time, about 10 s
        // in all. It then idles once more and fails if the condition still does not hold.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(5);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    static Intent next() {
        // Pops the next startService intent recorded by the shadow application, or null when none
        // is pending; each call consumes one.
        return shadowOf(app()).getNextStartedService();
    }

    /** Creates and starts the service the intent names, and waits until its worker is done. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent) throws Exception {
        // The service class comes from the intent's component, so the intent must be explicit.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // The service is started with id 1, so stopSelf(1) marks its worker as done.
        waitFor(() -> shadowOf(service).getStopSelfId() == 1);
        return service;
    }

    /** Records the local broadcasts of the given actions (names after P). */
    static List<Intent> listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(P + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> got = Collections.synchronizedList(new ArrayList<Intent>());
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents)
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    static Intent request(String url, String toPath) {
        Intent intent = new Intent(app(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.TO_PATH", toPath);
        // The request's timestamp, 100, is what cancel intents are compared with: a cancel at 90
        // is ignored and one at 120 cancels. The "caller" extra comes back on every broadcast.
        intent.putExtra(P + "extra.TIMESTAMP", 100L);
        intent.putExtra("caller", "list");
        return intent;
    }

    static final String[] BROADCASTS = {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED"};

    @Test
    public void downloadsIntoAFolderUnderAGuessedNameWithProgressInChunks() throws Exception {
        List<Intent> got = listen(BROADCASTS);
        File folder = app().getCacheDir();

        // TO_PATH names a folder, so the file name ep1.mp3 is taken from the URL's last segment.
        start(request(host + "/shows/ep1.mp3", folder.getPath()));

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions(got));
        for (Intent intent : got)
            assertEquals("list", intent.getStringExtra("caller"));
        assertEquals(SIZE, got.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // Two PROGRESS broadcasts for the 5,000,000-byte body, the first already at least
        // 2,097,152 bytes, show that progress is reported in large steps.
        assertTrue(got.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 2097152);
        File file = new File(folder, "ep1.mp3");
        assertEquals(file.getPath(), got.get(3).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(SIZE, file.length());
    }

    @Test
    public void refusesAnUnacceptableTypeAndANonHttpUrlAndKeepsAnExistingFileWithoutOverwrite() throws Exception {
        List<Intent> got = listen(BROADCASTS);
        File page = new File(app().getCacheDir(), "page.mp3");
        Intent refused = request(host + "/page.mp3", page.getPath());
        // Listing text/html as unacceptable makes the 10-byte /page response fail with ERROR, and
        // no file is written.
        refused.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        start(refused);

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions(got));
        assertEquals("Unacceptable content-type.", got.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(page.exists());

        got.clear();
        // A non-HTTP URL also ends in DOWNLOADING then ERROR.
        start(request("ftp://127.0.0.1:1/ep4.mp3", new File(app().getCacheDir(), "ep4.mp3").getPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions(got));

        got.clear();
        hits.set(0);
        File kept = new File(app().getCacheDir(), "kept.mp3");
        Files.write(kept.toPath(), "old".getBytes());
        Intent keep = request(host + "/kept.mp3", kept.getPath());
        // With OVERWRITE false and a file already present, the service reports DOWNLOADED at once
        // without a request, and the file keeps its 3 bytes.
        keep.putExtra(P + "extra.OVERWRITE", false);
        start(keep);

        assertEquals(Arrays.asList("DOWNLOADED"), actions(got));
        assertEquals(0, hits.get());
        assertEquals(3, kept.length());
    }

    @Test
    public void cancelMatchesTheRunningUrlAndANewerTimestampAndIsNoDownloadRequest() throws Exception {
        String url = host + "/ep2.mp3";
        // start() returns after the download's stopSelf(1), and this same instance then receives
        // the cancel commands.
        FileDownloader downloader = start(request(url, new File(app().getCacheDir(), "ep2.mp3").getPath()));
        List<Intent> cancelled = listen("FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR");

        downloader.onStartCommand(cancel(url, 90), 0, 2);
        downloader.onStartCommand(cancel(host + "/other.mp3", 200), 0, 3);
        // A cancel with an older timestamp, 90 against 100, and one for another URL both leave no
        // broadcast, and the service stops itself with the latest start id, 3.
        waitFor(() -> shadowOf(downloader).getStopSelfId() == 3);
        assertTrue(cancelled.isEmpty());

        // The same URL with a newer timestamp, 120 against 100, broadcasts CANCELLED carrying that
        // URL.
        downloader.onStartCommand(cancel(url, 120), 0, 4);
        idle();
        assertEquals(Arrays.asList("CANCELLED"), actions(cancelled));
        assertEquals(url, cancelled.get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    static Intent cancel(String url, long timestamp) {
        Intent intent = new Intent(P + "FileDownloader.action.CANCEL");
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.TIMESTAMP", timestamp);
        return intent;
    }
}
