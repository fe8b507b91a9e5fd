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

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The three playlist managers, each started by intent through Host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String X = "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.";
    private static final String P = "com.norretia.roddyricch.thebox.popular.song.Audioplayer_";

    private static final class Manager {
        final String prefix;
        final Class<?> service;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Supplier<Playlist> get;
        final Consumer<Playlist> set;

        Manager(String name, Class<?> service, Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> get, Consumer<Playlist> set) {
            this.prefix = P + name + ".PlaylistManager.";
            this.service = service;
            this.status = status;
            this.get = get;
            this.set = set;
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager("1593993292_9440876062", Audioplayer_1593993292_9440876062_PlaylistManager.class,
                Audioplayer_1593993292_9440876062_PlaylistManager::readStatus,
                Audioplayer_1593993292_9440876062_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1593993292_9440876062_PlaylistManager::setCurrentPlaylist),
        new Manager("1588306299_618940023e", AudioplayerPlaylistManager.class, AudioplayerPlaylistManager::readStatus,
                AudioplayerPlaylistManager::getLastPlaylist, AudioplayerPlaylistManager::setLastPlaylist),
        new Manager("1585119883_c71c017ae8", Audioplayer_1585119883_c71c017ae8_PlaylistManager.class,
                Audioplayer_1585119883_c71c017ae8_PlaylistManager::getStatus,
                Audioplayer_1585119883_c71c017ae8_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1585119883_c71c017ae8_PlaylistManager::setCurrentPlaylist),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private String broadcast;

    private Intent intent(Manager m, String action) {
        return new Intent(m.prefix + "action." + action, null, app, m.service);
    }

    private Intent expand(Manager m, boolean save) {
        m.set.accept(new Playlist.PlaylistExpander("folder", "name").build());
        return intent(m, "EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audioplayer_1593993292_9440876062_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audioplayer_1593993292_9440876062_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593993292_9440876062_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1593993292_9440876062_track_types)
                .putExtra(X + "FILENAME", "expanded.json").putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    /** Starts the intents, runs the app until quiet and checks the status and the last broadcast. */
    private void run(Manager m, PlaylistStatus status, String expected, Intent... intents) {
        Host.setUp();
        broadcast = null;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast = intent.getAction().substring((m.prefix + "broadcast.").length());
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        for (Intent i : intents) app.startService(i);
        Host.idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertEquals(m.service.getSimpleName(), status, m.status.apply(app));
        assertEquals(m.service.getSimpleName(), expected, broadcast);
    }

    @Test
    public void expandPutsTheFeedEpisodesInAndSavesWhenAsked() {
        for (Manager m : MANAGERS) {
            run(m, PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED", expand(m, false));
            assertEquals("Episode 1", m.get.get().getItem(4).title);
            assertEquals(6, m.get.get().size());
            assertTrue(!app.getFileStreamPath("expanded.json").exists());
            run(m, PlaylistStatus.SAVED, "PLAYLIST_SAVED", expand(m, true));
            assertTrue(app.getFileStreamPath("expanded.json").delete());
        }
    }

    @Test
    public void loadReportsFreshStaleNotFoundAndNoFilename() throws Exception {
        for (Manager m : MANAGERS) {
            run(m, PlaylistStatus.ERROR_LOADING, "ERROR", intent(m, "LOAD"));
            run(m, PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED", intent(m, "LOAD").putExtra(X + "FILENAME", "p.json"));
            Playlist saved = new Playlist.PlaylistExpander("saved", "name").build();
            m.set.accept(saved);
            run(m, PlaylistStatus.SAVED, "PLAYLIST_SAVED", intent(m, "SAVE").putExtra(X + "FILENAME", "p.json"));
            m.set.accept(null);
            run(m, PlaylistStatus.FRESH, "PLAYLIST_LOADED", intent(m, "LOAD").putExtra(X + "FILENAME", "p.json"));
            assertTrue(m.get.get().isSameAs(saved));
            Thread.sleep(5);
            run(m, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED",
                    intent(m, "LOAD").putExtra(X + "FILENAME", "p.json").putExtra(X + "MAX_AGE_MILLISECS", 1L));
            app.deleteFile("p.json");
        }
    }

    @Test
    public void cancelReportsTheQueuedWorkAsCancelled() {
        for (Manager m : MANAGERS) {
            // The LOAD waits behind the expansion's feed fetch when the CANCEL lands.
            run(m, PlaylistStatus.CANCELLED_LOADING, "ERROR", expand(m, false),
                    intent(m, "LOAD").putExtra(X + "FILENAME", "p.json"), intent(m, "CANCEL"));
        }
    }
}
