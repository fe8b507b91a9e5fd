/*
 * Background service that loads one serialized cache map from the app's private files and
 * registers it with AudioCacheService under its file name. Requests are handled one at a time on
 * the IntentService worker thread. Every request, including one without a file name, is answered
 * with a local broadcast whose action ends in the result and which carries the request's extras
 * back.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file FILENAME from the app's files folder, registers its map under that name
 * (AudioCacheService.putCache), and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public final class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.norretia.roddyricch.thebox.popular.song.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "FILE_NOT_FOUND";
        // A missing name or file is not an error: it is reported as FILE_NOT_FOUND and nothing is
        // registered.
        if (filename != null && getFileStreamPath(filename).exists()) {
            try {
                AudioCacheService.putCache(filename, read(this, filename));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        AudioCacheSaver.reply(this, BROADCAST + result, intent);
    }

    /**
     * Shared with AudioCacheUpdater. A file holding another class, or a class that cannot be
     * resolved, surfaces as IOException, so callers treat it like any read failure.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(filename)))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }
}
