/*
 * In-memory, serializable store of cache records, one CacheItem per track URL, kept in a
 * LinkedHashMap in insertion order. Any setter on an unknown key creates an empty record first.
 * Every insertion trims the map back to its capacity by evicting the oldest records, deleting
 * their files and telling mapListener. Setters notify statusListener only when a value actually
 * changes. Both listeners are transient, so a map read back from disk has none until its owner
 * sets them. The directory is static, so all maps share one folder.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of one cache file, keyed by the track's URL, oldest first. Beyond its capacity the
 * oldest record goes, and its file with it. Written and read whole by the saver and the loader.
 */
public final class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface MapListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, any record put into EMPTY is evicted at once, so EMPTY always stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder of the downloaded files, set by the service from its context. */
    static volatile String directory = "";

    public transient AudioCacheApi.StatusListener statusListener;
    public transient MapListener mapListener;
    private final int capacity;
    /**
     * Insertion order, not access order: reading or updating a record does not make it younger, so
     * eviction goes by when a key was first added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    /**
     * Every setter follows one pattern: find or create the record, change the field, and notify
     * only when the value differs, so setting the same value twice sends nothing.
     */
    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = record(key);
        if (item.cached != flag) {
            item.cached = flag;
            changed(key, item);
        }
    }

    public synchronized void setSize(String key, int size) {
        CacheItem item = record(key);
        if (item.size != size) {
            item.size = size;
            changed(key, item);
        }
    }

    /**
     * Sends a single notification even when both size and status change.
     */
    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        CacheItem item = record(key);
        if (item.size != size || item.status != status) {
            item.size = size;
            item.status = status;
            changed(key, item);
        }
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = record(key);
        if (item.status != status) {
            item.status = status;
            changed(key, item);
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** The key of the record whose file is at filepath, or "". */
    public synchronized String getKey(String filepath) {
        // Linear scan over all records; a null filepath never matches, so it gives "".
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (filepath != null && filepath.equals(e.getValue().path)) return e.getKey();
        }
        return "";
    }

    /** The path of the file of the record with this key, or with this file name; "" if none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // The fallback matches the bare file name stored by setFilePath; if several records share
        // that name, the last one in map order wins.
        if (item == null && key != null) {
            for (CacheItem candidate : items.values()) {
                if (key.equals(candidate.fileName)) item = candidate;
            }
        }
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized void setFilePath(String key, String path) {
        // Creates the record if it is missing, takes fileName from the path's last segment for
        // getFilePath's fallback, and notifies even when the path is unchanged.
        CacheItem item = record(key);
        item.path = path;
        item.fileName = new File(path).getName();
        changed(key, item);
    }

    /** A path in the cache directory, told apart by the key's hash from files of the same name. */
    public String generateFilePath(String url) {
        // For a URL ending in "/song.mp3", the name is the hex of the URL's hashCode, an
        // underscore, then the file name URLUtil guesses. Two URLs ending in the same file name
        // therefore usually get different files.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // Never null: an unknown key gives a record from CacheItem.empty() that is not put into
        // the map, so changing it leaves the map unchanged.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** Takes in the other map's records; where both have a key, the other's record wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // The other map is locked too, so its records cannot change during the copy. Record
        // objects are shared, not copied, so later changes made through either map show in both.
        // Each put can evict, so merging into a smaller map keeps only the newest records.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Creating a record can evict the oldest one. At capacity 0, the new record itself is evicted
     * and returned without being stored.
     */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        // Eviction takes from the front of the insertion order. Example: with capacity 2 holding A
        // and B, putting C removes A and deletes A's file if it exists. The listener hears only
        // when there was a file, and it gets the result of delete.
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            String path = eldest.getValue().path;
            if (path != null && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (mapListener != null) mapListener.onDeleted(eldest.getKey(), path, deleted);
            }
        }
    }

    private void changed(String key, CacheItem item) {
        // Always reports the record's current status, even when the change was to its size, flag
        // or path.
        if (statusListener != null) statusListener.onStatusChanged(key, item.status);
    }
}
