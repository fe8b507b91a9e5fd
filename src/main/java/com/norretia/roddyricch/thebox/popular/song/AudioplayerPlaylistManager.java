/*
 * Background intent service that loads, expands and saves a playlist, handling one request at a
 * time and reporting each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action: a load reads a stored playlist and judges its age, an expand merges resource
 * string arrays into the last playlist, and a save writes that last playlist to a file. Progress
 * is kept as a PlaylistStatus in a field and mirrored into shared preferences, so other components
 * can poll it through the static status helpers. The static lastPlaylist links the steps: a load
 * or expand stores its result there, and later expand and save requests read it. Cancel requests
 * are caught in onStartCommand, on arrival, so they can stop work already running.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
  private static final String ACTION_LOAD = "com.norretia.roddyricch.thebox.popular.song.Audioplayer_1588306299_618940023e.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.norretia.roddyricch.thebox.popular.song.Audioplayer_1588306299_618940023e.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.norretia.roddyricch.thebox.popular.song.Audioplayer_1588306299_618940023e.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.norretia.roddyricch.thebox.popular.song.Audioplayer_1588306299_618940023e.PlaylistManager.action.CANCEL";
  private static final String EXTRA_FILENAME = "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.norretia.roddyricch.thebox.popular.song.Audioplayer_1588306299_618940023e.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norretia.roddyricch.thebox.popular.song.Audioplayer_1588306299_618940023e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.norretia.roddyricch.thebox.popular.song.Audioplayer_1588306299_618940023e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.norretia.roddyricch.thebox.popular.song.Audioplayer_1588306299_618940023e.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR="com.norretia.roddyricch.thebox.popular.song.Audioplayer_1588306299_618940023e.PlaylistManager.broadcast.ERROR";
  private static final String NAME="com.norretia.roddyricch.thebox.popular.song.Audioplayer_1588306299_618940023e.PlaylistManager"; // shared preferences name
  public static String getPreferencesName() { return NAME; }
  private static final String STATUS_KEY = "STATUS";
  private static final long MILLISEC_PER_DAY = 86400000; // 1 day
  private static final String TAG = "Audioplayer_1588306299_618940023e_PlaylistManager";
  /**
   * Reads the status last written by setStatus, and returns UNKNOWN when the preferences hold no
   * status key; the stored string is the enum constant's name, so valueOf maps it straight back.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains(STATUS_KEY)) {
        String state = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(state);
      }
    }
    return status;
  }
  /**
   * Written on the worker thread and read in onDestroy on the main thread; it mirrors the value
   * saved to preferences.
   */
  private volatile PlaylistStatus status;
  /**
   * Shared by all instances: a successful load or expand sets it, and expand and save read it, so
   * those two fail with an error status until it has been set.
   */
  private static Playlist lastPlaylist=null;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Store for the current load or save; onStartCommand and onDestroy mark it cancelled from the
   * main thread while the worker thread may still be using it.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel request and never reset, so every later load or expand handled by this
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  static Playlist getLastPlaylist() { return lastPlaylist; }
  /**
   * The name passed to super names the worker thread. The status starts as UNKNOWN only in memory;
   * the preferences keep what an earlier instance wrote until the first setStatus.
   */
  public AudioplayerPlaylistManager() {
    super(TAG); status = PlaylistStatus.UNKNOWN;
  }
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  @Override
  public void onDestroy() {
    // While saving, the store is not marked cancelled, so a save in progress is left to finish; a
    // pending or running load is cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  /**
   * Runs on the worker thread, one queued intent at a time, so a load, expand and save never
   * overlap within this service.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    final String action;
    if (intent != null) {
      action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day. createLoadIntent passes 0, which means no age limit.
        final long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISEC_PER_DAY);
        // A missing or empty filename fails before any store is created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, /* playlist id */ null);
          return;
        }
        Playlist pl = loadPlaylist(filename, maxPlaylistAgeMilliSecs);
        // Any cancellation (the service flag, the store, or an expander left from an earlier
        // expand) overrides the load result and is reported as CANCELLED_LOADING.
        if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
          if (pl != null) {
            if (pl != null) {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast, so the playlist is already in place when a receiver acts
              // on the playlist id.
              AudioplayerPlaylistManager.setLastPlaylist(pl);
              i.putExtra(EXTRA_FILENAME, filename);
              i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
              broadcaster.sendBroadcast(i);
      } return;
          }
      // pl is null here: the status is NOT_FOUND, STALE or ERROR_LOADING.
      Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // Receivers learn from the status name why no playlist came back.
          i.putExtra(EXTRA_STATUS, status.name());
          i.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(i);          
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, /* playlist id */ null);
          return;
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the last playlist, not from a file; the filename is used only for
        // the optional save afterwards.
        Playlist pl = AudioplayerPlaylistManager.lastPlaylist;
        String id = null;
        if (pl != null) {
          id = pl.id;
        }
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean saveAfterExpanding;
        // An empty filename turns the save off; a null filename still reads the flag, and
        // savePlaylist then rejects it with ERROR_SAVING.
        if ("".equals(filename)) {
          saveAfterExpanding = false;
        } else {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        Playlist expandedPlaylist = null;
        if (pl == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(/* filename */ null, id);
          return;
        }
        // A cancel that arrived before this point stops the expand before any resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(/* filename */ null, pl.id);
          return;
        } else {
          Resources res = getResources();
          if (res != null) {
            // Kept in the field so a cancel from onStartCommand or onDestroy can reach it mid-run.
            // It is seeded with the playlist's own lists and given the four resource arrays, and
            // toPlaylist builds the result.
            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.files = pl.files;
              expander.titles = pl.titles;
              expander.descriptions = pl.descriptions;
              expander.trackTypes = pl.trackTypes;
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
            }
          }
        }
        // Checked before expandedPlaylist, so a cancelled expansion is reported as cancelled even if it
        // produced a playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(/* filename */ null, id);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the new playlist before the expanded broadcast goes out.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing the last playlist means a later save request writes the expanded list.
            lastPlaylist = expandedPlaylist; // save the new playlist
            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(i);
          }
          // The save step overwrites EXPANDED with SAVED or ERROR_SAVING and sends its own
          // broadcast, so one expand can produce two broadcasts.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(/* filename */ null, id);
          return;
        }
        return;
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever lastPlaylist holds at this moment.
        savePlaylist(AudioplayerPlaylistManager.lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      } else if (ACTION_CANCEL.equals(action)) {
        return; // currently, this will get handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action;
    if (intent != null) {
      action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, and onHandleIntent returns at once for it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A max age of 0 makes any stored playlist count as fresh.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the store loads without error or cancellation and its age is
   * within the limit. Example: a max age of 86400000 with a timestamp 90000000 ms old gives STALE;
   * a negative age, from a future timestamp, is also STALE unless the max age is 0 or less.
   */
  private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs) {
    Playlist pl = null;
    loader = new Playlist.PlaylistStore();
    if (loader != null) {
      try {
        // Taken before loading, so time spent reading the file does not count toward the
        // playlist's age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        final long ageMilliSecs;
        // On cancel or error, neither branch runs: the result stays null and the status stays
        // LOADING for the caller to resolve.
        if (!(loader.isCancelled() || loader.hasError())) {
          ageMilliSecs = now - loader.timestamp;
          if (maxPlaylistAgeMilliSecs <= 0 || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxPlaylistAgeMilliSecs))) {
            pl = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(pl);
        } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return pl;
  }

  /**
   * These helpers read the persisted status, so callers can check it without reaching a service
   * instance.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static void setLastPlaylist(Playlist playlist) {
    AudioplayerPlaylistManager.lastPlaylist = playlist;
  }

  /**
   * commit writes synchronously on the worker thread, so any later readStatus sees the new value.
   */
  private void setStatus(PlaylistStatus status) { 
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sp = getSharedPreferences(NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(key, status.name());
        ed.commit();
      }
    }
  }

  /**
   * A null playlist or a null or empty filename fails with ERROR_SAVING and writes nothing.
   * Otherwise it ends in either SAVED with a saved broadcast or ERROR_SAVING with an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, /* playlist id */ null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Assigned to the shared field while the status is SAVING, so onDestroy leaves this store
    // uncancelled.
    loader = new Playlist.PlaylistStore(playlist);
    if (loader == null) return;
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, /* playlist id */ null);
    }
    return;
  }

  /**
   * Carries the current status name so receivers can tell which step failed; the filename and id
   * extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(i);    
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(i);    
  }
}
