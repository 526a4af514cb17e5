/*
 * Static HTTP and device helpers: opening a connection with timeouts and optional headers,
 * matching its media type against a set, streaming a response into a file with chunked progress
 * reports and an early stop, and probing for a live network interface and mounted external
 * storage. The playlist manager uses openConnection to fetch feeds.
 */
package com.mivorio.dev476632.app473538;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Collections;

public class NetworkUtils {
    /**
     * How downloadToFile reports to its caller: setTotalBytes once before any data is read, then
     * onProgress whenever at least getChunkSize() more bytes have arrived since the last report.
     */
    public interface DownloadCallback {
        int getChunkSize();

        /**
         * Returning true stops the download.
         */
        boolean onProgress(long bytesRead);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Returns null when the spec does not name an HTTP resource.
     */
    public static HttpURLConnection openConnection(String spec, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(spec).openConnection();
        // URL.openConnection returns other URLConnection types for non-HTTP schemes, for example a
        // file: spec, and those give null here.
        if (!(connection instanceof HttpURLConnection))
            return null;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // A null accept or userAgent leaves that header to the platform default.
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return (HttpURLConnection) connection;
    }

    /**
     * The media type of the response, without its parameters, is looked up in types.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Strips parameters and case, so "Audio/MPEG; charset=x" is looked up as "audio/mpeg";
        // types must therefore hold lowercase bare media types.
        int pos = contentType.indexOf(';');
        if (pos >= 0)
            contentType = contentType.substring(0, pos);
        return types.contains(contentType.trim().toLowerCase());
    }

    /**
     * Reports the bytes read each time another chunk of callback.getChunkSize() bytes has
     * arrived. A download that is stopped by the callback or fails leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        // getContentLength gives -1 when the server sends no length, and that -1 is passed on as
        // is.
        callback.setTotalBytes(connection.getContentLength());
        InputStream in = connection.getInputStream();
        boolean complete = false;
        try {
            // The file is created only once the response stream is open, so a failure in
            // getInputStream leaves no file from this call.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[65536];
                long bytesRead = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // getChunkSize is read on every pass. With a chunk size of 100000 and two
                    // reads of 65536 bytes, bytesRead reaches 131072, which is reported; the next
                    // report needs 231072. A chunk size of 0 or less reports after every read.
                    if (bytesRead - reported >= callback.getChunkSize()) {
                        reported = bytesRead;
                        // Returning here skips complete = true, so the finally blocks close both
                        // streams, disconnect and delete the partial file.
                        if (callback.onProgress(bytesRead))
                            return;
                    }
                }
                complete = true;
            } finally {
                out.close();
            }
        } finally {
            in.close();
            connection.disconnect();
            // Also runs when a read or write throws, so an interrupted download leaves no partial
            // file; the result of delete is not checked.
            if (!complete)
                file.delete();
        }
    }

    /**
     * True when a network interface other than the loopback one is up.
     */
    public static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // A SocketException while listing interfaces is logged and counted as offline.
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isExternalStorageAvailable() {
        // Only the read-write mounted state counts; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
