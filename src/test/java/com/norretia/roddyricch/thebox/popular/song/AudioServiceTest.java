/*
 * Robolectric tests that drive the player screen and AudioService together. They launch the
 * screen, tap rows and controls, and check both the service state and the views it updates. Later
 * tests build AudioService directly and feed it playlists, PLAY intents and the static
 * onPlaylistLoaded and onPlaylistExpanded callbacks. Time moves only by idling the main looper, so
 * track ends, blinking and scheduled errors happen on demand.
 */
package com.norretia.roddyricch.thebox.popular.song;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the actions and extras the service reads, so intents built here use the keys it
     * expects.
     */
    private static final String P = "com.norretia.roddyricch.thebox.popular.song.";
    /**
     * The id the saved playlist carries once loaded, as the play-later test asserts. The later
     * tests reuse it so their playlists count as copies of the held one.
     */
    private static final String ID = "Audioplayer_1593993292_9440876062/playlist_2";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audioplayer_1593993292_9440876062> c;
    private AudioService service;

    @After
    public void close() {
        // Only a screen still alive is torn down, so tests that destroy it themselves are not
        // taken through destroy twice.
        if (c != null && !c.get().isDestroyed()) c.pause().stop().destroy();
    }

    private Audioplayer_1593993292_9440876062 launch() {
        c = Host.launch();
        RecyclerView list = c.get().findViewById(R.id.recycler);
        // Waits up to 10000 ms until the adapter is set and holds at least five rows.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4, 10000);
        Host.idle();
        // RecyclerView makes view holders only after a measure and layout pass. Without this pass,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        service = Host.service(AudioService.class);
        return c.get();
    }

    private void tapRow(int index) {
        RecyclerView list = c.get().findViewById(R.id.recycler);
        list.scrollToPosition(index);
        // Scrolling only records the target position, and this second layout pass binds the row so
        // its view holder exists for the click.
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        Host.idle();
    }

    private void click(int id) {
        c.get().findViewById(id).performClick();
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return c.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Plays the current track to its end. */
    private void finishTrack() {
        // Moves the main looper clock one second past the track length so completion fires, then
        // lets the reactions run.
        ShadowLooper.idleMainLooper(Host.DURATION + 1000, TimeUnit.MILLISECONDS);
        Host.idle();
    }

    @Test
    public void playPauseSeekStopAndShare() {
        launch();
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals(service.getPlaylist().getItem(0).title, text(R.id.track_title));
        // Seconds are truncated, so any duration from 30000 to 30999 ms shows as 0:30.
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // While paused, the current-time label toggles its visibility. Comparing its state before
        // and after 500 ms shows a toggle happened, whatever state it started in.
        boolean visible = shown(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotEquals("the current time blinks", visible, shown(R.id.time_current));

        SeekBar bar = c.get().findViewById(R.id.seekbar);
        // Calling the listener with fromUser true imitates a drag to 12000 ms without moving the
        // thumb.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        Host.idle();
        assertEquals(12000, service.getPosition());
        assertEquals("0:12", text(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Compared in whole seconds because playback may already have moved a few milliseconds
        // past 12000.
        assertEquals("resumes where it was", 12, service.getPosition() / 1000);

        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the listening_to string filled with the service's now-playing text.
        assertEquals(app.getString(R.string.listening_to, service.getNowPlayingText()), share.getStringExtra(Intent.EXTRA_TEXT));

        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.idle();
        assertTrue(service.isStopped());
        // Stopping clears the title, resets the time to 0:00 and leaves play visible.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextPreviousAndTheModesAtATracksEnd() {
        launch();
        tapRow(0);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(1).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat); // one track
        finishTrack();
        // With repeat one, the end of track 0 replays track 0 instead of advancing.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        int last = service.getPlaylist().size() - 1;
        click(R.id.indicator_repeat); // all tracks
        tapRow(last);
        finishTrack();
        // Repeat all wraps from the last row back to index 0.
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat); // off
        tapRow(last);
        finishTrack();
        // With repeat off, finishing the last row stops the service.
        assertTrue(service.isStopped());

        // Shuffle on track 0: the service plays the playlist's shuffled order once through, then stops.
        tapRow(0);
        click(R.id.indicator_shuffle);
        Playlist p = service.getPlaylist();
        List<Integer> order = new ArrayList<>();
        // Stepping manually size() times records the shuffled order from the current track. The
        // assertion below relies on those steps leading back to the starting track.
        for (int i = 0; i < p.size(); i++, p.next(Playlist.Advance.MANUAL)) order.add(p.getCurrentIndex());
        List<Integer> played = new ArrayList<>();
        // The size guard stops the loop if playback never ends. The one extra entry it allows
        // makes the lists differ, so the test fails.
        while (service.isPlaying() && played.size() <= p.size()) {
            played.add(p.getCurrentIndex());
            finishTrack();
        }
        assertEquals(order, played);

        click(R.id.indicator_repeat); // one track, then a restart keeps both modes
        c.pause().stop().destroy();
        launch();
        // The restart holds a new Playlist object, so the two modes must have come from saved
        // state.
        assertNotSame(p, service.getPlaylist());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void aPlayerErrorShowsItsMessage() {
        launch();
        String song = service.getPlaylist().getItem(2).uri;
        ShadowMediaPlayer.MediaInfo bad = new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0);
        bad.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Only row 2's source gets the failing media, an IO error one second in. Every other
        // source plays normally for Host.DURATION.
        ShadowMediaPlayer.setMediaInfoProvider(s -> s.equals(DataSource.toDataSource(song)) ? bad : new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0));
        tapRow(2);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Host.idle();
        assertTrue(service.isStopped());
        // The error text takes the title slot and names the failing track.
        assertEquals(app.getString(R.string.error_playing_audio, service.getPlaylist().getItem(2).title), text(R.id.track_title));
    }

    /** Play later with no screen open: a fresh service loads the saved playlist, then plays the track. */
    @Test
    public void playOfAPlaylistNotHeldLoadsItFirst() {
        launch();
        c.pause().stop().destroy();
        Host.idle();
        // Built directly, so it holds no playlist and must load one before it can play.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", ID)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audioplayer_1593993292_9440876062_PlaylistManager.createLoadIntent(app, "Audioplayer_1593993292_9440876062_playlist.json"), 0));
        fresh.onStartCommand(play, 0, 1);
        Host.waitFor(fresh::isPlaying, 10000);
        assertTrue(fresh.isPlaying());
        assertEquals(ID, fresh.getPlaylist().id);
        // Index 2 of the saved playlist is the remote song on the local server.
        assertEquals("http://127.0.0.1:18765/audio/song.wav", fresh.getCurrentItem().uri);
    }

    /** A loaded or expanded copy of the held playlist replaces it, on the same track; another playlist does not. */
    @Test
    public void aLoadedCopyKeepsTheCurrentTrack() {
        Host.setUp();
        AudioService s = Robolectric.buildService(AudioService.class).create().get();
        s.setPlaylist(list(ID, "track1.wav", "track2.wav"));
        // Starts row 1, track2.wav.
        s.onStartCommand(new Intent(s.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(s.isPlaying());

        Playlist copy = list(ID, "track2.wav", "track1.wav");
        // The copy reverses the files, so keeping the track means finding track2.wav at index 0.
        // The playlist with another id must change nothing.
        AudioService.onPlaylistLoaded(copy);
        AudioService.onPlaylistLoaded(list("other", "track2.wav"));
        ShadowLooper.idleMainLooper();
        assertSame(copy, s.getPlaylist());
        assertEquals(0, copy.getCurrentIndex());
        assertEquals("track2.wav", s.getCurrentItem().uri);
        Playlist expanded = list(ID, "track1.wav", "track2.wav", "track3.wav");
        AudioService.onPlaylistExpanded(expanded);
        ShadowLooper.idleMainLooper();
        assertSame(expanded, s.getPlaylist());
        // In the expanded list track2.wav is back at index 1.
        assertEquals(1, expanded.getCurrentIndex());
    }

    /** Two rows on one file are two tracks: a PLAY of the other row starts it anew, and a loaded copy keeps the row. */
    @Test
    public void twoRowsOnOneFileAreTwoTracks() {
        Host.setUp();
        AudioService s = Robolectric.buildService(AudioService.class).create().get();
        // Rows 0 and 1 share track1.wav but have titles A and B, so a track is told apart by its
        // row, not its file.
        String[] files = {"track1.wav", "track1.wav", "track2.wav"}, titles = {"A", "B", "C"}, types = {"asset", "asset", "asset"};
        s.setPlaylist(new Playlist.PlaylistExpander(ID, ID).expand(files, titles, titles, types).toPlaylist());
        s.onStartCommand(new Intent(s.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        ShadowLooper.idleMainLooper();
        s.seekTo(5000);
        s.onStartCommand(new Intent(s.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("B", s.getNowPlayingText());
        // Position 0 shows that B started from the beginning instead of taking over row A's 5000
        // ms.
        assertEquals(0, s.getPosition());

        Playlist copy = new Playlist.PlaylistExpander(ID, ID).expand(files, titles, titles, types).toPlaylist();
        AudioService.onPlaylistLoaded(copy);
        ShadowLooper.idleMainLooper();
        // The copy holds the same file twice, and index 1 shows the row was matched rather than
        // the first row with that file.
        assertEquals(1, copy.getCurrentIndex());
        ShadowLooper.idleMainLooper(Host.DURATION + 1000, TimeUnit.MILLISECONDS);
        // Finishing B moves on to C, the row after the kept index.
        assertEquals("C", s.getNowPlayingText());
    }

    private static Playlist list(String id, String... files) {
        // Builds a playlist of asset tracks, passing each file name for the other text columns
        // too.
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, id).expand(files, files, files, types).toPlaylist();
    }
}
