/*
 * Drives three playlist managers with the same intents and checks that each ends in the same
 * status and broadcast. Each M row supplies a manager's name, its service class and its own
 * accessors for reading the status and getting or setting the current playlist, since the three
 * name these differently. run registers a local receiver for the manager's broadcasts and starts
 * the intents. It lets Host deliver and idle them, then compares the status and the last
 * broadcast, collecting the status of every ERROR broadcast. Files saved as p.json are deleted so
 * that later steps and managers start without them.
 */
package com.norretia.roddyricch.thebox.popular.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The extras share one prefix across all managers, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String X = "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.";

    private record M(String name, Class<?> service, Function<ContextWrapper, PlaylistStatus> status,
            Supplier<Playlist> get, Consumer<Playlist> set) {
        String prefix() {
            return "com.norretia.roddyricch.thebox.popular.song.Audioplayer_" + name + ".PlaylistManager.";
        }
    }

    private static final M[] MANAGERS = {
        new M("1593993292_9440876062", Audioplayer_1593993292_9440876062_PlaylistManager.class,
                Audioplayer_1593993292_9440876062_PlaylistManager::readStatus,
                Audioplayer_1593993292_9440876062_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1593993292_9440876062_PlaylistManager::setCurrentPlaylist),
        new M("1588306299_618940023e", AudioplayerPlaylistManager.class, AudioplayerPlaylistManager::readStatus,
                AudioplayerPlaylistManager::getLastPlaylist, AudioplayerPlaylistManager::setLastPlaylist),
        new M("1585119883_c71c017ae8", Audioplayer_1585119883_c71c017ae8_PlaylistManager.class,
                Audioplayer_1585119883_c71c017ae8_PlaylistManager::getStatus,
                Audioplayer_1585119883_c71c017ae8_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1585119883_c71c017ae8_PlaylistManager::setCurrentPlaylist),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private String broadcast;
    private final List<String> errors = new ArrayList<>();

    private Intent intent(M m, String action, String filename) {
        // An explicit intent to the manager's service; its action is the prefix plus "action."
        // plus the name, and the filename extra may be null.
        return new Intent(m.prefix() + "action." + action, null, app, m.service()).putExtra(X + "FILENAME", filename);
    }

    private Intent expand(M m, boolean save) {
        // Gives the manager a new playlist from the expander before each expansion, so every run
        // expands from the same state.
        m.set().accept(new Playlist.PlaylistExpander("folder", "name").build());
        // The launcher screen's resource arrays supply the tracks; SAVE_AFTER_EXPANDING decides
        // whether the result is also written to p.json.
        return intent(m, "EXPAND", "p.json").putExtra(X + "SAVE_AFTER_EXPANDING", save)
                .putExtra(X + "FILES_RES_ID", R.array.Audioplayer_1593993292_9440876062_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audioplayer_1593993292_9440876062_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593993292_9440876062_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1593993292_9440876062_track_types);
    }

    /** Starts the intents, runs the app until quiet, then checks the status and the last broadcast. */
    private void run(M m, PlaylistStatus status, String expected, Intent... intents) {
        Host.setUp();
        // Reset on every call, so a broadcast from an earlier run can never satisfy this one.
        broadcast = null;
        errors.clear();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the broadcast prefix, such as "PLAYLIST_LOADED".
                broadcast = intent.getAction().substring((m.prefix() + "broadcast.").length());
                if (broadcast.equals("ERROR")) errors.add(intent.getStringExtra(X + "STATUS"));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) filter.addAction(m.prefix() + "broadcast." + a);
        // An intent matches a filter only if the filter lists every category the intent has, so
        // broadcasts that carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // All intents are queued before the idle, so Host delivers them in order within one round.
        for (Intent i : intents) app.startService(i);
        Host.idle();
        // Removed before the next run registers a receiver for another manager's prefix.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The manager's name is the assertion message, so a failure shows which manager broke.
        assertEquals(m.name(), status, m.status().apply(app));
        assertEquals(m.name(), expected, broadcast);
    }

    @Test
    public void loadExpandAndSaveEndInTheirStatusAndBroadcast() throws Exception {
        for (M m : MANAGERS) {
            // A LOAD without a filename fails with ERROR_LOADING and an ERROR broadcast.
            run(m, PlaylistStatus.ERROR_LOADING, "ERROR", intent(m, "LOAD", null));
            // A file that does not exist yet gives NOT_FOUND and PLAYLIST_NOT_LOADED.
            run(m, PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED", intent(m, "LOAD", "p.json"));
            Intent e = expand(m, false);
            AudioService audio = Host.service(AudioService.class);
            // The audio service is given the playlist from before the expansion, so the size check
            // after it shows that the service got the new list.
            audio.setPlaylist(m.get().get());
            run(m, PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED", e);
            // The audio service, which held the list before expanding, now plays the expanded one.
            assertEquals(m.name(), 6, audio.getPlaylist().size());
            run(m, PlaylistStatus.SAVED, "PLAYLIST_SAVED", intent(m, "SAVE", "p.json"));
            // Cleared so the next LOAD can only succeed by reading the file.
            m.set().accept(null);
            run(m, PlaylistStatus.FRESH, "PLAYLIST_LOADED", intent(m, "LOAD", "p.json"));
            // Index 4 holds the first episode from the feed.
            assertEquals("Episode 1", m.get().get().getItem(4).title);
            // Sleeps so the saved file is already older than the 1 ms MAX_AGE below, which makes
            // the LOAD end STALE.
            Thread.sleep(5);
            run(m, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED", intent(m, "LOAD", "p.json").putExtra(X + "MAX_AGE_MILLISECS", 1L));
            assertTrue(app.deleteFile("p.json"));
            // Expanding with saving on ends SAVED and broadcasts PLAYLIST_SAVED, not
            // PLAYLIST_EXPANDED.
            run(m, PlaylistStatus.SAVED, "PLAYLIST_SAVED", expand(m, true));
            assertTrue(app.deleteFile("p.json"));
        }
    }

    @Test
    public void cancelReportsTheQueuedWorkAsCancelled() {
        for (M m : MANAGERS) {
            // The LOAD waits behind the expansion's feed fetch when the CANCEL lands.
            run(m, PlaylistStatus.CANCELLED_LOADING, "ERROR", expand(m, false), intent(m, "LOAD", "p.json"), intent(m, "CANCEL", null));
            // An EXPAND queued behind a LOAD when the CANCEL lands ends cancelled, with one error for it.
            run(m, PlaylistStatus.CANCELLED_EXPANDING, "ERROR", intent(m, "LOAD", "p.json"), expand(m, false), intent(m, "CANCEL", null));
            // Only ERROR statuses ending in "_EXPANDING" are counted, and the cancelled EXPAND
            // must give exactly one.
            assertEquals(m.name(), 1, errors.stream().filter(s -> s.endsWith("_EXPANDING")).count());
        }
    }

    /** A saved file that is not a playlist is a load error, which leaves the screen free to load and expand anew. */
    @Test
    public void aFileThatIsNotAPlaylistIsALoadError() throws Exception {
        String name = "Audioplayer_1593993292_9440876062_playlist.json";
        // Writes text that is not a playlist under the file name the launcher screen loads.
        Files.writeString(app.getFileStreamPath(name).toPath(), "not a playlist");
        for (M m : MANAGERS) {
            // Unlike a LOAD without a filename, this error broadcasts PLAYLIST_NOT_LOADED while
            // the status is ERROR_LOADING.
            run(m, PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED", intent(m, "LOAD", name));
        }
        Audioplayer_1593993292_9440876062 screen = Host.launch().get();
        // The launch gets past the bad file and expands anew, which gives six rows.
        assertEquals(6, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
