package com.mivorio.dev476632.app473538;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers the map under that
 * name for AudioCacheService. The result broadcast carries the request's extras, MERGE_AND_DELETE
 * among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILENAME");
        String action = "com.mivorio.dev476632.app473538.AudioCacheLoader.broadcast.ERROR";
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.readFrom(this, fileName);
            AudioCacheService.registerMap(fileName, map);
            action = "com.mivorio.dev476632.app473538.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev476632.app473538.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }

        AudioCacheSaver.broadcastResult(this, action, intent);
    }
}
