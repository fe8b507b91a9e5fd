/*
 * Runs an Android service that holds the in-memory map of cached audio items for one named cache
 * file and drives download, delete, load and save work through separate worker services. Requests
 * arrive as start intents or through the AudioCacheApi methods. Work goes out by intent to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their outcomes come
 * back as local broadcasts to four inner receivers. Those receivers update the map and
 * re-broadcast AudioCache events. Maps pass between components by filename through a static
 * registry, not inside intents. The service stays in the foreground while downloads it counted are
 * active, and it saves the map if changed when the last one ends.
 */
package com.norretia.roddyricch.thebox.popular.song;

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
 * Keeps the in-memory audio cache map for the current cache file and coordinates the downloader,
 * saver, loader and updater services through local broadcasts. Status changes stamp
 * lastChangeTime, and each SAVED reply sets lastSaveTime to the time its save started; these two
 * times decide whether a save is needed.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry of maps keyed by cache filename, shared by every instance of this class in
     * the process and created lazily by putCache. A ConcurrentHashMap rejects null values, which
     * is why putCache turns a null map into a removal instead of a put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Number of download requests holding the service in the foreground. It rises once per request
     * sent from downloadItem and falls on each matching DOWNLOADED, CANCELLED or ERROR outcome. It
     * is clamped at zero, and reaching zero triggers a save-if-changed and stopForeground.
     */
    private int activeDownloads;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioCacheApi.StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Wall-clock time at which the save now in flight was requested. It is copied into
     * lastSaveTime only when that save's SAVED reply matches savingFilename.
     */
    private long saveStartTime;
    /**
     * Name of the cache file the live map belongs to. While it is empty, setCurrentItem merges the
     * live map into the target instead of saving it.
     */
    private String currentFilename = "";
    /**
     * URLs sent to FileDownloader whose outcome has not yet been handled. The set is created on
     * first add and set back to null whenever removals empty it, so every reader checks for null.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Filename of the save in flight, or empty. Only one name is tracked: a save for the same name
     * is not restarted, and starting a save for another name makes replies for the earlier one be
     * ignored.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty. startLoader will not restart a load for this name,
     * and CANCELLED, FILE_NOT_FOUND and ERROR loader replies are acted on only for this name.
     */
    private String loadingFilename;
    /**
     * Filename of a load waiting for the current save to end. Each saver reply, whatever its
     * outcome, starts that load and clears this field. startLoader also clears it when it starts
     * the same name directly.
     */
    private String queuedFilename = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised before any request can arrive, since deleteItem and downloadItem refuse to
        // act while NetworkChecker reports no connection.
        NetworkChecker.init(this);
        // Sets the directory shared by all AudioCacheMap instances to an audio folder under the
        // app's cache directory. downloadItem calls mkdirs before each request, so the folder need
        // not exist yet.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26). The channel id matches the
        // one getNotificationBuilder uses. Low importance, no badge, lights or vibration, and
        // being hidden on the lock screen keep the download notification quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initialiser has already built a map, so this only replaces it when it is
        // missing or is the shared EMPTY placeholder.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // cacheListener is declared after the cache field, so the initialiser built the map before
        // the listener existed. Attaching it here lets the map's status reports reach
        // cacheListener.
        cache.statusListener = cacheListener;

        // Each of the four receivers is created and registered once, with a filter for the outcome
        // actions of one worker service. Registration goes through LocalBroadcastManager, so only
        // broadcasts sent inside this app process reach them. onDestroy unregisters them in the
        // same groups.
        if(downloaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.norretia.roddyricch.thebox.popular.song.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norretia.roddyricch.thebox.popular.song.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norretia.roddyricch.thebox.popular.song.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename and loadingFilename start as empty strings, so the equals checks
                // against worker replies never compare with null.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.norretia.roddyricch.thebox.popular.song.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norretia.roddyricch.thebox.popular.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norretia.roddyricch.thebox.popular.song.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norretia.roddyricch.thebox.popular.song.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.norretia.roddyricch.thebox.popular.song.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norretia.roddyricch.thebox.popular.song.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norretia.roddyricch.thebox.popular.song.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save below. The SAVED reply for that save is
        // therefore never seen by this instance, and lastSaveTime is not updated from it.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was just cleared, so if changes are unsaved and currentFilename is not
        // empty, a save is started here even if one for the same name was still in flight.
        saveCacheIfChanged();

        // Listeners are detached so the map, which may still be reachable through the static
        // registry, no longer calls back into this destroyed service.
        if(cache != null) {
            cache.statusListener = null;
            cache.mapListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The intent and its action must be non-null. START only makes the service run. Every
        // branch returns START_NOT_STICKY, so the system does not restart the service after
        // killing it unless new start intents are pending.
        if(action.equals("com.norretia.roddyricch.thebox.popular.song.AudioCache.action.START")) return Service.START_NOT_STICKY;
        else if(action.equals("com.norretia.roddyricch.thebox.popular.song.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.norretia.roddyricch.thebox.popular.song.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUTOPLAY_INTENT");
            downloadItem(url, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.norretia.roddyricch.thebox.popular.song.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI");
            deleteItem(url);
        } else if(action.equals("com.norretia.roddyricch.thebox.popular.song.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
            // saveCache receives an empty name and startSaver does nothing.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.norretia.roddyricch.thebox.popular.song.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always goes ahead. With it true, the save goes
            // ahead only if a status change is newer than the last confirmed save.
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if(action.equals("com.norretia.roddyricch.thebox.popular.song.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME");
            // Same fallback as for SAVE_CACHE. An empty result makes startLoader a no-op.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            startLoader(filename);
        } else if(action.equals("com.norretia.roddyricch.thebox.popular.song.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    static int getDefaultCacheSize() {
        // Size argument passed to every AudioCacheMap this service creates: in the field
        // initialiser, in onCreate and in setCurrentFilename.
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // Counted together with startForeground, so each request adds exactly one to
        // activeDownloads. All downloads share one notification id, so repeated calls replace the
        // same notification instead of adding new ones.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so later updates change the same builder. Progress set by one
        // download persists until another call overwrites it; downloadItem resets only the content
        // text.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0 && cache != null) {
            // A second request for the name already being saved is dropped rather than queued.
            // Changes made meanwhile wait for a later save.
            if(!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the filename. The map is published in the static
                // registry under that name first, so getCache(filename) returns it while the save
                // runs.
                AudioCacheService.putCache(filename, cache);
                intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                // startForegroundService is used because the saver may be started while the app is
                // in the background. On Android 8.0 and later the started service must then call
                // startForeground promptly.
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Publishes a map under a filename. A null map removes the entry, and a null or empty filename
     * is ignored. The registry is created on first use.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if(cacheMaps != null) {
                if(cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been registered, or when no
     * map is registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if(filename != null && filename.length() > 0) {
            if(cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }

        return cache;
    }

    /**
     * Declared before the cache field because field initialisers run in textual order; the map
     * built at the cache field therefore receives this listener rather than null. The listener
     * turns a map's deletion report into DELETED, or into an ERROR carrying the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Every item status change stamps lastChangeTime. hasUnsavedChanges then stays true until the
     * SAVED reply of a save started after it.
     */
    private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);

            if(statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Saves the current map only when a status change is newer than the last confirmed save.
     * Called when the last active download ends and from onDestroy.
     */
    private void saveCacheIfChanged() {
        if(hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    final void startLoader(String filename) {
        if(filename != null && filename.length() > 0) {
            // A load already running for this name is not restarted. loadingFilename is set before
            // startService, so the later loader reply can be matched against it.
            if(!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // Starting a name directly also satisfies a queued request for it, so the saver
                // receiver will not start it a second time.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    // The cache changed after it was last written to disk
    private boolean hasUnsavedChanges() {
        // For example, a change stamped at 1000 followed by a save started at 1500 makes this
        // false once SAVED arrives. A further change at 1600 makes it true again. Equal times
        // count as saved.
        return (lastChangeTime > lastSaveTime);
    }

    private void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.norretia.roddyricch.thebox.popular.song.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string, and the item key goes under FILE.
        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.STATUS", status.name());
        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void setCurrentFilename(String filename, boolean fromAppDirectory) {
        // Switches the live map to the one for filename. With none registered, a fresh empty map
        // is registered and a load is started to fill it. With one registered, its listeners are
        // pointed at this service and, only when fromAppDirectory is true, the outgoing map's
        // items are merged into it before it becomes live.
        AudioCacheMap newCache = getCache(filename);
        if(newCache == null) {
            // The outgoing map is neither saved nor kept here. Callers that need it saved, such as
            // setCurrentItem, publish and save it before calling.
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cache.statusListener = cacheListener;
            putCache(filename, cache);
            startLoader(filename);
        } else {
            newCache.mapListener = mapListener;
            newCache.statusListener = cacheListener;
            if(fromAppDirectory) {
                // Merging a map into itself is skipped.
                if(cache != null && newCache != cache) {
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        }

        currentFilename = filename;
    }

    // ========================= PUBLICLY AVAILABLE FUNCTIONS ========================= //

    @Override
    public final void setCurrentItem(String filename) {
        // filename must be non-null, since length() is called on it. An empty name is ignored.
        if(filename.length() > 0) {
            if(cache != null) {
                // Re-selecting the current name is a no-op while a map exists.
                if(filename.equals(currentFilename)) {
                    return;
                }

                // With no current name yet, the items gathered so far have no file of their own,
                // so they are merged into the target map instead of being saved.
                if(currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFilename(filename, true);
                    return;
                }

                // Otherwise the outgoing map is published under its own name and saved. The switch
                // then happens without merging, so items stay with the file they belong to.
                putCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            // With no live map at all, the switch runs without saving, and either a fresh map or
            // the registered one becomes live.
            setCurrentFilename(filename, false);
        }
    }

    @Override
    public final void setItemFlag(String filepath, boolean flag) {
        // This setter and the ones below forward to the live map and do nothing while cache is
        // null, which is the case after onDestroy.
        if(cache != null) {
            cache.setFlag(filepath, flag);
        }
    }

    @Override
    public final void setItemSize(String key, int size) {
        if(cache != null) {
            cache.setSize(key, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if(cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if(cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final String getKey(String filepath) {
        // Each lookup here and below falls back to an empty string, false or CacheItem.empty()
        // when there is no live map.
        String key = "";

        if(cache != null) {
            key = cache.getKey(filepath);
        }

        return key;
    }

    @Override
    public final String getFilePath(String key) {
        String path = "";

        if(cache != null) {
            path = cache.getFilePath(key);
        }

        return path;
    }

    @Override
    public final boolean isDownloaded(String key) {
        boolean isDownloaded = false;
        if(cache != null) {
            isDownloaded = cache.isDownloaded(key);
        }

        return isDownloaded;
    }

    @Override
    public final boolean hasItem(String key) {
        boolean hasItem = false;
        if(cache != null) {
            hasItem = cache.hasItem(key);
        }

        return hasItem;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if(cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    @Override
    public final boolean deleteItem(final String key) {
        boolean result = false;

        // Deletion needs a non-empty key, a network connection and an item marked downloaded;
        // otherwise false is returned and nothing changes. A true result means the request was
        // accepted, not that a file was removed. It is also returned when the stored path is
        // empty.
        if(cache != null && key != null && key.length() > 0 && NetworkChecker.isConnected() && cache.isDownloaded(key)) {
            final String path = cache.getFilePath(key);
            if(path != null && path.length() > 0) {
                File deletedFile = new File(path);
                if (deletedFile.exists()) {
                    // State changes only in the callback, after DeleteTask reports. On failure the
                    // item stays downloaded and ERROR is broadcast.
                    // The map is kept for the callback, which may come after onDestroy nulls cache.
                    final AudioCacheMap map = cache;
                    DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if(deleted) {
                                map.setFlag(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // Nothing waits for the task, so the caller gets true before the file is
                    // actually gone.
                    task.execute(path);
                } else {
                    // The file is already missing, so the item is reset at once to unflagged and
                    // READY, with no DELETED broadcast.
                    cache.setFlag(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }

            result = true;
        }

        return result;
    }

    @Override
    public final boolean download(String url) {
        return downloadItem(url, false, false, null);
    }

    @Override
    public final void cancelDownload(String url) {
        // Only items the live map reports as QUEUED or DOWNLOADING get a cancel request. Any
        // CANCELLED broadcast that follows is handled in FileDownloaderReceiver.
        if(cache != null && url != null && url.length() > 0) {
            CacheItem.Status status = cache.getStatus(url);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.norretia.roddyricch.thebox.popular.song.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI", url);
                intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.TIMESTAMP", System.currentTimeMillis());
                // The same filename tag as in downloadItem. FileDownloaderReceiver compares this
                // extra on downloader broadcasts with currentFilename.
                intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final String getCacheDirectory() {
        String path = "";
        if(cache != null) {
            path = cache.getDirectory();
        }

        return path;
    }

    @Override
    public final void loadIfNotFound(String filename) {
        // filename must be non-null. A name marked not found, or equal to the current name, is
        // never requested. Other names are requested again on each call until a merge load's
        // LOADED or FILE_NOT_FOUND reply marks them.
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(settings != null) {
                    notFound = settings.getBoolean("notfound_" + filename, false);
                }
            }

            if(!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME", filename);
                // MERGE_AND_DELETE makes the loader receiver merge the live map into the loaded
                // one and delete the loaded file, instead of switching files. loadingFilename is
                // not set here, so this load does not block startLoader.
                intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private void addPendingUrl(String url) {
        if(pendingUrls == null) {
            // ArraySet rejects duplicates, so a URL added again on a DOWNLOADING broadcast is
            // stored once.
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }

        pendingUrls.add(url);
    }

    final boolean isPendingUrl(String url) {
        boolean pending = false;
        if(pendingUrls != null && url != null) {
            pending = pendingUrls.contains(url);
        }

        return pending;
    }

    /**
     * A URL already pending returns true without sending a second request. Foreground mode starts,
     * and activeDownloads rises, only when a request goes to FileDownloader.
     */
    public final boolean downloadItem(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean download = false;

        // A pending URL returns true with no new request and no change to activeDownloads.
        if (isPendingUrl(url)) {
            download = true;
        } else {
            if (cache != null && url != null && url.length() > 0) {
                // A download is needed when overwriting, when the item is not marked downloaded,
                // or when its file is missing from disk. Because of short-circuiting, the path is
                // read only for items marked downloaded with overwrite off.
                if (overwrite || !cache.isDownloaded(url) || !(new File(cache.getFilePath(url))).exists()) {
                    // Offline, false is returned and the item keeps its old status; nothing is
                    // queued for later.
                    if (NetworkChecker.isConnected()) {
                        // QUEUED is set before the request is sent, which lets cancelDownload act
                        // on the item from this point on.
                        cache.setStatus(url, CacheItem.Status.QUEUED);

                        File dir = new File(cache.getDirectory());
                        dir.mkdirs();

                        // A path is generated and stored on the item before sending, and the
                        // TO_PATH extra reads it back from the map, so the map and the request
                        // agree.
                        String path = cache.generateFilePath(url);
                        cache.setFilePath(url, path);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI", url);
                        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.TO_PATH", cache.getFilePath(url));
                        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUTOPLAY", autoplay);
                        // When the downloader's DOWNLOADED broadcast carries a filename other than
                        // the current one, FileDownloaderReceiver treats the download as belonging
                        // to another cache file and forwards it to AudioCacheUpdater.
                        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.OVERWRITE", overwrite);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.norretia.roddyricch.thebox.popular.song.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        Notification notification;
                        notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // The foreground count is raised in the same step as the request and the
                        // pending mark, so each counted request has a pending URL for its outcome
                        // to match.
                        startForegroundNotification(notification);
                        startService(intent);

                        addPendingUrl(url);
                        download = true;
                    }
                } else {
                    // Already on disk: no request is sent. The status becomes READY,
                    // ALREADY_IN_CACHE is broadcast with the stored path, and an autoplay intent
                    // is sent as at DOWNLOADED.
                    String path = cache.getFilePath(url);
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    // Here true means the item is ready, not that a request was sent.
                    download = true;
                }
            }
        }

        return download;
    }

    // ========================= BROADCAST FUNCTIONS ========================= //

    final void broadcastDownloaded(String from, String to) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.norretia.roddyricch.thebox.popular.song.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI", from);
        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.norretia.roddyricch.thebox.popular.song.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI", from);
        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.norretia.roddyricch.thebox.popular.song.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI", from);
        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.norretia.roddyricch.thebox.popular.song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String filepath, String message) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.norretia.roddyricch.thebox.popular.song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILE", filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.norretia.roddyricch.thebox.popular.song.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.norretia.roddyricch.thebox.popular.song.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // ========================= MESSAGE RECEIVERS ========================= //

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUDIO_CACHE_FILENAME");
            // current is true when the broadcast is tagged with the live map's filename. Each
            // branch below acts when current is true or the live map already has the URL, so items
            // in the live map are updated even for downloads tagged with another file.
            boolean current = filename != null && filename.equals(currentFilename);

            if("com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI");
                if(from != null && from.length() > 0) {
                    if(current || cache.hasItem(from)) {
                        String to = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.TO_PATH");
                        cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // For a URL that downloadItem already added, this changes nothing. For one
                        // it did not add, the URL becomes pending without raising activeDownloads,
                        // and the clamp at zero on its outcome keeps the count from going
                        // negative.
                        addPendingUrl(from);
                        broadcastDownloading(from, to);
                    }
                }
            }

            if("com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI");
                if(from != null && from.length() > 0) {
                    if(current || cache.hasItem(from)) {
                        String to = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.TO_PATH");
                        // The flag is set before the status, so it is already true when DOWNLOADED
                        // is reported. deleteItem clears the same flag.
                        cache.setFlag(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // inMap must be computed before the URL is removed from pendingUrls just
                        // below. After removal, isPendingUrl would return false and the foreground
                        // count would not drop.
                        boolean inMap = current || isPendingUrl(from);
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (inMap) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so let the updater record it there
                    if (!current) {
                        String to = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.TO_PATH");
                        // Forwarding needs the tag filename and a target path. When the block
                        // above also ran, the URL is no longer pending, so a later updater SAVED
                        // reply for this key takes its non-pending branch and only broadcasts
                        // DOWNLOADED.
                        if (filename != null && filename.length() > 0 && from.length() > 0 && to != null && to.length() > 0) {
                            Intent updaterIntent = new Intent("com.norretia.roddyricch.thebox.popular.song.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied, and the file, key and path
                                // extras are then set explicitly. AudioCacheUpdaterReceiver reads
                                // AUTOPLAY and AUTOPLAY_INTENT from the updater's SAVED broadcast.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.KEY", from);
                            updaterIntent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.PATH", to);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if("com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if(current || cache.hasItem(from)) {
                        long progressBytes = intent.getLongExtra("com.norretia.roddyricch.thebox.popular.song.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.norretia.roddyricch.thebox.popular.song.extra.TOTAL_BYTES", 0);
                        String to = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.TO_PATH");
                        String filenameOnly = "";
                        // The notification text is the last path segment, split on '/' or, if
                        // there is none, on a backslash. For example, /files/audio/a1.mp3 shows
                        // a1.mp3, and a path with neither separator is shown whole.
                        if (to != null) {
                            filenameOnly = to;
                            int pos = filenameOnly.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filenameOnly.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filenameOnly = filenameOnly.substring(pos + 1);
                            }
                        }

                        Notification notification;
                        notification = getNotificationBuilder()
                                .setContentText(filenameOnly)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if("com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if(current || cache.hasItem(from)) {
                        // Every cancelled item present in the live map is marked CANCELLED, but
                        // only current or pending downloads release a foreground count.
                        cache.setStatus(from, CacheItem.Status.CANCELLED);
                        if(current || isPendingUrl(from)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if("com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if(current || cache.hasItem(from)) {
                        cache.setStatus(from, CacheItem.Status.ERROR);

                        // A non-empty downloader message is re-broadcast under the FILE extra of
                        // an AudioCache ERROR. Otherwise broadcastError sends an empty FILE.
                        String message = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.norretia.roddyricch.thebox.popular.song.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if(current || isPendingUrl(from)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

        private void broadcastDownloading(String from, String to) {
            Intent intent;
            intent = new Intent();
            intent.setAction("com.norretia.roddyricch.thebox.popular.song.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI", from);
            intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.TO_PATH", to);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norretia.roddyricch.thebox.popular.song.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The time the save started. Changes stamped after that moment, while the save
                    // was in flight, stay unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Any outcome of the tracked save frees savingFilename and starts a queued
                    // load, so a queued load waits only for the save to end, not for it to
                    // succeed.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.norretia.roddyricch.thebox.popular.song.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.norretia.roddyricch.thebox.popular.song.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }

        private void broadcastSaved(String filename) {
            Intent intent;
            intent = new Intent();
            intent.setAction("com.norretia.roddyricch.thebox.popular.song.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norretia.roddyricch.thebox.popular.song.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean result = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.norretia.roddyricch.thebox.popular.song.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (filename.length() > 0) {
                            // Merging needs a loaded file other than the current one and a map
                            // registered under its name. Otherwise result stays false and nothing
                            // is broadcast.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap newCache = getCache(filename);
                                if (newCache != null) {
                                    newCache.mapListener = mapListener;
                                    newCache.statusListener = cacheListener;
                                    // The live map's items are merged into the loaded map. That
                                    // map then replaces the live one and is registered under
                                    // currentFilename, so the current name now points at the
                                    // combined map.
                                    if (newCache != cache) {
                                        if (cache != null) {
                                            newCache.mergeFrom(cache);
                                        }
                                    }

                                    cache = newCache;
                                    putCache(currentFilename, cache);

                                    // The merged source file is then removed from the app's
                                    // private files directory, located with getFileStreamPath.
                                    // MergedCacheDeleteCallback reports a failed delete as an
                                    // ERROR.
                                    File cacheFile = getFileStreamPath(filename);
                                    final String cachePath = cacheFile.getAbsolutePath();
                                    if(cacheFile.exists()) {
                                        DeleteTask task = new DeleteTask(new MergedCacheDeleteCallback(AudioCacheService.this, cachePath));
                                        task.execute(cachePath);
                                    }

                                    // Marking the name not found stops loadIfNotFound from
                                    // requesting it again. Its registry entry is dropped, so the
                                    // loaded map stays reachable only under currentFilename.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                    result = true;
                                }
                            }
                        }

                        if (result) {
                            // The new stamp makes hasUnsavedChanges true, so the next
                            // save-if-changed writes the merged map under the current filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file that is no longer current is dropped, and that file
                        // no longer counts as loading.
                        if (filename.equals(currentFilename)) {
                            // The live map's items are merged into the map registered under this
                            // name as it becomes live. If no map is registered, a fresh one is
                            // made, and its startLoader call is skipped when loadingFilename still
                            // holds this name, which it does until the line below clears it.
                            setCurrentFilename(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.norretia.roddyricch.thebox.popular.song.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.norretia.roddyricch.thebox.popular.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norretia.roddyricch.thebox.popular.song.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is recorded so it is not requested again. For a
                // normal load, a missing file is reported as an error only when it is the tracked
                // load.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.norretia.roddyricch.thebox.popular.song.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norretia.roddyricch.thebox.popular.song.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are not reported and do not mark the file, so
                // loadIfNotFound may request it again later.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Stored per file in the AudioCacheService preferences under notfound_ plus the
            // filename, for example notfound_library.cache, and read by loadIfNotFound. apply
            // writes asynchronously. Nothing in this class clears the flag.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norretia.roddyricch.thebox.popular.song.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Replies are matched by KEY, the download URL set when the DOWNLOADED broadcast
                // was forwarded.
                String key = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.KEY");
                if (key != null && key.length() > 0) {
                    String to = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUTOPLAY", false);
                    // The autoplay intent is sent whether or not the key is still pending.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending key releases a foreground count. Otherwise DOWNLOADED is
                    // broadcast again and nothing else changes.
                    if (isPendingUrl(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, to);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, to);
                    }
                }
            } else if ("com.norretia.roddyricch.thebox.popular.song.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.KEY");
                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR from the updater only clear a pending key and release
                    // its count. The item's status in the live map is not changed here.
                    if (isPendingUrl(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.norretia.roddyricch.thebox.popular.song.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingUrl(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
