/*
 * IntentService that downloads a URL to a file for each queued request and reports each stage over
 * LocalBroadcastManager. The stages are DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR,
 * and each broadcast copies the request intent's extras. onHandleIntent runs on the worker thread,
 * reads the extras and calls downloadFile, which holds a Wi-Fi lock while NetworkUtils writes the
 * file and reports to a DownloadProgressListener. CANCEL intents are matched in onStartCommand on
 * the main thread against the volatile url and timestamp of the current request. A match sets the
 * cancelled flags on the service and on the current listener, and onDestroy sets the same flags.
 */
package com.mivorio.dev476632.app473538;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * TIMESTAMP extra of the current request, 0 when absent; onStartCommand compares cancel times
     * against it.
     */
    private volatile long timestamp;
    private volatile String url;
    /**
     * Set by a matching CANCEL or by onDestroy; onHandleIntent checks it after downloadFile
     * returns.
     */
    private volatile boolean cancelled;
    /** Set when onStartCommand has already broadcast the cancel. */
    private volatile boolean cancelBroadcast;

    /**
     * Listener of the current download, replaced for each request; volatile because onStartCommand
     * and onDestroy flag it from the main thread.
     */
    volatile DownloadProgressListener progressListener;

    /**
     * Assigned in onCreate; every broadcast method uses it.
     */
    LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags are set before super so that a download still on the worker thread stops sending
        // progress and ends with CANCELLED.
        this.cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    /**
     * Returns the target file after a download, or at once when it exists and overwrite is false,
     * with no network use or broadcast. Returns null for null inputs or after an IOException, in
     * which case ERROR has been broadcast. The IllegalArgumentException for an underivable name is
     * not caught here.
     */
    private File downloadFile(String spec, String filename, String acceptableMimeType, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (spec != null && filename != null) {
            File file = new File(filename);
            if (file.isDirectory()) {
                // The name is guessed from the URL alone; for example, a URL path ending in
                // photo.jpg yields photo.jpg inside the directory.
                String extractedFilename = URLUtil.guessFileName(spec, null, null);
                if (extractedFilename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                file = new File(file, extractedFilename);
            }

            if (!overwrite && file.exists()) {
                return file;
            } else {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A full Wi-Fi lock keeps the radio on during the transfer. With reference
                // counting off, one release frees it however often it was acquired. If acquire is
                // unsupported, the download proceeds without the lock.
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    try {
                        if (wifiLock != null) {
                            wifiLock.setReferenceCounted(false);
                            try {
                                wifiLock.acquire();
                            } catch (UnsupportedOperationException e) {
                                e.printStackTrace();
                            }
                        }

                        String path = file.getAbsolutePath();
                        // DOWNLOADING is sent before the connection opens, so receivers see it
                        // even when the request then fails.
                        broadcastDownloading(spec, path, originalIntent);
                        // The field is set before the transfer so that a cancel arriving meanwhile
                        // can flag this listener, which gets its own copy of the intent.
                        progressListener = new DownloadProgressListener(spec, new Intent(originalIntent));
                        DownloadProgressListener listener = progressListener;
                        if (spec == null)
                            throw new IllegalArgumentException("spec cannot be null");
                        HttpURLConnection connection = NetworkUtils.openConnection(spec, acceptableMimeType, null, 30000, 60000);
                        // Without an HTTP connection nothing is written, and the request fails with
                        // an ERROR broadcast.
                        if (connection != null) {
                            // FileNotFoundException is an IOException, so an unacceptable content
                            // type ends in the catch below as an ERROR broadcast.
                            if (unacceptableMimeTypes != null && NetworkUtils.hasContentType(connection, unacceptableMimeTypes)) {
                                connection.disconnect();
                                throw new FileNotFoundException("Unacceptable content-type.");
                            }
                            NetworkUtils.downloadToFile(connection, file, listener);
                        } else {
                            throw new IOException(getString(R.string.error_unable_to_start_download));
                        }
                        return file;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Every IOException becomes an ERROR broadcast with its message, and null
                        // is returned.
                        broadcastError(spec, e.getMessage(), originalIntent);
                    }
                } finally {
                    // Runs on every exit, including uncaught exceptions; isHeld guards the case
                    // where acquire failed.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Broadcast that a download has been started
     *
     * @param fromUrl the url that is being downloaded
     * @param toPath  the path to where the download is saved
     */
    private void broadcastDownloading(String fromUrl, String toPath, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev476632.app473538.FileDownloader.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request extras go in first, so the explicit extras below replace any keys of the
        // same name.
        if (originalIntent != null)
            localIntent.putExtras(originalIntent.getExtras());
        localIntent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", fromUrl);
        localIntent.putExtra("com.mivorio.dev476632.app473538.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcast the progress of a download
     *
     * @param fromUrl  the url that is being downloaded
     * @param progress the number of bytes that was downloaded
     * @param total    the total number of bytes
     */
    private void broadcastProgress(String fromUrl, long progress, long total, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev476632.app473538.FileDownloader.broadcast.PROGRESS");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the listener's total, which is whatever setTotalBytes last stored, 0 if
        // never set.
        if (originalIntent != null)
            localIntent.putExtras(originalIntent.getExtras());
        localIntent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", fromUrl);
        localIntent.putExtra("com.mivorio.dev476632.app473538.extra.PROGRESS_BYTES", progress);
        localIntent.putExtra("com.mivorio.dev476632.app473538.extra.TOTAL_BYTES", total);
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastCancelled(String fromUrl, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev476632.app473538.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the extras of whichever intent the caller passes: the CANCEL intent from
        // onStartCommand, the request from onHandleIntent.
        if (originalIntent != null)
            localIntent.putExtras(originalIntent.getExtras());
        localIntent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", fromUrl);
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUrl, String errorMessage, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev476632.app473538.FileDownloader.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            localIntent.putExtras(originalIntent.getExtras());
        localIntent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", fromUrl);
        localIntent.putExtra("com.mivorio.dev476632.app473538.extra.ERROR_MESSAGE", errorMessage);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcast that a download has finished
     *
     * @param fromUrl the url that is downloaded
     * @param toPath  the path to where the download is saved
     */
    private void broadcastDownloaded(String fromUrl, String toPath, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev476632.app473538.FileDownloader.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            localIntent.putExtras(originalIntent.getExtras());
        localIntent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", fromUrl);
        localIntent.putExtra("com.mivorio.dev476632.app473538.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(localIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand and is no download request.
        if ("com.mivorio.dev476632.app473538.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        final String fromUrl = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
        url = fromUrl;
        // A missing TIMESTAMP stores 0, which lets any cancel time match this request.
        timestamp = intent.getLongExtra("com.mivorio.dev476632.app473538.extra.TIMESTAMP", 0L);
        final String toPath = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.TO_PATH");

        final String acceptableMimeType = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev476632.app473538.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is overwritten.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev476632.app473538.extra.OVERWRITE", true);

        // Both the URL and the target path are needed; otherwise ERROR is sent without any network
        // use.
        if (fromUrl != null && toPath != null) {
            // Perform the download of the file
            File result = downloadFile(fromUrl, toPath, acceptableMimeType, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes priority over a returned file. A cancel from onStartCommand has
            // been broadcast there already.
            if (cancelled) {
                if (!cancelBroadcast)
                    broadcastCancelled(url, intent);
            } else if (result != null)
                broadcastDownloaded(fromUrl, result.getAbsolutePath(), intent);
        } else {
            // Failed to resolve parameters. Broadcast an error notification
            broadcastError(fromUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev476632.app473538.FileDownloader.action.CANCEL")) {
                    String fromUrl = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");

                    long time = intent.getLongExtra("com.mivorio.dev476632.app473538.extra.TIMESTAMP", 0L);
                    // Example: request timestamp 1000 and cancel time 900 give false, so an older
                    // cancel is ignored. A cancel time of 0, or a request timestamp of 0, always
                    // passes.
                    boolean timeOk = time == 0 || timestamp == 0 || time >= timestamp;

                    // A null FROM_URI cancels whatever is current. An empty one never matches. Any
                    // other must equal the current url and pass the time check.
                    if (fromUrl == null || (fromUrl.length() > 0 && fromUrl.equals(url) && timeOk)) {
                        // Tells onHandleIntent not to send a second CANCELLED.
                        cancelBroadcast = true;
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        broadcastCancelled(url, intent);

                        // stopSelf without a start id stops the service, which leads to onDestroy.
                        stopSelf();
                    }
                }
            }
        }

        // CANCEL intents also go to super, which queues them so that the service stops in turn;
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback for one download: it holds the URL, a copy of the request intent and the total size
     * reported by NetworkUtils.
     */
    final class DownloadProgressListener implements NetworkUtils.DownloadCallback {
        private String url;
        private Intent intent;
        private long totalBytes;
        /**
         * Set from the main thread by onStartCommand or onDestroy while the worker thread reads
         * it.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        final public int getChunkSize() {
            // Five percent of the total, but at least 2 MiB. Example: a 104857600-byte total gives
            // 5242880, and a 10 MiB total gives 524288, which is raised to 2097152. It is also
            // 2097152 while the total is still 0.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        /**
         * Progress is broadcast only before cancellation, and the flag is returned to NetworkUtils
         * on every call.
         */
        final public boolean onProgress(long bytesRead) {
            if (!cancelled)
                broadcastProgress(this.url, bytesRead, this.totalBytes, this.intent);

            return this.cancelled;
        }

        final public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
