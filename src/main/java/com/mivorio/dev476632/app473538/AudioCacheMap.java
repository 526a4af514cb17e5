/*
 * Holds the cache entries in an access-ordered LinkedHashMap, so its eldest entry is the one least
 * recently read or written. The setters create an entry on demand through obtain, while the
 * getters fall back to defaults for a missing key and add nothing. readFrom and writeTo share one
 * binary layout: a count, then per entry the key, the state name, the file path, the downloaded
 * flag and the progress. Eviction runs inside each put, so obtain, readFrom and mergeFrom can all
 * drop entries and start file deletions.
 */
package com.mivorio.dev476632.app473538;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by audio URI. Past capacity the least recently used
 * entry is dropped, and its downloaded file is deleted and reported to deleteListener. The loader,
 * saver and updater services read and write it on their worker threads, so access is synchronized.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String file, boolean ok);
    }

    /**
     * With capacity 0 every put removes the entry it has just added, so this map stays empty and
     * anything set on it is lost.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Package-private and set from outside; while null, state changes go unreported.
     */
    AudioCacheContract.StatusListener stateListener;
    /**
     * Read only when a deletion finishes, so a listener set or cleared later still takes effect
     * for deletions already under way.
     */
    FileDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument turns on access order: each get or put moves the key to the end, so a
        // plain read such as getState also makes an entry recent.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put; for example, with capacity 2 the third distinct key makes
                // the size 3, and the least recently used entry is removed.
                if (size() <= capacity)
                    return false;
                // Key and path are copied into final locals because the entry is gone once this
                // returns, while the callback runs later.
                final String key = eldest.getKey();
                final String path = eldest.getValue().filePath;
                // Only a finished download with its file still present is deleted; an unfinished
                // download's file is left on disk.
                if (eldest.getValue().downloaded && new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                        @Override
                        public void onResult(boolean ok) {
                            if (AudioCacheMap.this.deleteListener != null)
                                AudioCacheMap.this.deleteListener.onFileDeleted(key, path, ok);
                        }
                    }).execute(path);
                }
                // The entry is dropped whether or not its file is deleted, and before the deletion
                // has finished.
                return true;
            }
        };
    }

    /**
     * Runs under the caller's lock; each caller is synchronized.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.progress : 0;
    }

    /**
     * Returns the stored item itself, so changes to it change the map; a missing key gives
     * CacheItem.empty() rather than null.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Reads no map state, so it needs no lock.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An empty string, not null, for a missing key.
        return (item != null) ? item.filePath : "";
    }

    /**
     * The path a download not yet finished is written to.
     */
    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        // Once the entry is downloaded this gives "" even though filePath still holds the finished
        // file's path.
        return (item != null && !item.downloaded) ? item.filePath : "";
    }

    public String createTempPath(String key) {
        // The hex hash of the whole key is prefixed so two keys whose guessed file names are the
        // same get different files. Nothing is stored here; setTempPath must record the path.
        String name = Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setTempPath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * containsKey does not count as an access, so unlike the getters this check leaves the
     * eviction order alone.
     */
    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setPinned(String key, boolean pin) {
        // The downloaded flag decides whether eviction deletes the entry's file and whether
        // getTempPath still returns its path.
        obtain(key).downloaded = pin;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
        obtain(key).progress = progress;
        // The lock is reentrant, so calling the synchronized setState here is fine; its obtain
        // finds the entry just made.
        setState(key, state);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // Setting the state it already has sends no notice; the listener runs while this map's
        // lock is held.
        if (item.state != state) {
            item.state = state;
            if (stateListener != null)
                stateListener.onStateChanged(key, state);
        }
    }

    /**
     * Takes over the entries of other; an entry under the same key is replaced.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Takes this map's lock, then other's. The items are shared by reference, not copied, and
        // this map's capacity applies, so merging can evict and delete files.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized void readFrom(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // A count of zero or less reads nothing. A file that ends early throws EOFException,
            // leaving the entries read so far in the map.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // The state is stored by enum name, so a renamed or removed constant makes valueOf
                // throw IllegalArgumentException, which is not an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.filePath = in.readUTF();
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                items.put(key, item);
            }
        } finally {
            // Closing the outer stream also closes the file stream beneath it.
            in.close();
        }
    }

    synchronized void writeTo(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the file's contents.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            // Entries are written least recent first and readFrom puts them back in that order, so
            // recency survives a save and reload.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException, an IOException, for a string longer than
                // 65535 encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
