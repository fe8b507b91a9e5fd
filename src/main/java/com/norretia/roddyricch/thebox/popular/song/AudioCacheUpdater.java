/*
 * Foreground background service that marks one track as downloaded in a named cache file and saves
 * that file. It prefers the live map registered with AudioCacheService, so open screens see the
 * change. Failing that, it reads the file, and if there is no file it starts an empty map with the
 * default capacity. It then sets path, flag and status, writes the whole map, and answers with a
 * local broadcast that carries the request's extras.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records the file PATH of KEY as downloaded in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file itself), writes that file, and answers
 * SAVED or ERROR.
 */
public final class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.norretia.roddyricch.thebox.popular.song.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.norretia.roddyricch.thebox.popular.song.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map read or created here is not registered with AudioCacheService, so only the
                // file receives the change.
                cache = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Setting the path creates the record if it is missing. A map made or read here has no
            // listeners, so only a registered map notifies anyone.
            cache.setFilePath(key, path);
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, BROADCAST + result, intent);
    }
}
