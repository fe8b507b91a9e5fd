package com.norretia.roddyricch.thebox.popular.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist tracks(int n) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("folder", "name");
        e.files = new String[n];
        e.titles = new String[n];
        e.descriptions = new String[n];
        e.trackTypes = new String[n];
        for (int i = 0; i < n; i++) {
            e.files[i] = i + ".wav";
            e.trackTypes[i] = "asset";
        }
        return e.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = tracks(3);
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.Advance.AUTOMATIC));
        assertTrue(p.next(Playlist.Advance.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.Advance.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachOnce() {
        Playlist p = tracks(6);
        Playlist sequential = tracks(6);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        p.shuffle();
        assertEquals(3, p.getCurrentIndex());
        assertFalse(p.hasSameOrder(sequential));
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        while (p.next(Playlist.Advance.AUTOMATIC)) played.add(p.getCurrentIndex());
        assertEquals(6, played.size());
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(p.hasSameOrder(sequential));
    }

    @Test
    public void storeRoundTripKeepsTheFieldsAndTheSaveTime() throws Exception {
        Playlist p = tracks(2);
        p.author = "author";
        p.currentIndex = 1;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(p).save(context, "p.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "p.json");
        Playlist read = store.readPlaylist(context);
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        assertTrue(read.isSameAs(p));
        assertArrayEquals(p.files, read.files);
        assertEquals("author", read.author);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("folder/1.wav", read.getItem(1).path);
    }

    @Test
    public void storeReportsAMissingOrBrokenFile() throws Exception {
        try {
            new Playlist.PlaylistStore().load(context, "none.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{".getBytes());
        }
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "bad.json");
        assertTrue(store.hasError());
        assertNull(store.readPlaylist(context));
    }

    @Test
    public void expandPutsTheFeedEpisodesInPlaceAndKeepsTheRestWhenAFeedFails() {
        Host.media();
        String[] files = {"a.wav", "http://127.0.0.1:18765/feed.xml", "http://127.0.0.1:18765/missing.xml"};
        String[] types = {"asset", "podcast", "podcast"};
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("folder", "name");
        e.genre = "Kept";
        Playlist p = e.expand(files, new String[] {"A", "Feed", "Gone"}, new String[3], types).toPlaylist();
        assertArrayEquals(new String[] {"a.wav", "http://127.0.0.1:18765/audio/episode1.wav",
                "http://127.0.0.1:18765/audio/episode2.wav"}, p.files);
        assertEquals("Episode 2", p.getItem(2).title);
        assertTrue(p.getItem(2).isCacheable());
        assertEquals("Stand-in Author", p.author);
        assertEquals("Two silent sample episodes served on loopback.", p.summary);
        assertEquals("http://127.0.0.1:18765/artwork.png", p.artwork);
        assertEquals("Kept", p.genre);
    }
}
