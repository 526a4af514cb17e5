package com.mivorio.dev476632.app473538;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records the download of KEY at PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one: in its registered map if there is one, else in the file as read,
 * and writes the file. The result broadcast carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.KEY");
        String action = "com.mivorio.dev476632.app473538.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try {
                    map.readFrom(this, fileName);
                } catch (FileNotFoundException e) {
                    // a cache file not written yet starts empty
                }
            }
            map.setTempPath(key, intent.getStringExtra("com.mivorio.dev476632.app473538.extra.PATH"));
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(this, fileName);
            action = "com.mivorio.dev476632.app473538.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        AudioCacheSaver.broadcastResult(this, action, intent);
    }
}
