/*
 * Background service that serializes the cache map registered with AudioCacheService under a file
 * name into the app's private file of that name. It runs in the foreground with a download
 * notification while it exists, and it handles requests one at a time. Each request is answered by
 * a local broadcast whose action ends in the result and which carries back all the request's
 * extras, so the sender can tell which request it was. The loader and the updater share reply and
 * showForeground.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCache) to that file in the
 * app's files folder, and answers SAVED, CANCELLED (no map to save) or ERROR.
 */
public final class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.norretia.roddyricch.thebox.popular.song.AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = "com.norretia.roddyricch.thebox.popular.song.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // No registered map means there is nothing to save, so the file on disk is left as it is.
        if (cache == null) {
            result = "CANCELLED";
        } else {
            try {
                write(this, filename, cache);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        reply(this, BROADCAST + result, intent);
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(filename)))) {
            // The map's lock is held while it is written, so its synchronized setters on other
            // threads cannot change it mid-write.
            synchronized (cache) {
                out.writeObject(cache);
            }
        }
    }

    /** Answers the request with the action, handing back all its extras. */
    static void reply(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // Because every category on an intent must appear in a receiver's filter, receivers must
        // list Intent.CATEGORY_DEFAULT to get these replies.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** The cache service starts its helpers with startForegroundService, so they must go foreground. */
    static void showForeground(Service service) {
        // Uses the channel id "audio_cache" and the app's audio_cache_notification id. The
        // notification lasts while the service runs, and an IntentService stops itself once its
        // queue is empty.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }
}
