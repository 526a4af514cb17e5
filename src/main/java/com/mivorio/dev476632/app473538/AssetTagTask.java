package com.mivorio.dev476632.app473538;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the title, album, artist and year tags of a file in the app's assets, as UrlTagTask does
 * for a uri, and closes the file.
 */
public class AssetTagTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements TrackInfoTask {
    private final TrackTagListener listener;

    public AssetTagTask(TrackTagListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return UrlTagTask.readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
