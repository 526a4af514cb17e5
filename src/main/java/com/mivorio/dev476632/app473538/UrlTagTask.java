package com.mivorio.dev476632.app473538;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, album, artist and year tags of the file at a uri (a remote url or a path on
 * the device) with MediaMetadataRetriever off the main thread, and hands them to the listener.
 */
public class UrlTagTask extends AsyncTask<String, Void, String[]> implements TrackInfoTask {
    private final TrackTagListener listener;

    public UrlTagTask(TrackTagListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
