/*
 * Tests the Playlist model on its own. It covers advancing under each repeat mode, shuffling, a
 * save and load through PlaylistStore, and expanding podcast entries from the local media server's
 * feed. assets(n) builds n asset entries named 0.wav to (n-1).wav, passing the same array as
 * files, titles and descriptions.
 */
package com.norretia.roddyricch.thebox.popular.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist assets(int n) {
        String[] files = new String[n], types = new String[n];
        // Each file name doubles as the entry's title and description.
        for (int i = 0; i < n; i++) files[i] = i + ".wav";
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander("folder", "name").expand(files, files, files, types).toPlaylist();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = assets(3);
        p.setCurrentIndex(2);
        // At the last index with no repeat, an automatic advance stops and returns false, while a
        // manual one wraps to 0.
        assertFalse(p.next(Playlist.Advance.AUTOMATIC));
        assertTrue(p.next(Playlist.Advance.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on the current track, while a manual advance still
        // moves on to the next.
        assertTrue(p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.Advance.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps an automatic advance from 2 to 0, and previous() from 0 wraps back to
        // 2.
        assertTrue(p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachOnce() {
        Playlist p = assets(6);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        p.shuffle();
        // Shuffling keeps the current index at 3.
        assertEquals(3, p.getCurrentIndex());
        assertFalse(p.hasSameOrder(assets(6)));
        // Track 3 counts as played already; the loop adds each index until next returns false, and
        // six distinct indexes mean each track played exactly once.
        Set<Integer> played = new HashSet<>(Arrays.asList(3));
        while (p.next(Playlist.Advance.AUTOMATIC)) played.add(p.getCurrentIndex());
        assertEquals(6, played.size());
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Switching back to SEQUENTIAL restores the original order.
        assertTrue(p.hasSameOrder(assets(6)));
    }

    @Test
    public void storeRoundTripKeepsTheFieldsAndTheSaveTime() throws Exception {
        Playlist p = assets(2);
        p.author = "author";
        p.currentIndex = 1;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Taken before the save, so the stored timestamp must fall between it and the time of the
        // check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(p).save(context, "p.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "p.json");
        Playlist read = store.readPlaylist(context);
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        assertTrue(read.isSameAs(p));
        assertEquals("author", read.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        // An item's path joins the expander's folder and the file name.
        assertEquals("folder/1.wav", read.getCurrentItem().path);
    }

    @Test
    public void expandPutsTheFeedEpisodesInPlaceAndKeepsTheRestWhenAFeedFails() {
        // Starts the media server, which serves feed.xml; missing.xml has nothing to serve.
        Host.media();
        String[] files = {"a.wav", "http://127.0.0.1:18765/feed.xml", "http://127.0.0.1:18765/missing.xml"};
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("folder", "name");
        e.genre = "Kept";
        Playlist p = e.expand(files, files, files, new String[] {"asset", "podcast", "podcast"}).toPlaylist();
        // The podcast entry is replaced in place by its two episodes, and the failed feed adds
        // nothing, which leaves three files.
        assertArrayEquals(new String[] {"a.wav", "http://127.0.0.1:18765/audio/episode1.wav",
                "http://127.0.0.1:18765/audio/episode2.wav"}, p.files);
        // The http episode at index 2 is cacheable.
        assertTrue(p.getItem(2).isCacheable());
        // Author and summary come from the feed, while the genre set on the expander is kept.
        assertEquals("Stand-in Author", p.author);
        assertEquals("Two silent sample episodes served on loopback.", p.summary);
        assertEquals("Kept", p.genre);
    }
}
