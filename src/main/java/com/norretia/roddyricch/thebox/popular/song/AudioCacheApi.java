/*
 * Contract between the audio cache and its clients. Records are addressed by track URL, changed
 * through setters, and looked up by key or by file path. Downloads are started and cancelled by
 * URL, and a named cache file can be loaded on demand. StatusListener receives a record's new
 * status.
 */
package com.norretia.roddyricch.thebox.popular.song;

/**
 * What the audio cache offers its clients: records of downloaded tracks, keyed by their URL.
 */
public interface AudioCacheApi {
    void setCurrentItem(String filename);
    void setItemFlag(String key, boolean flag);
    void setItemSize(String key, int size);
    void setItemSizeAndStatus(String key, int size, CacheItem.Status status);
    void setItemStatus(String key, CacheItem.Status status);
    String getKey(String filepath);
    String getFilePath(String key);
    boolean isDownloaded(String key);
    boolean hasItem(String key);
    CacheItem getCacheItem(String key);
    boolean deleteItem(String key);
    boolean download(String url);
    void cancelDownload(String url);
    String getCacheDirectory();
    void loadIfNotFound(String filename);

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
