package com.mivorio.dev476632.app473538;

/**
 * Receives the tags of a track's file; a tag the file does not hold, or a file that could not be
 * read, gives null.
 */
public interface TrackTagListener {
    void onTagsLoaded(String title, String album, String artist, String year);
}
