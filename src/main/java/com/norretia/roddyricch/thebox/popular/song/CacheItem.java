/*
 * A serializable record of one cached track: whether its file exists, its name, path and size, and
 * a Status for download and playback progress.
 */
package com.norretia.roddyricch.thebox.popular.song;

import java.io.Serializable;

/**
 * One record of the audio cache. The map keeps it under the track's key (its URL).
 */
public final class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

    /** The file is on disk. */
    public boolean cached;
    /** Name of the file in the cache directory. */
    public String fileName;
    public Status status = Status.NONE;
    String path;
    int size;

    /**
     * A fresh record: not cached, no file name, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
