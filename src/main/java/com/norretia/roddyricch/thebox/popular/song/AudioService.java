/*
 * Background playback service that owns one MediaPlayer at a time for the current Playlist.
 * Commands arrive as start intents (play, pause, stop, next, previous) or as direct calls through
 * the binder. Each track start releases the old player, creates a new one and prepares it
 * asynchronously; onPrepared, onCompletion and onError drive the state from there. Every state,
 * track and error change goes out as a local broadcast, and the state is also copied into the
 * playlist. Playlist managers hand over loaded or expanded playlists through static hooks that
 * move to the main thread and reach the live instance.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer, one track at a time, and reports its state to the
 * screen by local broadcasts. Bound by the screen for direct calls, started for each command.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from a track's start until onPrepared. Only Playing and Paused count as
     * prepared, so position, duration and seeking are refused in the other states.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.norretia.roddyricch.thebox.popular.song.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA = PREFIX + "extra.";

    /** The live instance, touched on the main thread only; the playlist managers' hooks reach it. */
    private static AudioService running;

    /** Milliseconds into the track where playback starts once prepared. */
    public int startOffset;

    /**
     * Set by a bound client or adopted through the managers' hooks; while it is null, next and
     * previous do nothing.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * Sent back with every state broadcast, and kept across commands that do not carry it.
     */
    private int playerType;
    private String pendingPlaylistId;
    /**
     * A PLAY that must load its playlist first parks the id and the track index here until
     * takePlaylist sees that id.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The static hooks reach the service through this field. A newer instance replaces an
        // older one, and onDestroy clears the field only if it still points at this instance.
        running = this;
    }

    @Override
    public void onDestroy() {
        stop();
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which the client calls its
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        // The extra is optional; without it the last known type stays.
        if (intent != null) playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while Preparing or Stopped is ignored, because no started player exists to
            // pause.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stopSelf ends the started service, but a bound client keeps it alive until it
            // unbinds.
            stopSelf();
        } else if (playlist != null && ACTION_NEXT.equals(action)) {
            // Advances with the MANUAL kind and leaves the rules to Playlist; playAt ignores the
            // new index if it holds no item.
            playlist.next(Playlist.Advance.MANUAL);
            playAt(playlist.getCurrentIndex());
        } else if (playlist != null && ACTION_PREVIOUS.equals(action)) {
            playlist.previous();
            playAt(playlist.getCurrentIndex());
        }
        // Not sticky: after the process is killed the service is not restarted with a null intent,
        // though the code above still handles one.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist this service does not hold loads it first (Play later, with no
     * screen open); the track is played once onPlaylistLoaded brings it. Playing the track it is
     * already on resumes it.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Example: the service holds playlist "a" and PLAY names "b". The load intent is sent and
        // the track waits for it; with no load intent the command is dropped.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlaylistId = id;
                pendingTrackIndex = index;
                try {
                    // The loaded list comes back later through onPlaylistLoaded. If the
                    // PendingIntent was cancelled, the wait is abandoned.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
        } else if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            // For the same track that is already prepared, a paused track resumes and a playing
            // one is left alone rather than restarted.
            if (isPrepared() && item != null && AudioItem.areSame(item, currentItem)) {
                if (state == State.Paused) {
                    player.start();
                    setState(State.Playing);
                }
            } else {
                // Otherwise, including while the same track is still Preparing, the track starts
                // over, from the beginning or from startOffset.
                playAt(index);
            }
        }
    }

    private void playAt(int index) {
        AudioItem item = (playlist != null ? playlist.getItem(index) : null);
        if (item == null) return;
        // The old player is released first, so any callback still coming from it fails the mp !=
        // player checks.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // The track and text broadcasts go out before Preparing, so the screen already has the new
        // title when the state changes.
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An asset uri is relative to the playlist's audio folder: with folder "audio" and
                // uri "a.mp3" this opens "audio/a.mp3". The descriptor is closed once it has been
                // given to the player.
                AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure takes the error path, which stops playback and broadcasts ERROR
            // with the track's name; the check in onError passes because player is this new one.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) return;
        // startOffset is never cleared here, so it applies to every track prepared after it is
        // set.
        if (startOffset > 0) mp.seekTo(startOffset);
        mp.start();
        setState(State.Playing);
    }

    /** What follows a track is the playlist's to decide by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // When next returns false there is nowhere to go, and playback ends as Stopped.
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            playAt(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Stops, then reports the error, so the screen's title shows the message last. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not also
        // called, and stale players are ignored the same way.
        if (mp != player) return true;
        String message = getString(R.string.error_playing_audio, getNowPlayingText());
        stop();
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        return true;
    }

    private void stop() {
        // The player is released, but the playlist and currentItem are kept, so a later PLAY of
        // that track starts it again from the beginning.
        release();
        setState(State.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        // Copied into the playlist, so whoever holds it can read the playback state without asking
        // the service.
        if (playlist != null) playlist.playerState = state;
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        // Receivers' filters must list Intent.CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** Called by the playlist managers on their worker threads. */
    public static void onPlaylistLoaded(final Playlist p) {
        if (p == null) return;
        // Posted to the main looper because the managers call from worker threads, while running,
        // the playlist and the player are used on the main thread. If no service is alive by then,
        // the playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null) running.takePlaylist(p);
            }
        });
    }

    /** Given the expanded list, which the service takes as it takes a loaded one. */
    public static void onPlaylistExpanded(Playlist p) {
        onPlaylistLoaded(p);
    }

    /** Takes a loaded or expanded new copy of the playlist it holds, staying on its current track. */
    private void takePlaylist(Playlist p) {
        // This is the playlist a PLAY was waiting for, so it is adopted and the parked track is
        // started.
        if (p.id != null && p.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = p;
            playAt(pendingTrackIndex);
        } else if (playlist != null && playlist != p && playlist.isSameAs(p)) {
            // The index is -1 when the track is not in the new list, and the copy's own current
            // index is then left as it is.
            int index = (currentItem != null ? p.indexOf(currentItem) : -1);
            if (p.isValidIndex(index)) p.setCurrentIndex(index);
            p.playerState = state;
            playlist = p;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track last started, or null; it stays after a stop. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    // The screen only ever clears it and nothing reads it: the repeat mode decides what follows a track.
    public void setContinuous(boolean continuous) {
    }

    public int getPosition() {
        // Returns -1 instead of a position whenever nothing is prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public String getNowPlayingText() {
        if (currentItem == null) return "";
        // Falls back to the uri when the title is null or empty, and gives "" before anything has
        // played.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public void seekTo(int position) {
        if (!isPrepared()) return;
        player.seekTo(position);
        // The broadcast carries the requested position, not the position the player actually lands
        // on.
        send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored when there is no playlist, and getRepeatMode then reports OFF.
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // These getters let other components build the start intents that onStartCommand expects
        // without reaching the private constants.
        return ACTION_PLAY;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
