package com.mivorio.dev476632.app473538;

import android.os.AsyncTask;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page 7.html of the Shoutcast server of a stream url off the main thread and
 * hands its metadata to the listener; a page that can't be had or read gives the empty metadata.
 */
public class ShoutcastMetadataTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask {
    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    public ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            // The server sends the stream instead of the page to a client that is not a browser.
            HttpURLConnection connection = NetworkUtils.openConnection(new URL(new URL(uris[0]), "/7.html").toString(), "text/html", "Mozilla/5.0", 15000, 15000);
            if (connection == null)
                return StreamMetadata.empty();
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
            try {
                String line;
                while ((line = reader.readLine()) != null)
                    page.append(line);
            } finally {
                reader.close();
                connection.disconnect();
            }
            return new StreamMetadata(Html.fromHtml(page.toString()).toString().split(",", 7));
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
