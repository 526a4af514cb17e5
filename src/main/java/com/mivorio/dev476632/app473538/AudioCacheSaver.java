package com.mivorio.dev476632.app473538;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME in AudioCacheService to that file in the app's private
 * files.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * From Android O on, a service started by startForegroundService must enter the foreground.
     * The saver and the updater share one quiet notification on AudioCacheService's channel.
     */
    static void showForegroundNotification(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setContentTitle(service.getString(R.string.status_saving))
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .build());
        }
    }

    /**
     * Sends a job's result as a local broadcast that carries the request's extras, for the
     * service's receivers to match it.
     */
    static void broadcastResult(Context context, String action, Intent request) {
        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = "com.mivorio.dev476632.app473538.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.writeTo(this, fileName);
                action = "com.mivorio.dev476632.app473538.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        broadcastResult(this, action, intent);
    }
}
