/*
 * Keeps a cache map of audio items for the current cache file and drives the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services by intent, then reacts to their
 * local broadcasts through four inner receivers. Each item state change on the map passes through
 * mapListener, which stamps lastChangeMillis and rebroadcasts it. A save started by startSaver
 * records saveStartMillis, and only a matching SAVED reply moves lastSaveMillis. Downloads raise
 * one shared foreground notification and count up activeDownloads, and the last tracked download
 * to end saves the map if it changed and drops the notification. Loads are ordered against saves
 * through savingFileName, loadingFileName and pendingFileName, and the static cacheMaps registry
 * lets maps be found again by file name.
 */
package com.mivorio.dev476632.app473538;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance, and started clients send action intents
 * that onStartCommand dispatches. The receivers are registered with LocalBroadcastManager, which
 * delivers on the main thread, so their callbacks run there.
 */
public class AudioCacheService extends Service implements AudioCacheContract {
    /**
     * Created once by getNotificationBuilder and then reused, so each progress update changes the
     * same builder before building a new Notification from it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Null until onCreate runs, and every broadcast helper and mapListener send through it, so
     * none of them may be used before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Incremented once for each showForegroundNotification call and decremented when a tracked
     * download ends; it is clamped at zero, and reaching zero is what triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The map that getters, setters and downloads act on. setCurrentFile and the merge branch of
     * the loader receiver replace it, and onDestroy sets it to null, after which the delegating
     * methods return their defaults.
     */
    private AudioCacheMap currentMap;
    /**
     * Empty until setCurrentFile names a file. It is the fallback name for SAVE_CACHE and
     * LOAD_CACHE, and it is sent as AUDIO_CACHE_FILENAME with each download so replies can be
     * matched to this map.
     */
    private String currentFileName = "";
    /**
     * Name whose AudioCacheLoader run is in flight, or empty when none is. Merge loads started by
     * preload do not set it.
     */
    private String loadingFileName;
    /**
     * Name whose AudioCacheSaver run is in flight, or empty. startSaver refuses a second save of
     * the same name while it is set, and startLoader defers a load of that name.
     */
    private String savingFileName;
    /**
     * A load put off because the same name was still being saved. The saver receiver starts it
     * once that save reports SAVED, CANCELLED or ERROR.
     */
    private String pendingFileName = "";
    /**
     * Set by every map state change and by each applied load. It is compared with lastSaveMillis,
     * which only a matching SAVED updates, to the time that save started. For example, a change
     * at 1600 after a save started at 1500 means a save is due.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    /**
     * Stamped by startSaver just before the saver starts, and copied into lastSaveMillis only when
     * the matching SAVED arrives.
     */
    private long saveStartMillis;
    /**
     * Uris with a download request outstanding. The ArraySet is created lazily and reset to null
     * once emptied, so every reader checks for null first; adding a uri that is already present
     * does nothing, so a uri is tracked once.
     */
    private Set<String> downloadingUris;
    private AudioCacheContract.StatusListener listener;
    /**
     * Static, so the registry is shared by every instance of the service and outlives onDestroy.
     * ConcurrentHashMap rejects null keys and values, which is why registerMap filters both before
     * touching it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Reports each file deletion from the map as a DELETED broadcast on success, or as an ERROR
     * broadcast with a localized message naming the file.
     */
    private AudioCacheMap.FileDeleteListener mapCallback =
            new AudioCacheMap.FileDeleteListener() {
                @Override
                public final void onFileDeleted(String key, String file, boolean ok) {
                    if (ok) {
                        broadcastDeleted(key, file);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
                    }
                }
            };

    /**
     * Fires for every state change on a map it is attached to. The timestamp it sets is what makes
     * saveIfChanged and ONLY_IF_CHANGED saves act; without it, state changes would never be saved
     * automatically.
     */
    private AudioCacheContract.StatusListener mapListener =
            new AudioCacheContract.StatusListener() {
                @Override
                public final void onStateChanged(String key, CacheItem.CacheState state) {
                    lastChangeMillis = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The state travels as its enum name, so receivers can turn it back with
                    // CacheState.valueOf.
                    intent.putExtra("com.mivorio.dev476632.app473538.extra.STATUS", state.name());
                    intent.putExtra("com.mivorio.dev476632.app473538.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);
                    if (listener != null) {
                        listener.onStateChanged(key, state);
                    }
                }
            };

    /**
     * Every map created by this service, whether placeholder or fresh, gets this capacity of 1024.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Field initializers run before the constructor body, so mapCallback already exists here. The
     * map gets no state listener until onCreate attaches mapListener, so changes made before then
     * are neither broadcast nor timestamped.
     */
    public AudioCacheService() {
        currentMap = new AudioCacheMap(getDefaultCapacity(), mapCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder that wraps this same service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        // A channel is required from Android O on. Creating a channel whose id already exists does
        // not reset its importance, so these settings take effect only the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the static EMPTY_MAP, so the listener below is never attached
        // to the shared empty instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapCallback);
        }
        // From here on, every state change stamps lastChangeMillis and is broadcast as
        // STATUS_CHANGE.
        currentMap.stateListener = mapListener;

        IntentFilter filter;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // sets the field back to null, so the two stay paired.
        if (downloaderReceiver == null) {
            // Covers the five FileDownloader outcomes handled by FileDownloaderReceiver.
            filter = new IntentFilter("com.mivorio.dev476632.app473538.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app473538.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev476632.app473538.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app473538.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app473538.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev476632.app473538.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale save name so startSaver and startLoader are not blocked by a
                // save that is no longer running.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev476632.app473538.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any stale load name so the first startLoader for any key is not skipped.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // These SAVED, CANCELLED and ERROR actions carry the AudioCacheUpdater prefix, so they
            // are told apart from the saver's actions of the same names.
            filter = new IntentFilter("com.mivorio.dev476632.app473538.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only makes sure the service is created; onCreate has already done the setup by the
        // time this runs.
        if (!action.equals("com.mivorio.dev476632.app473538.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev476632.app473538.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFileName. If both are empty,
                // startSaver ignores the empty key and nothing is saved.
                if ((fileName == null || fileName.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only
                // when lastChangeMillis is greater than lastSaveMillis, for example a change at
                // 2000 after a save that started at 1500.
                if (!intent.getBooleanExtra("com.mivorio.dev476632.app473538.extra.ONLY_IF_CHANGED", false) ||
                        isChangedSinceSave()) {
                    saveFile(fileName);
                }
            }
            else if (action.equals("com.mivorio.dev476632.app473538.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }

                // startLoader defers the load to pendingFileName when the same name is being
                // saved, so a load never overtakes that file's save.
                startLoader(fileName);
            }
            else if (action.equals("com.mivorio.dev476632.app473538.AudioCache.action.SET_ITEM")) {
            }
            else if (action.equals("com.mivorio.dev476632.app473538.AudioCache.action.DOWNLOAD")) {
                // The OVERWRITE extra is passed as the retry flag, which skips the
                // already-in-cache check in downloadFile.
                downloadFile(intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI"),
                        intent.getBooleanExtra("com.mivorio.dev476632.app473538.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.mivorio.dev476632.app473538.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.mivorio.dev476632.app473538.extra.AUTOPLAY_INTENT")
                );
            }
            else if (action.equals("com.mivorio.dev476632.app473538.AudioCache.action.DELETE")) {
                delete(intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI"));
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // start intents are still pending, so a null intent is not delivered for a restart.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveIfChanged below. The save it starts therefore
        // sends its SAVED reply to no receiver of this instance, and lastSaveMillis stays as it
        // is.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name also keeps startSaver from skipping the final save because a save
            // of the same name is still marked as running.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before currentMap is set to null below, because it saves that map under
        // currentFileName.
        saveIfChanged();

        if (currentMap != null) {
            // The map may stay in the static cacheMaps registry after this service is gone.
            // Detaching both listeners stops it from calling back into the destroyed instance.
            currentMap.stateListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every call counts one download, even though all of them share one notification id, so the
     * single notification stays up until the count falls back to zero.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A live instance saves directly. Otherwise a SAVE_CACHE intent with ONLY_IF_CHANGED is sent,
     * so the save happens only if the receiving instance has changes newer than its last save.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        }
        else {
            Intent intent = new Intent("com.mivorio.dev476632.app473538.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev476632.app473538.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }


    /**
     * A null map removes the entry for the key, and a non-null map replaces any earlier one. Null
     * or empty keys are ignored, since ConcurrentHashMap does not accept null.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Persists a notfound_ flag for the key in the private AudioCacheService preferences, which
     * preload reads to skip loading that name. apply() writes the flag to disk asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignores empty keys, null maps and a key whose save is already running. A save of a different
     * key simply replaces savingFileName. The map is registered under the key before the saver
     * starts, so it can be found by name through the static registry.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null && !key.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(key, map);
            intent.putExtra("com.mivorio.dev476632.app473538.extra.FILENAME", key);
            this.savingFileName = key;
            // Stamped before the saver starts, so any change after this moment compares as newer
            // than the save once SAVED copies this value into lastSaveMillis.
            saveStartMillis = System.currentTimeMillis();

            // startForegroundService is used so the start also works from the background on
            // Android O and later; the started service then has to call startForeground promptly.
            android.support.v4.content.ContextCompat.startForegroundService(
                    this,
                    intent);
        }
    }

    /**
     * If nothing is registered under the key, a fresh empty map becomes current and is filled by
     * starting a load, and the merge flag goes unused. When that load's LOADED arrives, the
     * receiver calls this again with merging on, so items set on the placeholder map while loading
     * are merged into whatever map is then registered under the key. A registered map is reused
     * with this service's listeners attached.
     */
    private void setCurrentFile(String key, boolean mergeCurrent) {
        AudioCacheMap existingMap = getCacheMap(key);
        if (existingMap == null) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapCallback);
            currentMap.stateListener = mapListener;
            registerMap(key, currentMap);
            startLoader(key);
        }
        else {
            existingMap.deleteListener = mapCallback;
            existingMap.stateListener = mapListener;
            // The merge is skipped when the registered map already is the current one, so a map is
            // never merged into itself.
            if (mergeCurrent && currentMap != null && existingMap != currentMap) {
                existingMap.mergeFrom(currentMap);
            }
            currentMap = existingMap;
        }
        currentFileName = key;
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when the name
     * is not registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(key);
        }
        return map;
    }

    /**
     * Saves the current map under currentFileName; when that name is empty, startSaver ignores the
     * call.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();

            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * The DOWNLOADED broadcast carries the source uri as FROM_URI and the local file path as
     * TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev476632.app473538.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as broadcastDownloaded, but with the DELETED
     * action.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev476632.app473538.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app473538.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends no message, and the FILE extra is left empty, so listeners cannot tell from it which
     * file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app473538.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message and the affected file name, unlike broadcastError.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app473538.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev476632.app473538.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app473538.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that a download request was satisfied from a file that already exists,
     * sending the source uri and its existing local path.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev476632.app473538.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The comparison is strict, so equal stamps mean no change. Both start at zero, so a fresh
     * instance reports no change until mapListener or a load stamps lastChangeMillis.
     */
    private boolean isChangedSinceSave() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Uses the audio_cache channel created in onCreate. With onlyAlertOnce and ongoing set, the
     * repeated progress updates do not alert the user again and the notification cannot be swiped
     * away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(this.getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under whatever key is given, not only under currentFileName; switchTo
     * relies on this to save the outgoing file under its old name.
     */
    private void saveFile(String key) {
        startSaver(key, currentMap);
    }

    /**
     * Skips empty keys and a key already loading, leaves a key whose save is in flight to
     * pendingFileName, and clears pendingFileName if it names this key.
     */
    final void startLoader(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            if (key.equals(savingFileName)) {
                pendingFileName = key;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev476632.app473538.extra.FILENAME", key);
            // Set before the loader starts, so a second call for the same key is skipped until
            // LOADED, CANCELLED, FILE_NOT_FOUND or ERROR clears the name.
            loadingFileName = key;

            // A plain startService is used here, unlike the saver and updater, which are started
            // as foreground services.
            startService(intent);

            if (key.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    // Loads another cache file to merge it into the current one, unless it was already found missing.
    public final void preload(String key) {
        boolean skipLoad = false;

        if (key.length() > 0) {
            if (key != null && key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The flag is the one markNotFound writes when a merge load found no file or
                    // had already been merged and deleted.
                    skipLoad = prefs.getBoolean("notfound_" + key, false);
                }
            }

            // The MERGE_AND_DELETE extra sends the loader's LOADED reply into the merge branch of
            // AudioCacheLoaderReceiver. Because loadingFileName is left alone, preloads can
            // overlap each other and never block startLoader.
            if (!skipLoad && !key.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev476632.app473538.extra.FILENAME", key);
                intent.putExtra("com.mivorio.dev476632.app473538.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Does nothing when the key is already current. If another named file is current, its map is
     * registered and saved under its old name, then the new file is opened without merging. If the
     * current map has no name yet, its items are merged into the new file's map. If there is no
     * map at all, the file is opened without merging.
     */
    public final void switchTo(String key) {
        if (key.length() > 0) {
            if (currentMap != null) {
                if (key.equals(currentFileName)) {
                    return;
                }
                else if (currentFileName != null && currentFileName.length() > 0) {
                    registerMap(currentFileName, currentMap);
                    // The outgoing save and the incoming load use different names, so startLoader
                    // does not defer the new file's load behind this save.
                    saveFile(currentFileName);
                }
                else {
                    setCurrentFile(key, true);
                    return;
                }
            }

            setCurrentFile(key, false);
        }
    }

    /**
     * Never forces a download again and passes no play intent, so any autoplay depends on the
     * AUTOPLAY flag alone.
     */
    public final boolean download(String fromUri, boolean doPlay) {
        return downloadFile(fromUri, false, doPlay, null);
    }

    final boolean isDownloading(String uri) {
        return (downloadingUris != null && uri != null && downloadingUris.contains(uri));
    }

    /**
     * The ArraySet ignores duplicates, so the DOWNLOADING broadcast tracking the same uri again
     * does not add a second entry.
     */
    private void trackDownload(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new android.support.v4.util.ArraySet<String>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. The item's state is not changed here; it
     * becomes CANCELLED when FileDownloader answers with its CANCELLED broadcast.
     */
    public final void cancelDownload(String fileName) {
        if (currentMap != null && fileName != null && fileName.length() > 0) {
            CacheItem.CacheState state = currentMap.getState(fileName);

            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev476632.app473538.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", fileName);
                // The timestamp and the current cache name travel with the cancel request, in the
                // same way downloadFile sends them with the original download request.
                intent.putExtra("com.mivorio.dev476632.app473538.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev476632.app473538.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the device is online and the item is ready, even when its path is
     * empty and nothing is deleted, and false in every other case. The file is deleted off the
     * main thread by FileDeleteTask, and the result arrives in the callback below.
     */
    public final boolean delete(final String fileName) {
        if (currentMap != null && fileName != null && fileName.length() > 0) {
            if (NetworkUtils.isOnline() && currentMap.isReady(fileName)) {
                final String path = currentMap.getFilePath(fileName);

                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.TaskCallback() {
                                    @Override
                                    public void onResult(boolean ok) {
                                        if (ok) {
                                            // After a successful delete the item is unpinned and
                                            // set to READY, a state change that also stamps
                                            // lastChangeMillis through mapListener.
                                            currentMap.setPinned(fileName, false);
                                            currentMap.setState(fileName, CacheItem.CacheState.READY);
                                            broadcastDeleted(fileName, path);
                                        } else {
                                            broadcastErrorMessage(fileName,
                                                    getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                        );

                        task.execute(path);
                    }
                    else {
                        // The file is already gone, so the item is reset the same way but no
                        // DELETED broadcast is sent.
                        currentMap.setPinned(fileName, false);
                        currentMap.setState(fileName, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the uri is already being downloaded, is already in the cache, or a request
     * was started. It returns false with no map, with an empty uri, or when offline. Passing retry
     * as true skips the cache check and downloads again even when the file exists.
     */
    public final boolean downloadFile(String fromUri, boolean retry, boolean doPlay,
                                      PendingIntent playIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            if (!retry && currentMap.isReady(fromUri)) {
                String path = currentMap.getFilePath(fromUri);
                if ((new File(path)).exists()) {
                    // Setting READY again still fires mapListener, so listeners get a
                    // STATUS_CHANGE even though the item did not change.
                    currentMap.setState(fromUri, CacheItem.CacheState.READY);
                    notifyAlreadyInCache(fromUri, path);
                    return true; // already downloaded
                }
            }

            if (NetworkUtils.isOnline()) {
                Notification note = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The notification is shown and counted before the request starts, so
                // activeDownloads is already raised by the time any reply from FileDownloader can
                // arrive.
                showForegroundNotification(note);

                // The item stays QUEUED until FileDownloader's DOWNLOADING broadcast moves it on.
                currentMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                (new File(currentMap.getDirectory())).mkdirs();
                // A temp path is recorded on the item, while TO_PATH below gives the downloader
                // the final file path.
                String path = currentMap.createTempPath(fromUri);
                currentMap.setTempPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev476632.app473538.extra.TO_PATH", currentMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev476632.app473538.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev476632.app473538.extra.AUTOPLAY", doPlay);
                intent.putExtra("com.mivorio.dev476632.app473538.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev476632.app473538.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra("com.mivorio.dev476632.app473538.extra.AUTOPLAY_INTENT", playIntent);
                }
                // OVERWRITE is always sent as false, whatever value retry had.
                intent.putExtra("com.mivorio.dev476632.app473538.extra.OVERWRITE", false);
                ArrayList<String> types = new ArrayList<String>();
                types.add("text/html");
                intent.putStringArrayListExtra(
                        "com.mivorio.dev476632.app473538.extra.UNACCEPTABLE_MIME_TYPES", types);

                startService(intent);
                // The uri is tracked only after the request is sent. The next call for the same
                // uri then returns early through isDownloading instead of raising the count again.
                trackDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Like the other delegates below, this does nothing once currentMap is null, for example after
     * onDestroy.
     */
    public final void setState(String key, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(key, state);
        }
    }

    public final void setPinned(String key, boolean pin) {
        if (currentMap != null) {
            currentMap.setPinned(key, pin);
        }
    }

    public final void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final void setProgressState(String key, int progress, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setProgressState(key, progress, state);
        }
    }

    /**
     * Returns NONE when there is no map.
     */
    @Override
    public final CacheItem.CacheState getState(String key) {
        return (currentMap != null) ? currentMap.getState(key) : CacheItem.CacheState.NONE;
    }

    /**
     * Returns -1 when there is no map, so callers can tell "no progress known" apart from a
     * progress of 0.
     */
    @Override
    public final int getProgress(String key) {
        return (currentMap != null) ? currentMap.getProgress(key) : -1;
    }

    /**
     * Returns CacheItem.empty() when there is no map, so callers never receive null from here.
     */
    public final CacheItem getItem(String key) {
        return (currentMap != null) ? currentMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCurrentPath() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    public final boolean isInCache(String key) {
        if (currentMap != null) {
            return currentMap.isInCache(key);
        }
        return false;
    }

    public final boolean isReady(String key) {
        if (currentMap != null) {
            return currentMap.isReady(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        return (currentMap != null) ? currentMap.getFilePath(key) : "";
    }

    public final String getTempPath(String key) {
        return (currentMap != null) ? currentMap.getTempPath(key) : "";
    }

    /**
     * A stored file path as it lies in the current cache folder, which may have moved since the
     * path was stored.
     */
    public final String getCacheFilePath(String path) {
        // Keeps only the last name of the stored path and joins it to the current folder. For
        // example, /old/dir/song.mp3 with a current folder of /new/cache becomes
        // /new/cache/song.mp3.
        return new File(getCurrentPath(), new File(path).getName()).getAbsolutePath();
    }

    /**
     * Handles downloader replies for any cache file. A reply tagged with another file name still
     * updates the current map when the uri is present in it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String mapName = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.AUDIO_CACHE_FILENAME");
            // A reply belongs to the current map when its AUDIO_CACHE_FILENAME equals
            // currentFileName; a missing name never matches.
            boolean isCurrentMap = mapName != null && mapName.equals(currentFileName);

            if ("com.mivorio.dev476632.app473538.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentMap || currentMap.isInCache(fromUri))) {
                    String path = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.TO_PATH");
                    currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The uri is tracked again in case this reply comes before the set knows about
                    // it; duplicates are ignored.
                    trackDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev476632.app473538.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.mivorio.dev476632.app473538.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || currentMap.isInCache(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.TO_PATH");

                        // Downloaded items are pinned, and delete is what unpins them again.
                        currentMap.setPinned(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean trackedCount = false;

                        // The PendingIntent is sent only when AUTOPLAY is set. A cancelled
                        // PendingIntent is ignored and does not stop the rest of this handling.
                        if (intent.getBooleanExtra("com.mivorio.dev476632.app473538.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra(
                                    "com.mivorio.dev476632.app473538.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // This must be worked out before the uri is removed below, because
                        // isDownloading would already be false afterwards. It decides whether this
                        // reply uses up one activeDownloads count.
                        if (isCurrentMap || isDownloading(fromUri)) {
                            trackedCount = true;
                        }

                        // The set becomes null again once it is empty, so isDownloading treats it
                        // as holding no downloads.
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // For example, after two downloads start, activeDownloads is 2. The first
                        // DOWNLOADED drops it to 1 and the notification stays; the second drops it
                        // to 0, the map is saved if it changed, and the notification is removed.
                        if (trackedCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another cache file is passed to AudioCacheUpdater
                    // with that file's name, the key and the path. Its reply comes back to
                    // AudioCacheUpdaterReceiver, which also sends DOWNLOADED.
                    if (!isCurrentMap) {
                        String path = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.TO_PATH");

                        if (mapName != null && mapName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev476632.app473538.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copying every extra carries AUTOPLAY and AUTOPLAY_INTENT along
                                // with the update request.
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra("com.mivorio.dev476632.app473538.extra.AUDIO_CACHE_FILENAME", mapName);
                            serviceIntent.putExtra("com.mivorio.dev476632.app473538.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.mivorio.dev476632.app473538.extra.PATH", path);

                            // Started as a foreground service, as with the saver, so the start
                            // also works from the background on Android O and later.
                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    serviceIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev476632.app473538.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentMap || currentMap.isInCache(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev476632.app473538.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev476632.app473538.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // Takes the file name from TO_PATH, splitting at the last '/' or, failing
                        // that, the last '\\'. For example, /data/cache/a.mp3 gives a.mp3, and a
                        // bare a.mp3 stays as it is.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = path.substring(pos + 1);
                        } else {
                            fileName = path;
                        }
                    }

                    // setProgress takes int values, so the long byte counts are narrowed; counts
                    // up to Integer.MAX_VALUE pass through unchanged.
                    Notification note = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // This uses the same id as the foreground notification, so the progress
                    // replaces the running notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            }
            else if ("com.mivorio.dev476632.app473538.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentMap || currentMap.isInCache(fromUri))) {
                    // Cancellation ends the download the same way success does: the uri is
                    // untracked and one tracked count is used up.
                    currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean trackedCount = false;

                    if (isCurrentMap || isDownloading(fromUri)) {
                        trackedCount = true;
                    }

                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    if (trackedCount) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev476632.app473538.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentMap || currentMap.isInCache(fromUri))) {
                    // The ERROR state is set before the broadcast, so STATUS_CHANGE goes out ahead
                    // of the ERROR broadcast.
                    currentMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.ERROR_MESSAGE");

                    // A supplied message goes out in the ERROR_MESSAGE extra, with the uri in
                    // FROM_URI. Without one, FILE is sent empty.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev476632.app473538.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // As in the other branches, the count is used up only for a current-map reply
                    // or a uri that is still tracked, which keeps one download from decreasing
                    // activeDownloads twice.
                    boolean trackedCount = false;

                    if (isCurrentMap || isDownloading(fromUri)) {
                        trackedCount = true;
                    }

                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    if (trackedCount) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies matter only when their FILENAME equals savingFileName; replies for any other save
     * are ignored. Every matching outcome frees the save slot and then starts any load that was
     * waiting for it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app473538.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveMillis takes the time the save started, so isChangedSinceSave still
                    // reports changes made while it ran.
                    lastSaveMillis = saveStartMillis;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev476632.app473538.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // With savingFileName already cleared, startLoader no longer defers this
                        // key. The clear below also covers the case where startLoader skipped the
                        // key because it was already loading.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev476632.app473538.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILENAME");
                // A cancelled save leaves lastSaveMillis unchanged, so the changes still count as
                // unsaved and the next saveIfChanged tries again.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev476632.app473538.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILENAME");
                // As with a cancelled save, lastSaveMillis is not moved, so the next saveIfChanged
                // tries the save again.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Merge loads from preload and ordinary loads take separate paths,
     * chosen by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app473538.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge path: works only when a map is registered under the loaded name and
                    // that name is not the current file. The current map is merged into the loaded
                    // map, which then becomes the current map under currentFileName. The old file
                    // is deleted and flagged so preload skips it later, and its registry entry is
                    // removed.
                    if (intent.getBooleanExtra("com.mivorio.dev476632.app473538.extra.MERGE_AND_DELETE", false)) {
                        boolean processed = false;

                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap existingMap = getCacheMap(fileName);
                            if (existingMap != null) {

                                if (existingMap != null) {
                                    existingMap.deleteListener = mapCallback;
                                    existingMap.stateListener = mapListener;
                                    // The current map's items go into the loaded map, so entries
                                    // on both sides end up in the map that stays current.
                                    if (existingMap != currentMap && currentMap != null) {
                                        existingMap.mergeFrom(currentMap);
                                    }
                                    currentMap = existingMap;
                                    // Registers the combined map under the current name, so a
                                    // later switchTo or save finds it there.
                                    registerMap(currentFileName, currentMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files folder, so the file deleted is the one with the loaded
                                // name there. The delete result is not used.
                                File existingFile = getFileStreamPath(fileName);
                                String filePath = existingFile.getAbsolutePath();
                                if (existingFile.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                                        @Override
                                        public void onResult(boolean ok) {
                                        }
                                    })).execute(filePath);
                                }
                                // Flagged after the merge, so a later preload of this name skips
                                // the load instead of merging it again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                processed = true;
                            }
                        }

                        if (processed) {
                            // The stamp makes the merged map count as changed, so the next
                            // saveIfChanged writes it under the current name.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        boolean mergeCurrent = true;
                        setCurrentFile(fileName, mergeCurrent);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        // Cleared last, after the map switch and the broadcast, which frees the
                        // load slot for this name.
                        loadingFileName = "";
                    }
                    else if (fileName.equals(loadingFileName)) {
                        // Another file's map stays registered for a later switchTo; its load
                        // slot is freed.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev476632.app473538.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev476632.app473538.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILENAME");
                // A missing file for a merge load is flagged so preload will not try it again, and
                // no error is broadcast. For an ordinary load, only the load in flight reports an
                // error.
                if (intent.getBooleanExtra("com.mivorio.dev476632.app473538.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev476632.app473538.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILENAME");
                // Errors from merge loads are dropped. An ordinary load reports the error only
                // when it is the one in flight.
                if (!intent.getBooleanExtra("com.mivorio.dev476632.app473538.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies for downloads that were handed to AudioCacheUpdater because they belonged to
     * another cache file. Together with FileDownloaderReceiver, it uses up each tracked download's
     * count once, because whichever handler still finds the uri in downloadingUris is the one that
     * removes it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app473538.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.PATH");
                    // The autoplay extras arrive here only if the updater sends back the extras it
                    // was started with.
                    if (intent.getBooleanExtra("com.mivorio.dev476632.app473538.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev476632.app473538.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // isDownloading already proved that downloadingUris is not null, so the set is
                    // used directly here.
                    if (isDownloading(key)) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The uri was already untracked, so only the broadcast is sent and
                        // activeDownloads is left as it is.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev476632.app473538.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.KEY");
                // Cancellations and errors send no broadcast here; they only release the tracked
                // uri and its count, if it is still tracked.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev476632.app473538.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.KEY");
                // Handled the same way as a cancellation. An untracked key changes nothing, so a
                // count is never used up twice.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
