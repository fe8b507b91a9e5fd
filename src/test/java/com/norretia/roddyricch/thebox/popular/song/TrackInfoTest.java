/*
 * Robolectric tests of the Track info dialog, opened from a row's context menu. Tags of asset and
 * remote files come from ShadowMediaMetadataRetriever as TrackTags.give sets them, and the live
 * stream's figures come from the loopback server's Shoutcast-style /7.html. Each test calls launch
 * first; it registers the tags and waits until the list reaches the stream row. chooseTrackInfo
 * builds the menu by hand and picks its first item, then info idles and makes sure no progress
 * dialog is still open before it answers the latest dialog. The last test checks
 * MediaRequest.parse without a screen.
 */
package com.norretia.roddyricch.thebox.popular.song;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Adapter positions in SAMPLE's order: 0 is First Track (an asset), 2 Remote Song, 3 Live
     * Radio.
     */
    private static final int ASSET = 0, REMOTE = 2, STREAM = 3;
    private ActivityController<Audioplayer_1593993292_9440876062> screen;

    private void launch() throws Exception {
        // Given before the launch, so the tags are already in place whenever the screen reads
        // them.
        TrackTags.give(RuntimeEnvironment.getApplication());
        screen = Host.launch();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // More than STREAM items means row 3 exists.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > STREAM, 10000));
    }

    /** Chooses Track info from the row's context menu. */
    private void chooseTrackInfo(int row) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Without a measure and layout the list holds no view holders, and
        // findViewHolderForAdapterPosition would give null.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        // Filled by the row's own createContextMenu, as the framework would fill it on a long
        // press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(screen.get().getString(R.string.audio_context_menu_track_info), item.getTitle());
        // Called directly, as the framework would call it when the item is tapped.
        screen.get().onContextItemSelected(item);
    }

    /** Track info from the row's context menu; answers the dialog's text views, once the progress has closed. */
    private Dialog info(int row) {
        chooseTrackInfo(row);
        Host.idle();
        // Every shown dialog is checked, not only the latest, so a progress dialog left open
        // behind the info dialog still fails the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // A hidden view gives null, so tests can check that a field is left out with assertNull; a
        // visible but empty view gives "".
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void assetAndRemoteFileShowTheirTags() throws Exception {
        launch();
        Dialog d = info(ASSET);
        assertEquals("Morning Tone", text(d, R.id.title_text));
        assertEquals("Sample Band", text(d, R.id.artist_text));
        assertEquals("First Light", text(d, R.id.album_text));
        assertEquals("2019", text(d, R.id.year_text));
        assertEquals("An asset track", text(d, R.id.description_text));
        assertNull(text(d, R.id.shoutcast_text));
        d.dismiss();
        d = info(REMOTE);
        assertEquals("Remote Tone", text(d, R.id.title_text));
        assertEquals("2021", text(d, R.id.year_text));
    }

    @Test
    public void liveStreamShowsSongAndListenersWhichFollowAnotherListener() throws Exception {
        launch();
        Dialog d = info(STREAM);
        // The row's title, a blank line, then the song the server reports.
        assertEquals("Live Radio\n\nSilent Placeholder - Loopback Radio", text(d, R.id.title_text));
        String figures = text(d, R.id.shoutcast_text);
        // Listener counts depend on other open streams, so only digits are matched; 32 and 128 are
        // MediaServer's MAX_LISTENERS and BITRATE. Passing figures as the message shows the actual
        // text when the match fails.
        assertTrue(figures, figures.matches("Server is online\nListeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\nMax listeners: 32\nBitrate: 128 kbps"));
        d.dismiss();
        // The server counts a listener before it sends headers, so one byte read makes sure this
        // listener is counted; try-with-resources keeps the connection open through the second
        // dialog.
        try (InputStream listener = new URL("http://127.0.0.1:18765/stream").openStream()) {
            listener.read();
            // The count must be one higher, so the dialog asks the server again instead of reusing
            // the first figures.
            assertEquals(listeners(figures) + 1, listeners(text(info(STREAM), R.id.shoutcast_text)));
        }
    }

    private static int listeners(String figures) {
        // Case-sensitive, so "Peak listeners:" with a lowercase l never matches; find takes the
        // current count.
        Matcher m = Pattern.compile("Listeners: (\\d+)").matcher(figures);
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void serverDownGivesTheTitleAloneAndIsNotAskedAgain() throws Exception {
        launch();
        // Stopped before the dialog asks, so the /7.html request fails and only the row's title
        // shows.
        Host.stopMedia();
        try {
            Dialog d = info(STREAM);
            assertEquals("Live Radio", text(d, R.id.title_text));
            assertNull(text(d, R.id.shoutcast_text));
            d.dismiss();
        } finally {
            // In finally, so the server is back for the rest of this test even when an assertion
            // above fails.
            Host.media();
        }
        // The server is back, yet the stream that failed is not asked again.
        new URL("http://127.0.0.1:18765/7.html").openStream().close();
        assertNull(text(info(STREAM), R.id.shoutcast_text));
    }

    @Test
    public void unreadableFileGivesTitleAndDescription() throws Exception {
        launch();
        // The retriever throws for REMOTE's data source, so only what the playlist itself holds is
        // left: the row's title and its description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TrackTags.REMOTE), new IllegalArgumentException());
        Dialog d = info(REMOTE);
        assertEquals("Remote Song", text(d, R.id.title_text));
        assertNull(text(d, R.id.artist_text));
        assertEquals("A remote audio file", text(d, R.id.description_text));
    }

    @Test
    @Config(qualifiers = "w320dp-h160dp")
    public void dialogAndScrollSurviveRecreation() throws Exception {
        launch();
        Dialog d = info(ASSET);
        View scroll = d.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 30);
        assertEquals(30, scroll.getScrollY());
        // The dialog found after recreation must be showing again with the same tags and scroll
        // offset; ShadowActivity's own dialog handling would lose it here, as ShadowManagedDialogs
        // explains.
        screen.recreate();
        Host.idle();
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Sample Band", text(d, R.id.artist_text));
        assertEquals(30, d.findViewById(R.id.scrollview).getScrollY());
    }

    /** The spinner of an asset track, recreated while the playlist is loaded anew, ends in the track's dialog. */
    @Test
    public void progressSurvivesRecreationWhileThePlaylistLoads() throws Exception {
        launch();
        chooseTrackInfo(ASSET);
        // Recreated with no idle after the choice, so the progress dialog is still up and the tags
        // are not read yet when the activity goes.
        screen.recreate();
        Host.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("An asset track", text(d, R.id.description_text));
    }

    @Test
    public void sevenHtmlIsReadFieldByField() {
        // Fields come in Shoutcast's order, and everything after the sixth comma is the title, so
        // its own commas are kept.
        TrackResult r = MediaRequest.parse("<html><body>3,1,5,32,2,128,Song, with commas</body></html>");
        assertEquals(3, r.currentListeners);
        assertEquals(1, r.status);
        assertEquals(5, r.peakListeners);
        assertEquals(32, r.maxListeners);
        assertEquals(2, r.uniqueListeners);
        assertEquals(128, r.bitrate);
        assertEquals("Song, with commas", r.getSongTitle());
        // Without the html wrapper the fields still parse, and an empty title gives "" rather than
        // null.
        assertEquals("", MediaRequest.parse("0,0,0,32,0,128,").getSongTitle());
        // Text that is not these fields, or a non-number in a numeric field such as the "x" for
        // max listeners, gives the very TrackResult.empty() instance, hence assertSame.
        assertSame(TrackResult.empty(), MediaRequest.parse("<html><body>Not audio</body></html>"));
        assertSame(TrackResult.empty(), MediaRequest.parse("1,1,1,x,1,128,Song"));
    }
}
