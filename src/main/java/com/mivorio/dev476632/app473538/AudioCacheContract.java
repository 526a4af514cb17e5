/*
 * Queries a cache key's state and progress; StatusListener hears of state changes.
 */
package com.mivorio.dev476632.app473538;

public interface AudioCacheContract {
    CacheItem.CacheState getState(String key);

    int getProgress(String key);

    interface StatusListener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
