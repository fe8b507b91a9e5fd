/*
 * Robolectric tests of the playlist screen. They launch it through Host, read the adapter's titles
 * as one comma-joined string through rows, and tap Refresh through refresh, which checks that a
 * spinner replaces the button and is gone once Host.idle returns. Every expected list starts with
 * the four titles of SAMPLE, followed by whatever episodes the feed served by the loopback media
 * server gives. One test edits stubs/media/files/feed.xml in place and restores it in finally, so
 * later tests see the unchanged feed even when an assertion inside fails.
 */
package com.norretia.roddyricch.thebox.popular.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // room for Refresh in the action bar
public class ScreenPlaylistTest {
    /**
     * Rows 0 to 3, in this order; feed episodes follow them, so Episode 1 sits at row 4 and
     * Episode 2 at row 5. These are also the only rows left when the feed cannot be fetched.
     */
    private static final String SAMPLE = "First Track,Second Track,Remote Song,Live Radio";

    /**
     * Walks the adapter in position order, so one assertEquals checks both the titles and their
     * order; an empty adapter gives "".
     */
    private static String rows(Audioplayer_1593993292_9440876062 screen) {
        AudioListAdapter list = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getItemCount(); i++) titles.append(i > 0 ? "," : "").append(list.getItem(i).title);
        return titles.toString();
    }

    /** Taps Refresh in the action bar: a spinner takes its place until the expansion is in. */
    private static void refresh(Audioplayer_1593993292_9440876062 screen) {
        Toolbar bar = screen.findViewById(R.id.action_bar);
        bar.findViewById(R.id.refresh).performClick();
        // Checked before Host.idle, so the click itself must put the ProgressBar in place; after
        // idling the action view must be null again, giving the Refresh button back.
        assertTrue(bar.getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        Host.idle();
        assertNull(bar.getMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void firstStartExpandsTheFeedAndTheNextReadsTheSavedFile() {
        ActivityController<Audioplayer_1593993292_9440876062> first = Host.launch();
        assertEquals(SAMPLE + ",Episode 1,Episode 2", rows(first.get()));
        // The first screen is destroyed and the server stopped before the second launch, so the
        // two episodes it shows can only come from what the first start saved.
        first.pause().stop().destroy();
        Host.stopMedia();
        assertEquals(SAMPLE + ",Episode 1,Episode 2", rows(Host.launch().get()));
    }

    @Test
    public void refreshShowsANewEpisodeAndWithTheServerDownKeepsTheOtherTracks() throws Exception {
        Audioplayer_1593993292_9440876062 screen = Host.launch().get();
        // A path relative to the working directory: the test must run from the project root, the
        // same folder MediaServer serves from.
        Path feed = Paths.get("stubs/media/files/feed.xml");
        String original = Files.readString(feed);
        try {
            // Episode 3 goes in just before </channel> and reuses episode2.wav's URL, so no new
            // audio file is needed; MediaServer reads the feed at each request, so the refresh
            // sees the edit.
            Files.writeString(feed, original.replace("</channel>", "<item><title>Episode 3</title>"
                    + "<enclosure url=\"http://127.0.0.1:18765/audio/episode2.wav\"/></item></channel>"));
            refresh(screen);
        } finally {
            // Restoring before the assertions keeps a failed comparison from leaving the edited
            // feed behind.
            Files.writeString(feed, original);
        }
        assertEquals(SAMPLE + ",Episode 1,Episode 2,Episode 3", rows(screen));
        Host.stopMedia();
        // With the server down, refresh drops every feed episode, not only Episode 3, and keeps
        // the SAMPLE rows.
        refresh(screen);
        assertEquals(SAMPLE, rows(screen));
    }

    @Test
    public void currentTrackBringsThePlayingRowIntoView() {
        Audioplayer_1593993292_9440876062 screen = Host.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        LinearLayoutManager shown = (LinearLayoutManager) list.getLayoutManager();
        // Rows must be laid out once before getChildAt(0) has a height to measure.
        Host.idle();
        LinearLayout.LayoutParams threeRows = (LinearLayout.LayoutParams) list.getLayoutParams();
        // With weight 0 the fixed height counts, so the list shows exactly rows 0 to 2, which the
        // check that the last visible position is 2 relies on.
        threeRows.weight = 0;
        threeRows.height = 3 * list.getChildAt(0).getHeight();
        list.scrollToPosition(5);
        Host.idle();
        // Row 5 is Episode 2; it has to be scrolled into view first, or
        // findViewHolderForAdapterPosition gives null.
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        // Scrolling back puts the playing row out of view, so the menu action has something to
        // scroll.
        list.scrollToPosition(0);
        Host.idle();
        assertEquals("Episode 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(2, shown.findLastVisibleItemPosition());
        ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.goto_current_track, 0);
        Host.idle();
        assertEquals(5, shown.findLastVisibleItemPosition());
        assertTrue(list.findViewHolderForAdapterPosition(5).itemView.isActivated());
        assertNull(ShadowToast.getLatestToast());
    }
}
