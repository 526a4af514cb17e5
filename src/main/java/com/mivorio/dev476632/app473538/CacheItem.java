/*
 * Holds the cache record of one audio URI: a CacheState, where the cached file lives, whether it
 * finished downloading and a saved position; each state carries a string resource that getLabel
 * resolves through a Context for display.
 */
package com.mivorio.dev476632.app473538;

import android.content.Context;

/**
 * The cache entry of one audio URI. progress is the playback position in milliseconds.
 */
public class CacheItem {
    public CacheState state = CacheState.NONE;
    /**
     * Starts as an empty string rather than null, meaning no file yet.
     */
    public String filePath = "";
    public boolean downloaded;
    public int progress;

    /**
     * Each call gives a new entry in state NONE with no file and position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }
}
