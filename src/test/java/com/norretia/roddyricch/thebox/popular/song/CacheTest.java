/*
 * Robolectric tests for caching tracks, covering the screen's context menu and AudioCacheService
 * with its static registry of AudioCacheMap instances keyed by file name. They also cover
 * FileDownloader and the AudioCacheSaver and AudioCacheLoader services that write and read those
 * maps. Tests launch the screen or set up the app, then check cache items, files on disk and saved
 * cache files. Local broadcasts are recorded in heard by action suffix so their order can be
 * asserted. URLs point at a local server on port 18765 that has normal, slow and HTML answers.
 */
package com.norretia.roddyricch.thebox.popular.song;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = "com.norretia.roddyricch.thebox.popular.song.";
    private static final String SONG = "http://127.0.0.1:18765/audio/song.wav";
    /**
     * An older cache file name. At launch its entries are merged into the current cache and the
     * file is deleted, as the merge test checks.
     */
    private static final String OLDER = "Audioplayer_1593993292_9440876062_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions heard by listen, with the prefix removed, in arrival order.
     */
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Audioplayer_1593993292_9440876062> screen;
    private AudioCacheService cache;

    @Before
    public void clearRegistry() {
        // The registry is static and outlives each test, so every name used here is set to null
        // first to keep maps from earlier tests out.
        for (String name : new String[] {"audio_cache.dat", OLDER, "b.dat"}) AudioCacheService.putCache(name, null);
    }

    private void launch() {
        screen = Host.launch();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2, 10000);
        Host.idle();
        cache = Host.service(AudioCacheService.class);
    }

    /** Long press on the remote song's row, then the entry with this title. */
    private void choose(int entry) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        // Guards the row choice, since the menu would otherwise act on another track.
        assertEquals(SONG, ((AudioListAdapter) list.getAdapter()).getItem(2).uri);
        // The context menu is built into a detached ContextMenuBuilder so an entry can be found by
        // title and handed to the activity as if chosen.
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        list.findViewHolderForAdapterPosition(2).itemView.createContextMenu(menu);
        MenuItem item = null;
        // Matches by displayed title, and if several match, the last one wins.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getTitle().equals(app.getString(entry))) item = menu.getItem(i);
        assertNotNull(item);
        screen.get().onContextItemSelected(item);
        Host.idle();
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(P + a);
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix so assertions can name the short action.
                heard.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    private static AudioCacheMap map(String... keys) {
        // Capacity 10 with no removal listener. Every key is marked DOWNLOADED with size 7.
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String k : keys) map.setSizeAndStatus(k, 7, CacheItem.Status.DOWNLOADED);
        return map;
    }

    @Test
    public void cacheFromTheContextMenuThenRemoveIt() throws Exception {
        launch();
        choose(R.string.audio_context_menu_cache);
        CacheItem item = cache.getCacheItem(SONG);
        File file = new File(cache.getFilePath(SONG));
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // The cached file must sit directly in the cache directory.
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        // Byte-for-byte comparison with the file the server sends.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/files/song.wav").toPath()), Files.readAllBytes(file.toPath()));
        // The map is also saved to audio_cache.dat, so the download survives a restart.
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isDownloaded(SONG));
        // The service leaves the foreground once the download is done.
        assertTrue(shadowOf(cache).isForegroundStopped());

        choose(R.string.audio_context_menu_remove_from_cache);
        // Removing the track deletes the file, clears the cached flag and returns the item to
        // READY.
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(SONG).cached);
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(SONG).status);
    }

    @Test
    public void playLaterDownloadsThenPlaysWithTheScreenGone() {
        launch();
        AudioService player = Host.service(AudioService.class);
        choose(R.string.audio_context_menu_play_later);
        // The screen is gone before playback starts, so finishing the download must start the
        // player on its own.
        screen.pause().stop().destroy();
        assertTrue(Host.waitFor(player::isPlaying, 10000));
        assertTrue(cache.isDownloaded(SONG));
        assertEquals(SONG, player.getCurrentItem().uri);
    }

    /** A cached track: Cache again sends no request and holds no foreground, Play later plays it, OVERWRITE fetches it again. */
    @Test
    public void aTrackAlreadyCachedIsReadyAtOnceUnlessOverwritten() throws Exception {
        launch();
        String episode = "http://127.0.0.1:18765/audio/episode1.wav";
        choose(R.string.audio_context_menu_cache);
        // Asking to cache the same song a second time.
        choose(R.string.audio_context_menu_cache);
        cache.download(episode);
        Host.idle();
        // The foreground is released after both the repeated request and the episode download.
        assertTrue(shadowOf(cache).isForegroundStopped());
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(saved.isDownloaded(SONG) && saved.isDownloaded(episode));

        choose(R.string.audio_context_menu_play_later);
        assertTrue(Host.waitFor(Host.service(AudioService.class)::isPlaying, 10000));
        assertEquals("Remote Song", ((android.widget.TextView) screen.get().findViewById(R.id.track_title)).getText().toString());

        File file = new File(cache.getFilePath(SONG));
        // The cached file is cut to one byte so only a real new download can restore the server's
        // bytes.
        Files.write(file.toPath(), new byte[] {1});
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", SONG).putExtra(P + "extra.OVERWRITE", true));
        Host.idle();
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/files/song.wav").toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aCachedFileDeletedBehindTheAppLosesItsFlagAtTheNextSync() {
        launch();
        cache.download(SONG);
        Host.idle();
        assertTrue(new File(cache.getFilePath(SONG)).delete());
        // Stopping and starting the screen triggers the sync that notices the missing file.
        screen.pause().stop().start().resume();
        Host.idle();
        assertFalse(cache.getCacheItem(SONG).cached);
    }

    @Test
    public void cancelDuringASlowDownloadEndsCancelled() throws Exception {
        launch();
        String slow = "http://127.0.0.1:18765/slow/song.wav";
        cache.download(slow);
        // The queued FileDownloader intent is run by hand, and the sleep lets the slow transfer
        // begin before the cancel.
        Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Thread.sleep(500);
        cache.cancelDownload(slow);
        Host.idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(slow).status);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndNoFile() {
        launch();
        String html = "http://127.0.0.1:18765/html";
        cache.download(html);
        Host.idle();
        // An HTML answer is taken as an error, and nothing is kept on disk.
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(html).status);
        assertFalse(new File(cache.getFilePath(html)).exists());
    }

    @Test
    public void saveAndLoadCacheByIntent() throws Exception {
        launch();
        // A map written straight to audio_cache.dat reaches the service only through LOAD_CACHE.
        AudioCacheSaver.write(app, "audio_cache.dat", map("k"));
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        Host.idle();
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem("k").status);

        // Item n lives only in memory until SAVE_CACHE writes it to b.dat.
        cache.setItemStatus("n", CacheItem.Status.QUEUED);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "b.dat"));
        Host.idle();
        assertTrue(AudioCacheLoader.read(app, "b.dat").hasItem("n"));
        app.getFileStreamPath("b.dat").delete();
        // b.dat is deleted and nothing has changed since the last save, so ONLY_IF_CHANGED skips
        // the write and the file stays absent.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "b.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        Host.idle();
        assertFalse(app.getFileStreamPath("b.dat").exists());
    }

    @Test
    public void theOlderCacheFileIsMergedAndDeletedOnce() throws Exception {
        AudioCacheSaver.write(app, OLDER, map("old"));
        launch();
        // At launch the older file's entries are merged and the file is removed.
        assertTrue(cache.hasItem("old"));
        assertFalse(app.getFileStreamPath(OLDER).exists());
        AudioCacheSaver.write(app, OLDER, map("again"));
        // An older file that appears again later is neither merged nor deleted, because the merge
        // happens only once.
        cache.loadIfNotFound(OLDER);
        Host.idle();
        assertFalse(cache.hasItem("again"));
        assertTrue(app.getFileStreamPath(OLDER).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        launch();
        cache.download(SONG);
        // The current cache switches to b.dat before the download ends, yet the result is recorded
        // in audio_cache.dat, the cache that asked for it.
        cache.setCurrentItem("b.dat");
        Host.idle();
        assertFalse(cache.hasItem(SONG));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isDownloaded(SONG));
    }

    @Test
    public void mapRecordsCapacityAndMerge() throws Exception {
        List<String> gone = new ArrayList<>();
        // Capacity 2, with a listener that records each key plus whether its file was deleted.
        AudioCacheMap m = new AudioCacheMap(2, (key, path, deleted) -> gone.add(key + deleted));
        File f = File.createTempFile("aaa", ".wav");
        m.setFilePath("a", f.getPath());
        m.setFlag("a", true);
        // Lookups work both ways: the key from the full path, and the path from the bare file
        // name.
        assertEquals("a", m.getKey(f.getPath()));
        assertEquals(f.getPath(), m.getFilePath(f.getName()));
        assertTrue(m.isDownloaded("a"));
        m.setStatus("b", CacheItem.Status.QUEUED);
        m.setStatus("c", CacheItem.Status.QUEUED);
        // Adding b and c to a map of capacity 2 evicts a, whose file is deleted and reported as
        // atrue.
        assertFalse(m.hasItem("a"));
        assertFalse(f.exists());
        assertEquals(List.of("atrue"), gone);
        // Merging takes c's DOWNLOADED status from the other map and leaves b, absent there, as
        // QUEUED.
        m.mergeFrom(map("c"));
        assertEquals(CacheItem.Status.DOWNLOADED, m.getStatus("c"));
        assertEquals(CacheItem.Status.QUEUED, m.getStatus("b"));
    }

    private Intent fetch(String url, File to) {
        // Builds a FileDownloader request from a URL to a target file, with no overwrite or
        // timestamp extra.
        return new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, url).putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
    }

    @Test
    public void downloaderOverwritesUnlessToldNotAndIgnoresAStaleCancel() throws Exception {
        Host.setUp();
        listen("FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED");
        File to = new File(app.getCacheDir(), "s.wav");
        Files.write(to.toPath(), new byte[] {1});
        app.startService(fetch(SONG, to).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        Host.idle();
        // With OVERWRITE false the existing one-byte file is left untouched.
        assertEquals(1, to.length());
        app.startService(fetch(SONG, to));
        Host.idle();
        // Without the extra the file is overwritten and now has the served file's full length.
        assertEquals(8044, to.length());

        // The slow download is stamped 2000. The cancel below carries the older stamp 1000, so it
        // is ignored.
        Host.service(FileDownloader.class).onStartCommand(fetch("http://127.0.0.1:18765/slow/song.wav", to).putExtra(FileDownloader.EXTRA_TIMESTAMP, 2000L), 0, 1);
        Thread.sleep(300);
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1:18765/slow/song.wav").putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L));
        Host.idle();
        // Three DOWNLOADED broadcasts come in: the skipped overwrite, the real overwrite and the
        // slow download. No CANCELLED arrives.
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.DOWNLOADED"), heard);
    }

    @Test
    public void saverAndLoaderRoundTrip() throws Exception {
        Host.setUp();
        Host.idle();
        listen("AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR");
        AudioCacheMap m = map("k");
        m.setFilePath("k", "/x/k.wav");
        m.setFlag("k", true);
        // Registered under rt.dat so the saver, given only that file name, writes this map.
        AudioCacheService.putCache("rt.dat", m);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheSaver.EXTRA_FILENAME, "rt.dat"));
        Host.idle();
        // Cleared so that only the loader's result can fill the registry again.
        AudioCacheService.putCache("rt.dat", null);
        // A one-byte file that cannot be parsed, so that loading it gives ERROR.
        Files.write(app.getFileStreamPath("bad.dat").toPath(), new byte[] {1});
        for (String name : new String[] {"rt.dat", "none.dat", "bad.dat"}) {
            // The loader reads its file name from the same extra key the saver uses.
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheSaver.EXTRA_FILENAME, name));
        }
        Host.idle();
        CacheItem k = AudioCacheService.getCache("rt.dat").getItem("k");
        assertTrue(k.cached);
        // Only the file name is kept from the path /x/k.wav.
        assertEquals("k.wav", k.fileName);
        assertEquals(CacheItem.Status.DOWNLOADED, k.status);
        // One broadcast per request, in the order the requests were sent.
        assertEquals(List.of("AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR"), heard);
    }
}
