/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and cancels them from the main thread. Each request records its progress as a PlaylistStatus,
 * both in an instance field and in private SharedPreferences, so the static helpers can report the
 * status without a service instance. Loads and expansions replace the static currentPlaylist just
 * before their success broadcast, and SAVE writes whatever currentPlaylist holds at that moment. A
 * CANCEL intent is handled in onStartCommand, so it can stop a store or expander while the worker
 * is still blocked in it.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages access to a single Playlist object in a worker thread. Performs operations such as loading, saving, and expanding playlists.
 */
// Requests arrive as Intents on the worker thread; results and errors are
// reported back through local broadcasts.
public class Audioplayer_1585119883_c71c017ae8_PlaylistManager extends IntentService {
    
    /**
     * Request actions are these constants appended to this prefix, which getActionPrefix exposes
     * so other components can build or match them.
     */
    private static final String ACTION_PREFIX = "com.norretia.roddyricch.thebox.popular.song.Audioplayer_1585119883_c71c017ae8" + ".PlaylistManager.";
	private static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
 	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
 	public static String getActionPrefix() {
 		return ACTION_PREFIX;
 	}

	// Returns an Intent to load the named playlist, whatever its age.
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585119883_c71c017ae8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
 		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/* 
	 * Helper methods to deal with status.
	 */
	
	private static final String STATUS_SHARED_PREFS = "com.norretia.roddyricch.thebox.popular.song.Audioplayer_1585119883_c71c017ae8.PlaylistManager";
	static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException on
	 * a string that names no constant, and saveStatus here only ever writes enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(STATUS_SHARED_PREFS, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/**
	 * These helpers read the persisted status rather than the instance field, so any Context can
	 * query them while the worker is busy.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
	}
	
	// Accessor for the playlist currently being worked upon.
    static private Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
 	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1585119883_c71c017ae8_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// Constructor takes the name of the worker thread.
    public Audioplayer_1585119883_c71c017ae8_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super(Audioplayer_1585119883_c71c017ae8_PlaylistManager.class.getSimpleName());
    }

    // Set when a CANCEL intent arrives.
    private volatile boolean cancelled = false;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker. playlistStore is replaced by every load and
     * save, and expander by every expansion.
     */
    private volatile Playlist.PlaylistStore playlistStore = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 	private LocalBroadcastManager broadcastManager = null;
    
	@Override
	public void onCreate() {
		super.onCreate();		
 		// Every broadcast helper uses this manager, and onCreate runs before any intent reaches
 		// the worker.
 		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the store is left alone, so a save that is in progress is not marked
		// cancelled; only a load store is cancelled here.
		if (!status.equals(PlaylistStatus.SAVING) && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			// If we were loading, we must stop adding/parsing entries
			playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// If we were expanding, we must stop adding entries
			expander.cancel();
		}
		super.onDestroy();
	}

	// Invoked on the worker thread for each Intent passed to startService().
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// The status is set before the filename is checked, so isLoadingOrExpanding reports
        	// true from the start of the request.
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
         	// Without the extra, a playlist saved more than a day ago counts as stale. loadIntent
         	// always sends 0 instead.
         	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
         	// A missing or empty name fails at once with ERROR_LOADING; broadcastError then leaves
         	// out the filename extra when it is null.
         	if (filename == null || "".equals(filename)) {
         		setStatus(PlaylistStatus.ERROR_LOADING);
         		broadcastError(filename, null);
         		return;
         	}
       		// Null means not found, stale, failed or cancelled, and the status set inside
       		// loadPlaylist tells these apart.
       		Playlist playlist = loadPlaylist(filename, maxAge);
			// Any cancellation signal overrides the result, even a playlist that loaded, although
			// AudioService was already told about it inside loadPlaylist.
			if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					// notifyLoaded also makes this the currentPlaylist, and the status stays
					// FRESH.
					notifyLoaded(playlist, filename);
				} else {
		        	notifyNotLoaded(filename);
				}
			} else {
				// Cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	broadcastError(filename, null);
			}
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = null;
        	// This is a snapshot of the shared playlist; its id is kept for the error broadcasts
        	// even after currentPlaylist is replaced.
        	Playlist oldPlaylist = currentPlaylist;
        	if (oldPlaylist == null) {
        		// There is no playlist to expand
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
        	} else {
        		String playlistId = oldPlaylist.id;
        		// Callers must pass all four array ids. The default 0 names no resource, and
        		// getStringArray throws Resources.NotFoundException for it.
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; with the save flag set it then reaches
				// savePlaylist, which rejects it with ERROR_SAVING.
				boolean saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        		// Don't do anything if we are cancelled
        		if(cancelled) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, oldPlaylist.id);
		        	return;
        		} else if (oldPlaylist != null) {
            		Resources res = getResources();
            		if (res != null) {
            			// The expander is stored in the field so onStartCommand or onDestroy can
            			// cancel it while expand is running.
            			expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
	            		if (expander != null) {
		            		String[] oldPlaylistFiles = res.getStringArray(filesResId);
		            		String[] oldPlaylistTitles = res.getStringArray(titlesResId);
		            		String[] oldPlaylistDescriptions = res.getStringArray(descriptionsResId);
		    				String[] oldPlaylistTrackTypes = res.getStringArray(trackTypesResId);

							// Copy the playlist settings to the expander before expanding
	            			expander.currentIndex = oldPlaylist.currentIndex;
	            			expander.shuffleMode = oldPlaylist.shuffleMode;
	            			expander.repeatMode = oldPlaylist.repeatMode;
	            			expander.position = oldPlaylist.position;

	                		playlist = expander.expand(oldPlaylistFiles, oldPlaylistTitles, oldPlaylistDescriptions, oldPlaylistTrackTypes).toPlaylist();
	            		}		            
            		}
        		}
        		// Cancellation is checked before the result, so an expansion cancelled midway is
        		// discarded even if it returned a playlist.
        		if (expander != null && expander.isCancelled()) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
		        	broadcastError(null, playlistId);
        		} else if (playlist != null) {
					// Tell audio service the playlist has been expanded
			    	setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist here. currentPlaylist is
					// replaced only inside notifyExpanded.
					AudioService.onPlaylistExpanded(playlist);
        			// The expanded broadcast goes out before the optional save. The status
        			// therefore moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
        			notifyExpanded(playlist);
        			if(saveAfterExpansion) {
        				savePlaylist(playlist, filename);
        			}
            	} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, playlistId);
        		}
        	}
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// A null currentPlaylist or a missing filename ends in ERROR_SAVING plus an error
        	// broadcast.
        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        	// Do nothing!
        }
    }
    
	/**
	 * Each load gets a fresh store. The store's timestamp is compared with the time taken just
	 * before loading to decide whether the saved playlist is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		long now = 0;
        Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try { 
				now = System.currentTimeMillis();
				// If the load is cancelled, the status stays LOADING and null is returned.
				playlistStore.load(this, filename);
				// See if we cancelled while we were blocked on I/O
				if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
					// For example, with the one-day default of 86,400,000 ms and a playlist saved
					// two hours earlier, age is 7,200,000, so it is kept and marked FRESH; a
					// timestamp in the future makes age negative, so it is STALE unless maxAge is
					// 0 or less.
					long age = now - playlistStore.timestamp;
					// Keep playlist only if it was not saved too long ago; 0 means cache forever
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Tell audio service we just got a new playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Expired, playlist = null
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or NOT_FOUND would never be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
    	// Every rejected input and every I/O failure falls through to the ERROR_SAVING tail;
    	// success returns before that tail.
    	if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
    		playlistStore = new Playlist.PlaylistStore(playlist);
    		if(playlistStore == null) return;
            try { 
				playlistStore.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
            	notifySaved(filename);
            	return;
            } catch (IOException ioe) {
            	ioe.printStackTrace();
			}
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so cancellation reaches a
		// store or expander that the worker is blocked in. The CANCEL intent is still queued and
		// does nothing when it reaches onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistStore != null) playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds the broadcast extras and the persisted copy feeds the static getters, so
		// both must change together.
		saveStatus(PREF_KEY_STATUS, status);
	}

 	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFS, Context.MODE_PRIVATE);
 		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
	        if(prefsEditor != null) {
	        	prefsEditor.putString(key, status.name());
	        	// commit writes synchronously, so the stored status is already updated when the
	        	// broadcast that follows is sent.
	        	prefsEditor.commit();
	        }
		}
	}
	
	// Use LocalBroadcastManager for sending Intents. Receivers must be
	// registered with LocalBroadcastManager to get these!
	
	private static final String INTENT_ACTION_PREFIX = "com.norretia.roddyricch.thebox.popular.song.Audioplayer_1585119883_c71c017ae8" + ".PlaylistManager.broadcast.";
	private static final String INTENT_ACTION_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String INTENT_ACTION_ERROR = INTENT_ACTION_PREFIX + "ERROR";

	private void notifyLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
        // Receivers' filters must include CATEGORY_DEFAULT, because every category on the intent
        // has to be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist
        // sees the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
 	}
    
    private void notifyExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifySaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included so receivers can tell errors from cancellations;
        // filename and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
	
}
