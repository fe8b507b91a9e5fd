/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and caching through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from
 * the playlist manager service, whose local broadcasts PlaylistManagerReceiver turns into a new
 * playlist for the list adapter and the playback service. Playback state comes back through
 * AudioServiceReceiver broadcasts and a one-second progress runnable, which refresh the seek bar,
 * times and title. Services are bound and receivers registered in onStart, then released in
 * onStop; list position and playback modes persist in shared preferences.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is passed to AudioListAdapter as both its track-click and its context-menu
 * listener, so row taps arrive in onTrackClick and long presses in onCreateItemContextMenu. The
 * transport buttons and the shuffle and repeat indicators all route through onClick.
 */
public class Audioplayer_1593993292_9440876062 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Static, so one helper serves every instance; here it is only asked whether the material
     * theme is in use, which decides isParentReachable.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private int toolbarColor;
    private boolean cacheBound;
    private AudioCacheApi cacheInfo;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track-info dialog displays. showTrackInfo or the file and
     * asset lookup listener fill them, and onPrepareDialog reads them each time the dialog is
     * shown. onSaveInstanceState and onCreate carry them across recreation, so a dialog that was
     * open before a rotation shows the same text afterwards.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being looked up. The track-info context entry sets it before showing
     * the progress dialog, and onPrepareDialog reads it to start the lookup. It is cleared when
     * results arrive or the lookup is cancelled, and it is saved with the instance state only
     * while non-null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup currently running for the track-info dialog, kept so that cancelling the progress
     * dialog and onDestroy can stop it. It holds a MediaRequest, an AssetTrackInfoTask or a
     * FileTrackInfoTask, all of which are assigned to this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata lookup came back null or as TrackResult.empty().
     * isNewBadHtml compares against it, so asking again for the same stream shows the dialog with
     * an empty result instead of running another request. It is saved with the instance state
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private MenuItem refreshMenuItem;
    /**
     * progressRunning records that the refresh spinner should be shown while the refresh menu item
     * does not exist yet; onCreateOptionsMenu shows the spinner once it finds the item.
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean progressRunning;
    private boolean needRefreshAction;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM default only stands until the
     * activity first starts.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Both colors are recomputed by applyToolbarColor. activeColor tints the controls and any
     * indicator that is on, and inactiveColor tints shuffle and repeat when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Builds the share text for one track: the title, then whichever of artist, album and year are
     * present, in parentheses and separated by commas, then the uri when the item says it is
     * shareable, all wrapped in the listening_to string. For title Song, artist Band, no album and
     * year 1999 the inner text is "Song (Band, 1999)". Without a title only the uri is used, and a
     * null item passes an empty string to the format.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";
					if (hasArtist) {
						nowPlaying = nowPlaying + artist;
						if (hasAlbum) nowPlaying = nowPlaying + ", " + album;
						if (hasYear) nowPlaying = nowPlaying + ", " + year;
					} else if (hasAlbum) {
						nowPlaying = nowPlaying + album;
						if (hasYear) nowPlaying = nowPlaying + ", " + year;
					} else if (hasYear) {
						nowPlaying = nowPlaying + year;
					}
					
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				// The uri is added after a space only for shareable items; when the title is
				// missing, the branch below uses the uri as the whole text.
				if (item.isUriShareable()) {
					String uri = item.uri;
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying = nowPlaying + uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = uri;
				} 
			}
		}
		return getString(R.string.listening_to, nowPlaying);
    } 
    

    /**
     * Created on the thread that constructs the activity, which is its main thread. Lookup
     * callbacks post through it, so dialogs and the fields the UI reads are changed on that
     * thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver; 
    private PlaylistManagerReceiver playlistManagerReceiver; 
    private int displayRotation = -1; 
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of the audio
     * service connection and setupPlaylistAdapter first has both a playlist and the service
     * consumes it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1; 
    /**
     * Pending ringtone request: the request type (PERMISSION_REQUEST_RINGTONE, NOTIFICATION or
     * ALARM) and the track index, both -1 when nothing is pending. They outlive a permission
     * dialog or the system settings screen, and they are cleared on every refusal, cancel or
     * completion.
     */
    private int permissionRequestCode = -1; 
    private int pendingRingtoneIndex = -1; 

	private void applyWithStoragePermission(int type, int index) {
		// The request code goes into permissionRequestCode and the track index into
		// pendingRingtoneIndex. onActivityResult passes them back in this order, and
		// onRequestPermissionsResult uses pendingRingtoneIndex as the track index.
		permissionRequestCode = type;
		pendingRingtoneIndex = index;
		// With the permission already granted, the choice is applied at once. Without it, a
		// rationale dialog comes first when the platform asks for one, and its OK button requests
		// the permission; otherwise the request goes out directly. The answer arrives in
		// onRequestPermissionsResult.
		boolean hasStoragePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!hasStoragePermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								pendingRingtoneIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audioplayer_1593993292_9440876062.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}
							default: {
								permissionRequestCode = -1;
								pendingRingtoneIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				// The pending state stays set while the dialog is up. OK requests the permission
				// with permissionRequestCode, while Cancel, any other button and dismissal reset
				// both fields.
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			int defaultRingtoneType = -1;
			// The request type picks the RingtoneManager type, e.g.
			// PERMISSION_REQUEST_NOTIFICATION becomes TYPE_NOTIFICATION. A type outside the three
			// does nothing, but the pending state below is still cleared.
			switch (type) {
				case PERMISSION_REQUEST_RINGTONE: {
					defaultRingtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(index, defaultRingtoneType);
					break;
				}
				case PERMISSION_REQUEST_NOTIFICATION: {
					defaultRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(index, defaultRingtoneType);
					break;
				}
				case PERMISSION_REQUEST_ALARM: {
					defaultRingtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(index, defaultRingtoneType);
					break;
				}
			}
			permissionRequestCode = -1;
			pendingRingtoneIndex = -1;
		}
	}

    /**
     * True only when the service is connected and holds a playlist that isSameAs the one shown
     * here. Seeking, the play and pause buttons, previous and next, and AudioServiceReceiver all
     * check it, so playback of another playlist does not change this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

	/**
	 * Asks the playlist manager service to read the saved playlist file, passing the allowed age
	 * in milliseconds. The reply is a PLAYLIST_LOADED broadcast, which installs the playlist, or
	 * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062.PlaylistManager.action.LOAD", null, this, Audioplayer_1593993292_9440876062_PlaylistManager.class);
		intent.putExtra("com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.FILENAME", "Audioplayer_1593993292_9440876062_playlist.json");
		intent.putExtra("com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * True while the track-info dialog is meant to be visible. OK and cancel clear it, and it is
	 * saved with the instance state so that onPrepareDialog fills the dialog again after
	 * recreation.
	 */
	boolean showingTrackInfo; 


	/**
	 * Receives a stream lookup result, or null after an asset read fails, and shows the track-info
	 * dialog. The task and the pending item are cleared at once, so a later cancel or destroy
	 * finds nothing to stop. The dialog work is posted to handler so that it runs on the main
	 * thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		Runnable task = new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_PROGRESS);
				// A null result, or the shared TrackResult.empty() instance compared by identity,
				// shows just the item's title and no stream status.
				if (result == null || result == TrackResult.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					String lineEnding = System.getProperty("line.separator");
					// A non-empty song title from the stream goes under the item title after a
					// blank line, e.g. item Radio One and song Night Drive give "Radio One", an
					// empty line, then "Night Drive".
					trackInfoTitle = (result.getSongTitle().length() > 0 ? (item.title + lineEnding + lineEnding + result.getSongTitle()) : item.title);
					// A nonzero status selects the online text. The lines that follow give current
					// and unique listeners, then peak, maximum and bitrate, one per line.
					String statusString = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					trackInfoShoutcast = statusString + lineEnding + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineEnding + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnding + getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnding + getString(R.string.metadata_bitrate, result.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewBadHtml(item.uri);

			}
		};
		if (handler != null) handler.post(task);
	}
	
	/**
	 * Sets the shuffle button's look for a mode. SEQUENTIAL shows the shuffle icon in
	 * inactiveColor, and SHUFFLE tints the current icon with activeColor. Any other value shows
	 * the shuffle icon dimmed and returns early, skipping the shared tint after the switch. A
	 * layout without the button is left alone.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				default: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and with the playback service's current track. The activity field must be assigned before
	 * execute, since doInBackground reads the activity's playlist and services. The result is a
	 * Boolean telling whether any record changed; onPostExecute then refreshes the list unless the
	 * task was cancelled, which onStop does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1593993292_9440876062 activity;
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs off the main thread and does nothing unless both a playlist and the cache service
		 * are present. With the playback service connected it also marks playing, streaming and
		 * paused state; without it only the cached files are checked.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachePreference = NetworkChecker.isCachingAllowed();
				boolean downloadPreference = NetworkChecker.isAutoDownloadAllowed();
				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
					int count = activity.playlist.size();
					// The loop also stops once the task is cancelled, so work on a long playlist
					// ends soon after onStop.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentItemMatch = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(uri);
								// A record flagged as cached loses the flag when caching is not
								// allowed or its file is gone from disk.
								if (ci.cached) {
									boolean hasFile = cachePreference && activity.isCachedFileAvailable(ci.fileName);
									if (!hasFile) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (ci.status == CacheItem.Status.DOWNLOADED) {
									// A finished download that is not yet flagged gets the flag
									// when its file exists and caching is allowed; otherwise its
									// status drops back to NONE. Both paths count as a change.
									boolean hasFile = cachePreference && activity.isCachedFileAvailable(ci.fileName);
									if (hasFile) activity.audioCacheService.setItemFlag(uri, true); else activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									changed = true;
								}
								CacheItem.Status status = ci.status;
								// Queued items start downloading only when auto-download is
								// allowed and the item is cacheable and not a stream. A record
								// still marked PLAYING or STREAMING is set to STOPPED unless it is
								// the service's current item in this playlist.
								if (downloadPreference && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) activity.audioCacheService.download(item.uri);
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									if (!currentPlaylist || !currentItemMatch) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item in this playlist gets STREAMING or
							// PLAYING while playing, or PAUSED while paused, whether or not
							// hasItem found a record for it. Any other service state leaves it
							// unchanged.
							if (currentPlaylist && currentItemMatch) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(uri);
								if (ci.cached) {
									boolean hasFile = cachePreference && activity.isCachedFileAvailable(ci.fileName);
									if (!hasFile) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (ci.status == CacheItem.Status.DOWNLOADED) {
									boolean hasFile = cachePreference && activity.isCachedFileAvailable(ci.fileName);
									if (hasFile) activity.audioCacheService.setItemFlag(uri, true); else activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}
	}
	
    /**
     * Theme index used to look up the app title for share text; onCreate reads it from AppInfo
     * only while it is still -1.
     */
    int themeIndex = -1; 


	/**
	 * Sets the repeat button's icon and tint. OFF uses the repeat icon in inactiveColor, and
	 * ONE_TRACK and ALL_TRACKS use the repeat-one and repeat icons in activeColor. Any other value
	 * dims the repeat icon and returns before the shared tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color;
			switch (mode) {
				case OFF: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ScreenUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
 	/**
 	 * Each blinker tick shows the current time when this is true and then flips it, so successive
 	 * ticks alternate between hidden and shown.
 	 */
 	private boolean timeVisible = false; 
	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of stacking another.
	 */
	private Toast toast = null; 
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
	 * compare it with the no_track string to tell whether a real title is showing, and onCreate
	 * restores it from the instance state.
	 */
	private String statusText; 
	/**
	 * Connection to the playback service, which the binder hands out through its serviceRef
	 * reference. On connect the activity reconciles playlists: a service with no playlist, or an
	 * empty one, receives this one, and a service already on the same playlist has its instance
	 * adopted here. A service playing a different playlist is left as it is.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) startBlinking();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setContinuous(false);
				} else if (playlist.isSameAs(servicePlaylist)) {

					// Adopting the service's instance makes the activity and the service share one
					// object, so its current index and player state are the same on both sides;
					// the adapter is pointed at it as well.
					playlist = servicePlaylist;
					audioService.startOffset = 0;
					audioService.setContinuous(false);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) ((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
				}
				// A pending AutoPlayTrack index wins over a first play from track 0. Either way
				// the request is consumed, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsInitialPlay = false;
				} else if (needsInitialPlay) {

					playTrackAt(0);
					needsInitialPlay = false;
				}
			}

			updateModeIndicators();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service. On connect it passes the service the two cache file names,
	 * loading the data if it is not found, and then starts a new CacheSyncTask so item flags match
	 * the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentItem("audio_cache.dat");
			audioCacheService.loadIfNotFound("Audioplayer_1593993292_9440876062_cache.dat");
			// The activity is assigned before execute because doInBackground dereferences it. A
			// task from an earlier connection is replaced here, and onStop cancels the current
			// one.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audioplayer_1593993292_9440876062.this;
			cacheSyncTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheInfo = null;
		}
	};
	/**
	 * Null whenever the cache service is unbound; several context-menu actions then send an intent
	 * to AudioCacheService instead of calling it.
	 */
	private AudioCacheService audioCacheService; 
	private LocalBroadcastManager broadcastManager; 
	private CacheSyncTask cacheSyncTask; 
	private boolean serviceBound = false; 
	/**
	 * Set when a bind starts and cleared in onStop, so onStart does not bind a second time while
	 * the first connection is still on its way.
	 */
	private boolean bindingInProgress = false; 
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig; 
	/**
	 * Switches for the ringtone, notification, alarm and share entries. Each one gates both adding
	 * the context-menu entry and acting on it, and showShareAction decides whether share sits in
	 * the toolbar.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * True when the track resources call for expansion through the playlist manager instead of a
	 * direct build. It is saved with the instance state, makes onStop save a playlist the manager
	 * has not saved, and lets onRestart reload or re-expand.
	 */
	private boolean playlistExpandable; 
	/**
	 * Asks for playback from track 0 once the service and the playlist are both ready; every
	 * consumer resets it to false after acting on it.
	 */
	private boolean needsInitialPlay; 
	/**
	 * Blinks the current-time text while playback is paused; stopBlinking halts it and leaves the
	 * text visible.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Refreshes the seek bar and the time from the service once per second. It posts itself again
	 * only while the service reports playing, so the cycle ends by itself after a pause or stop. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressTask, 1000);
                }
            }
		}
	};



	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays. A template
	 * with the path, update mode, stored shuffle and repeat modes and this class as owner is set
	 * as the manager's current playlist before the intent is sent, and the manager is told to save
	 * after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1593993292_9440876062_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audioplayer_1593993292_9440876062/playlist_2";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audioplayer_1593993292_9440876062_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1593993292_9440876062_track_files);
		intent.putExtra("com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1593993292_9440876062_track_titles);
		intent.putExtra("com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593993292_9440876062_track_descriptions);
		intent.putExtra("com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1593993292_9440876062_track_types);
		intent.putExtra("com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.FILENAME", "Audioplayer_1593993292_9440876062_playlist.json");
		intent.putExtra("com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	


    /**
     * Creates the list adapter on the first call, with this activity as context and as both
     * listeners, and on later calls only hands it the new playlist. It then restores the saved
     * scroll position and handles any pending auto-play.
     */
    private void setupPlaylistAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1593993292_9440876062));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another playlist,
				// so a track already playing or paused from this list is not restarted.
				// autoPlayTrack is cleared in every case, e.g. with the service paused on this
				// playlist the request is dropped without playing.
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) playTrackAt(autoPlayTrack);
				autoPlayTrack = -1; 
			} else {
				// Without an auto-play request, track 0 plays only when needsInitialPlay asks for
				// it, under the same stopped-or-paused-elsewhere rule.
				if (!needsInitialPlay) return;
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) playTrackAt(0);
			}
			needsInitialPlay = false;
		}
	}

    /**
     * Scrolls to the first fully visible row stored by saveListState, or to row 0 when none is
     * stored. These per-activity preferences are separate from the getPrefs file that holds the
     * playback modes.
     */
    private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.norretia.roddyricch.thebox.popular.song.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * The stored mode comes first. getStoredRepeatMode defaults to OFF whenever the preferences
	 * exist, so the playlist's mode, then the service's, then OFF are used only when getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getStoredRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default of the stored value.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getStoredShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * Reads the name that setRepeatMode saved under REPEAT_MODE. valueOf throws
	 * IllegalArgumentException if the stored text is not the name of a RepeatMode constant.
	 */
	private Playlist.RepeatMode getStoredRepeatMode() {
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return null;
	}
	private Playlist.ShuffleMode getStoredShuffleMode() {
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String shuffleModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		return null;
	}
	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
	 * the playlist's player state and current track. It runs on every pause and before a refresh,
	 * and commit writes synchronously, so the values are stored before the call returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Below API 23 there is no write-settings permission to check, so the answer there is always
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

    private boolean isWifiOnly() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the read-write MEDIA_MOUNTED state counts; storage that is read-only or absent fails
     * the check in setAsRingtone.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/**
	 * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE. The cancel listener covers the back key and taps outside, so every way of
	 * closing the dialog either continues or clears the pending request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}
	/**
	 * With the refresh menu item available, a progress bar replaces its icon at once and nothing
	 * stays pending. Before the menu exists, progressRunning is set instead and
	 * onCreateOptionsMenu shows the spinner later, e.g. a refresh started from onCreate shows its
	 * spinner once the menu is inflated.
	 */
	private void showRefreshAction() {
		boolean viewReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			viewReady = false;
		}
		progressRunning = viewReady;
	}
	/**
	 * Clearing the action view brings back the item's icon; progressRunning is also reset so a
	 * later menu rebuild does not bring the spinner back.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressRunning = false;
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Checks that the cached file exists on disk
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the freshly loaded playlist to the service, keeping the current track if it is still there
	private void syncServicePlaylist(Playlist updatedPlaylist) {
		if (audioService != null && updatedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareUpdate();
				// When the service does not already hold this very playlist object, a list that is
				// not the same playlist (isSameAs) stops the handover entirely, so another
				// playlist running in the service is not replaced.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(updatedPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item. Otherwise the current item is looked up in the updated list,
					// first as an item and then by uri, e.g. a track now at position 5 after a
					// reload gives index 5. An index outside the list leaves the updated
					// playlist's own index alone.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = updatedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = updatedPlaylist.indexOfUri(currentItem.uri);
							}
						} else trackIndex = -1;
					}
					if (updatedPlaylist.isValidIndex(trackIndex)) {
						updatedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's current state is copied into the updated playlist before the list
				// replaces the service's one.
				updatedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(updatedPlaylist);
			audioService.startOffset = 0;
		}
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Brings the seek bar, times, title and play and pause buttons in line with the service. The
	 * bar is looked up again on each call because onStop drops the reference. When this playlist
	 * is not the one playing, everything resets to 0:00 and the no_track title, blinking stops and
	 * the list redraws.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is applied only when the title view is not cached, there
					// is no status text, or the no_track text is showing, so a title set by the
					// now-playing broadcast is not overwritten. playTrackAt clears the cached view
					// to force the update.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 means the service has none to report, and the
					// text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					String totalTimeString = "0:00";
					if (duration != -1) totalTimeString = TimeFormatter.formatTime(duration);
					setTotalTimeText(totalTimeString);
					// Progress updates are started only while playing; progressTask stops itself
					// when playback ends.
					if (audioService.isPlaying()) seekBar.postDelayed(progressTask, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and only while this playlist is playing; the time
				// label follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Exactly one of play and pause is shown: pause when the service is playing this playlist,
	 * play in every other case, including playback of another playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) {

			if (isPlaying) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE);

		}
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A color of -1 means none was supplied, and the active color becomes the contrast of the
	 * toolbar theme's color; without a toolbar theme the previous activeColor stays. inactiveColor
	 * comes from ScreenUtils.getDimmedColor on the theme color and the active color, or equals
	 * activeColor with no toolbar theme. Shuffle and repeat start in inactiveColor until
	 * updateModeIndicators sets their real tint.
	 */
	private void applyToolbarColor(int paletteColor) {
		if (paletteColor == -1) {
			int resId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				paletteColor = ScreenUtils.getContrastColor(ScreenUtils.getThemeColor(this, resId));
				activeColor = paletteColor;
			}
		} else {
			activeColor = paletteColor;
		}
		inactiveColor = activeColor;
		int resId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ScreenUtils.getDimmedColor(ScreenUtils.getThemeColor(this, resId), activeColor);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);
		imageView = findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

    /**
     * Plays one track: it selects the track in the playlist, fetches it through the adapter, hands
     * the playlist to the service and sends a play intent with TRACK_INDEX. Nothing is sent when
     * the adapter has no item at that index or the service is not connected, and recyclerView must
     * already exist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) item = adapter.getItem(index);
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setContinuous(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audioplayer_1593993292_9440876062.this, audioService.getClass());
            intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar take the new title from
            // the service.
            trackTitleView = null;
            // While unbound, the same play intent is used to bind, and onServiceConnected
            // refreshes the screen; when bound, the seek bar is refreshed right away.
            if (!serviceBound) {

                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }



	/**
	 * statusText is updated first, so the text is remembered even when the layout has no title
	 * view.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}
	/**
	 * Applies the mode to the activity's playlist and to the service's, shuffling each for
	 * SHUFFLE. The service's list is shuffled again only when its order differs from the
	 * activity's, so when both are the same object, already shuffled above, it is not shuffled
	 * twice. The mode is saved under PLAYLIST_MODE for getStoredShuffleMode, and a non-empty toast
	 * text is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				

				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	/**
	 * The service gets the mode through setRepeatMode and the local playlist through its field.
	 * The name is saved under REPEAT_MODE and a non-empty toast text is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	/**
	 * Gives the readable name used in the error toasts; any type other than the three
	 * RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}
	/**
	 * Hands one track to SetRingtoneService, checking in order that external storage is mounted, a
	 * playlist exists, the index is valid and the track is not a live stream; each failed check
	 * shows its own long toast. The service receives the item, the playlist's audio folder and the
	 * ringtone type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isStream()) {
						String type = getRingtoneTypeName(ringtoneType);
						String text = getString(R.string.unable_to_set_live_stream, type);
						Toast.makeText(Audioplayer_1593993292_9440876062.this, text, Toast.LENGTH_LONG).show();
					} else {
						// The ringtone type alone also needs isWifiOnly() to return true;
						// notification and alarm sounds skip that check.
						if (isWifiOnly() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(Audioplayer_1593993292_9440876062.this, SetRingtoneService.class);
							intent.putExtra("com.norretia.roddyricch.thebox.popular.song.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.norretia.roddyricch.thebox.popular.song.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.norretia.roddyricch.thebox.popular.song.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(Audioplayer_1593993292_9440876062.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Audioplayer_1593993292_9440876062.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audioplayer_1593993292_9440876062.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String type = getRingtoneTypeName(ringtoneType);
			String text = getString(R.string.unable_to_set_no_external_storage, type);
			Toast.makeText(Audioplayer_1593993292_9440876062.this, text, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Stores the pending request and asks the user to allow changes to system settings. OK opens
	 * the system write-settings screen for this package with PERMISSION_REQUEST_SETTINGS, and
	 * onActivityResult then checks again and continues with the storage permission, so the two
	 * grants happen in that order.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		permissionRequestCode = type;
		pendingRingtoneIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						permissionRequestCode = -1;
						pendingRingtoneIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.norretia.roddyricch.thebox.popular.song"));
						startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS);
						break;
					}
					default: {
						permissionRequestCode = -1;
						pendingRingtoneIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingRingtoneIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}
  


	/**
	 * Binds the playback service unless it is bound or a bind is under way, starts and binds the
	 * cache service, and registers the three receivers through LocalBroadcastManager, so only
	 * broadcasts from this process reach them. broadcastManager comes from onCreate, which runs
	 * first.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.norretia.roddyricch.thebox.popular.song.audio.action.START", null, Audioplayer_1593993292_9440876062.this, AudioService.class);
			intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// Started as well as bound, so that a download outlives the screen.
		startService(new Intent("com.norretia.roddyricch.thebox.popular.song.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Each receiver is created only when its field is null. onStop unregisters and nulls them,
		// so there is one registration per started period.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioServiceReceiver.AUDIO_STATE_BROADCAST_ACTION);
			filter.addAction(AudioServiceReceiver.AUDIO_NOW_PLAYING_TEXT_BROADCAST_ACTION);
			filter.addAction(AudioServiceReceiver.AUDIO_POSITION_BROADCAST_ACTION);
			filter.addAction(AudioServiceReceiver.AUDIO_TRACK_BROADCAST_ACTION);
			filter.addAction(AudioServiceReceiver.AUDIO_ERROR_BROADCAST_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norretia.roddyricch.thebox.popular.song.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norretia.roddyricch.thebox.popular.song.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Until the service connects this shows the stopped state; onServiceConnected calls it
		// again.
		updateSeekBar();
	}
	/**
	 * Undoes onStart: it saves an expandable playlist the manager has not marked SAVED, cancels
	 * the cache sync, unbinds both services and unregisters the receivers. The cached title view
	 * and seek bar are dropped so the next start finds them again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && Audioplayer_1593993292_9440876062_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	/**
	 * Needs currentTimeView. The text is made visible again because a blink can stop while the
	 * text is hidden.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The playlist travels through the manager's static setCurrentPlaylist, not in the intent,
	 * which carries only the file name, so it must be set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062.PlaylistManager.action.SAVE", null, this, Audioplayer_1593993292_9440876062_PlaylistManager.class);
		intent.putExtra("com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.FILENAME", "Audioplayer_1593993292_9440876062_playlist.json");
		Audioplayer_1593993292_9440876062_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1593993292_9440876062_activity_title);
	}
	@Override
	protected boolean isParentReachable() {
		return themeHelper.hasTheme(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * A toolbar swatch color other than -1 becomes the background of the control strip.
	 * applyToolbarColor then recomputes the control tints from the second color, deriving one when
	 * it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int activeColor, int inactiveColor) {
		if (activeColor != -1) {
			toolbarColor = activeColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(inactiveColor);
	}
	/**
	 * The order of setup matters. The broadcast manager must exist before onStart registers
	 * receivers, the control stub must be inflated before its buttons are looked up, and the
	 * recycler view is required since it is used without a null check. Saved state is restored
	 * next, then the playlist is loaded or built.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1593993292_9440876062_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the ids from their own layout, so the
			// findViewById calls below can reach play, pause and the rest.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons come from the freshly inflated controls; any button the layout lacks is
		// skipped.
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) themeIndex = AppInfo.getThemeIndex(this);
		boolean shouldToast = false;

		// Saved state restores the track-info dialog fields, the last failed stream, the refresh
		// state and the status text. The title is set straight away so the screen shows it before
		// the service connects.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A lookup still pending when the activity was recreated counts like an open dialog
			// when the load's max age is chosen below.
			if (pendingTrackInfoItem != null) shouldToast = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		// An AutoPlayTrack extra that is missing or -1 means no track plays automatically.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsInitialPlay = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file in the background and the refresh item is kept. Otherwise the playlist is built
		// here from the resource arrays and given to the adapter at once.
		if (!Audioplayer_1593993292_9440876062_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1593993292_9440876062_track_types, R.array.Audioplayer_1593993292_9440876062_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A restored or pending track-info dialog asks with a max age of 0. Otherwise the
				// max age is a day.
				long maxAgeMillis = (showingTrackInfo || shouldToast) ? 0 : DateUtils.DAY_IN_MILLIS; 
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audioplayer_1593993292_9440876062/playlist_2";
				Playlist.PlaylistExpander loaded = expander.loadFromResources(this, R.array.Audioplayer_1593993292_9440876062_track_files, R.array.Audioplayer_1593993292_9440876062_track_titles, R.array.Audioplayer_1593993292_9440876062_track_descriptions, R.array.Audioplayer_1593993292_9440876062_track_types);
				loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				setupPlaylistAdapter();
			}
		} else {
			// A load already in progress, e.g. one started before recreation, answers later with
			// its broadcast. Only a fresh start recomputes expandability, since a recreated
			// activity restored it from the bundle, and an expansion that is still running gets
			// its spinner back.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1593993292_9440876062_track_types, R.array.Audioplayer_1593993292_9440876062_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1593993292_9440876062_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
		applyToolbarColor(-1);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * The dialog's scroll offset is read only while the track-info dialog is showing. Otherwise
	 * TrackInfoScrollY is not written and onCreate falls back to 0. The pending lookup item is
	 * saved only when one exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null) bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Coming back from the background with an expandable playlist, it re-expands when the
	 * manager's status is EXPANDED, or reloads the saved file, up to a day old, when the status is
	 * SAVED. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			final PlaylistStatus playlistStatus = Audioplayer_1593993292_9440876062_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	/**
	 * The list position is saved on every pause so that restoreListPosition can return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}
	/**
	 * Cancels a running track-info lookup so its result does not reach a destroyed activity, and
	 * drops the service reference; unbinding already happened in onStop.
	 */
	@Override
	public void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
		
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Share is pinned to the toolbar with its icon when showShareAction is set, and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Checks the submenu entries that match the current modes. SEQUENTIAL checks shuffle off and
	 * any other shuffle mode checks shuffle on, while each repeat mode checks its own entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu sub = modeItem.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu sub = modeItem.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled says whether the click is fully handled here; when it is false the base class gets
	 * it too. Shuffle choices always pass through, and repeat choices count as handled only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// A valid current index scrolls the list to it; otherwise a no_current_track toast is
			// shown.
			case R.id.goto_current_track: {
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					if (layoutManager != null) layoutManager.scrollToPosition(playlist.getCurrentIndex());
					break;
				}
				Toast.makeText(Audioplayer_1593993292_9440876062.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.refresh: {

				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1593993292_9440876062.this, audioService.getClass());
					startService(intent);

				}
				break;
			}
			// The share text prefers the service's now-playing text when it has a prepared track,
			// ignoring the no_track placeholder and appending a shareable uri. Without a prepared
			// track it uses the playlist's current item through getNowPlayingText. When nothing
			// comes out, the text names the app, as listening_to with the app title.
			case R.id.share: {
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUriShareable()) {
						String url = currentItem.uri;
						if (nowPlayingText.length() > 0) { nowPlayingText += " "; }
						nowPlayingText += url;
					}
				} else if (playlist != null){
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlayingText = getNowPlayingText(currentItem);
					}
				}
				String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppTitle(this, themeIndex)) : nowPlayingText;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				break;
			}
			
			default: {
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Negative indexes, such as a row without an adapter position, are ignored.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id is the action and its item id is the track index, and
	 * onContextItemSelected reads them back that way. Pause and stop appear only for the service's
	 * current track in this playlist, and play later and cache only for cacheable tracks that are
	 * not streams.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_ITEM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				// The entries below appear under the same conditions that their handlers check.
				menu.add(CONTEXT_MENU_ITEM_PLAY, index, 0, R.string.audio_context_menu_play);
				boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (current) {
					menu.add(CONTEXT_MENU_ITEM_PAUSE, index, 0, R.string.audio_context_menu_pause);
					menu.add(CONTEXT_MENU_ITEM_STOP, index, 0, R.string.audio_context_menu_stop);
				}
				if (item.isCacheable() && !item.type.isStream()) {
					menu.add(CONTEXT_MENU_ITEM_PLAY_LATER, index, 0, R.string.audio_context_menu_play_later);
					menu.add(CONTEXT_MENU_ITEM_CACHE, index, 0, R.string.audio_context_menu_cache);
				}
				if (audioCacheService != null) menu.add(CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
				if (audioService != null && (current || audioCacheService != null)) menu.add(CONTEXT_MENU_ITEM_RESET_POSITION, index, 0, R.string.audio_context_menu_reset_position);
				menu.add(CONTEXT_MENU_ITEM_REMOVE_FROM_CACHE, index, 0, R.string.audio_context_menu_remove_from_cache);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isWifiOnly()) menu.add(CONTEXT_MENU_ITEM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled) menu.add(CONTEXT_MENU_ITEM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled) menu.add(CONTEXT_MENU_ITEM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled) menu.add(CONTEXT_MENU_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}
    /**
     * The item id is the track index and the group id the action, as set in
     * onCreateItemContextMenu. Handled actions return true, and an id of -1 or an unknown group
     * goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int type = item.getGroupId();
            switch (type) {

                // onPrepareDialog for the progress dialog starts the lookup for
                // pendingTrackInfoItem, so the item must be set before showDialog.
                case CONTEXT_MENU_ITEM_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            pendingTrackInfoItem = track;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                // With write-settings access the storage permission step follows directly. Without
                // it the user is asked for that access first, and the storage step resumes from
                // onActivityResult.
                case CONTEXT_MENU_ITEM_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(PERMISSION_REQUEST_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_SHARE: {
                    if (shareMenuEnabled) {
                        String nowPlayingText = "";
                        int messageRes = 0;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                nowPlayingText = (getNowPlayingText(track));
                                String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppTitle(this, themeIndex)) : nowPlayingText;
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                messageRes = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Audioplayer_1593993292_9440876062.this, messageRes, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageRes = R.string.error_no_playlist;
                            Toast.makeText(Audioplayer_1593993292_9440876062.this, messageRes, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    break;
                }
                // Queues a download that starts playback when it finishes. defaultIntent is the
                // play command for the service, carrying the track, the playlist id and the
                // manager's action prefix, and it embeds a pending intent that reloads the saved
                // playlist. Each pending intent takes its own code from RequestCodes.next, so the
                // two stay separate. Without a bound cache service a DOWNLOAD intent with AUTOPLAY
                // is sent instead.
                case CONTEXT_MENU_ITEM_PLAY_LATER: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.type.isStream()) {
                            int cmdCode = RequestCodes.next();
                            String title = track.title;
                            Intent defaultIntent = new Intent("com.norretia.roddyricch.thebox.popular.song.audio.action.PLAY", null, this, AudioService.class);
                            defaultIntent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.TRACK_INDEX", index);
                            defaultIntent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.PLAYER_TYPE", 0);
                            if (playlist != null) defaultIntent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.PLAYLIST_ID", playlist.id);
                            defaultIntent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1593993292_9440876062_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) defaultIntent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.TITLE", title);
                            Intent loadIntent = Audioplayer_1593993292_9440876062_PlaylistManager.createLoadIntent(this, "Audioplayer_1593993292_9440876062_playlist.json");
                            defaultIntent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, cmdCode, defaultIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(track.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.norretia.roddyricch.thebox.popular.song.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUTOPLAY", true);
                                    intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audioplayer_1593993292_9440876062.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Downloads the track to keep, without playing it: through the bound service when
                // it is present, otherwise with a DOWNLOAD intent whose AUTOPLAY is false.
                case CONTEXT_MENU_ITEM_CACHE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.type.isStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.norretia.roddyricch.thebox.popular.song.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI", track.uri);
                                intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(track.uri);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                // Both play groups play the track at the index through playTrackAt.
                case CONTEXT_MENU_ITEM_PLAY:
                case CONTEXT_MENU_ITEM_PLAY_ALT: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the index is the service's current track in this
                // playlist, the same condition under which the menu offered them.
                case CONTEXT_MENU_ITEM_PAUSE: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startOffset = 0;
                        audioService.setContinuous(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audioplayer_1593993292_9440876062.this, audioService.getClass()));
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_STOP: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startOffset = 0;
                        audioService.setContinuous(false);
                        startService(new Intent(audioService.getStopAction(), null, Audioplayer_1593993292_9440876062.this, audioService.getClass()));
                    }
                    break;
                }
                // For the service's current track in this playlist, playback seeks to 0 and the
                // cache service's setItemSize gets 0 for the item's key. For any other track only
                // that cache call is made, and only with the cache bound. The list redraws
                // whenever something changed.
                case CONTEXT_MENU_ITEM_RESET_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startOffset = 0;
                            audioService.setContinuous(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemKey(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(index), 0);
                            changed = true;
                        }
                        if (changed) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Removes the cached copy through the bound service, or with a DELETE intent when
                // it is unbound.
                case CONTEXT_MENU_ITEM_REMOVE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.norretia.roddyricch.thebox.popular.song.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(track.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Context-menu group ids. Values shared with the permission codes below do not clash, because
     * group ids come back only through context-menu items and the codes only through permission
     * and activity results.
     */
    final private static int CONTEXT_MENU_ITEM_RINGTONE = 1;
    final private static int CONTEXT_MENU_ITEM_NOTIFICATION = 2;
    final private static int CONTEXT_MENU_ITEM_ALARM = 3;
    final private static int CONTEXT_MENU_ITEM_SHARE = 4;
    final private static int CONTEXT_MENU_ITEM_TRACK_INFO = 6;
    final private static int CONTEXT_MENU_ITEM_PLAY_LATER = 11;
    final private static int CONTEXT_MENU_ITEM_CACHE = 12;
    final private static int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
    final private static int CONTEXT_MENU_ITEM_PLAY = 14;
    final private static int CONTEXT_MENU_ITEM_PLAY_ALT = 15;
    final private static int CONTEXT_MENU_ITEM_PAUSE = 16;
    final private static int CONTEXT_MENU_ITEM_STOP = 17;
    final private static int CONTEXT_MENU_ITEM_RESET_POSITION = 18;
    final private static int CONTEXT_MENU_ITEM_REMOVE_FROM_CACHE = 19;
    /**
     * Permission request codes 1 to 3 also name the ringtone type in applyWithStoragePermission
     * and onRequestPermissionsResult; 50 is the request code for the result of the write-settings
     * screen.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int PERMISSION_REQUEST_SETTINGS = 50;

    /**
     * Only the write-settings screen's result is handled. With access now granted and a request
     * pending, the storage permission step continues; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingRingtoneIndex != -1) {
                        applyWithStoragePermission(permissionRequestCode, pendingRingtoneIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	/**
	 * Managed dialog ids for showDialog and removeDialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_PROGRESS = 3; 
    /**
     * Builds the managed dialogs. The track-info layout is kept in trackInfoView so that
     * onPrepareDialog and onSaveInstanceState can reach it. Cancelling the progress dialog while a
     * lookup runs cancels it and removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {

			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new android.support.v7.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}
				)
				.create();
			} break;

			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dlg = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
			} break;

			default: {
				dlg = super.onCreateDialog(id);
			}
		}
		return dlg;
	}

	/**
	 * True for a non-null uri other than the last one that failed; a null uri gives false.
	 */
	private boolean isNewBadHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

    /**
     * Runs on each showDialog call. For track info, each section is shown with its heading and
     * divider only when its text is non-empty. For the progress dialog it starts the lookup for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // With showingTrackInfo false or no view, the dialog keeps whatever it showed
                // before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (hasArtist) {
						if (artistLabelView != null) artistLabelView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
                    } else {
						if (artistLabelView != null) artistLabelView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}
					View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (hasAlbum) {
						if (albumLabelView != null) albumLabelView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
                    } else {
						if (albumLabelView != null) albumLabelView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (albumView != null) albumView.setVisibility(View.GONE);
					}
					View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (hasYear) {
						if (yearLabelView != null) yearLabelView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
                    } else {
						if (yearLabelView != null) yearLabelView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (yearView != null) yearView.setVisibility(View.GONE);
					}
					View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (hasShoutcast) {
						if (shoutcastLabelView != null) shoutcastLabelView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
                    } else {
						if (shoutcastLabelView != null) shoutcastLabelView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					}
					View descLabelView = trackInfoView.findViewById(R.id.description_heading);
					View descLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = trackInfoView.findViewById(R.id.description_text);
                    boolean hasDesc = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (hasDesc) {
						if (descLabelView != null) descLabelView.setVisibility(View.VISIBLE);
						if (descLineView != null) descLineView.setVisibility(View.VISIBLE);
						if (descView != null) {
							descView.setText(trackInfoDescription);
							descView.setVisibility(View.VISIBLE);
							// The scroll restore is posted so it runs after the view has laid out
							// the new text, and it happens only when a description is present.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {

										scrollView.scrollTo(0, trackInfoScrollY); 
									}
								});
							}
						}
					} else {
						if (descLabelView != null) descLabelView.setVisibility(View.GONE);
						if (descLineView != null) descLineView.setVisibility(View.GONE);
						if (descView != null) descView.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Streams query their metadata with MediaRequest unless the uri failed before, in
			// which case the dialog shows at once with an empty result. Other tracks read their
			// tags with an asset or file task, whose listener posts the result to the handler.
			case DIALOG_PROGRESS: {
				final AudioItem track = pendingTrackInfoItem; 
				if (track != null) {
					if (track.type.isStream()) {
						if (isNewBadHtml(track.uri)) {
							pendingTrackInfoItem = track; 
							MediaRequest.OnResultListener mediaRequestListener = new MediaRequest.OnResultListener() {
								@Override
								public void onResult(TrackResult trackResult) {
									// An empty answer records the uri, so the next request for the
									// same stream skips the query.
									if (trackResult == null || trackResult == TrackResult.empty()) {
										lastBadHtml = track.uri;
									}
									showTrackInfo(track, trackResult);
								}
							};
							MediaRequest mediaRequest = new MediaRequest(mediaRequestListener);
							trackInfoTask = mediaRequest;
							mediaRequest.execute(new String[] { track.uri });
						} else {
							showTrackInfo(track, TrackResult.empty());
						}
					} else {
						pendingTrackInfoItem = track;
						TrackInfoTask.OnTrackInfoListener listener = new TrackInfoTask.OnTrackInfoListener() {
							@Override
							public void onTrackInfo(final String title, final String artist, final String album, final String year) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_PROGRESS);
											// A missing title tag falls back to the playlist
											// title; artist, album and year are shown as the tags
											// gave them.
											trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = track.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						// Asset tracks are read through a file descriptor. The path is the
						// playlist's audio folder joined to the uri, e.g. folder "music" and uri
						// "a.mp3" give "music/a.mp3"; an empty or null folder, or no playlist
						// loaded yet, leaves the uri alone.
						if (track.isAsset()) {
							AssetTrackInfoTask taskAsset = new AssetTrackInfoTask(listener);
							trackInfoTask = taskAsset;
							try {
								String path = track.uri;
								String baseFolder = (playlist != null ? playlist.audioFolder : null);
								if (baseFolder != null && !"".equals(baseFolder)) path = baseFolder + '/' + path;
								AssetManager am = getAssets();
								AssetFileDescriptor fd = am.openFd(path);
								taskAsset.execute(new AssetFileDescriptor[] { fd });
							} catch (IOException e) {
								// When the asset cannot be opened the task never runs. The state
								// is cleared and the dialog shows the item's own title through
								// showTrackInfo with a null result.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(track, null);
										}
									});
								}
							}
						} else {
							FileTrackInfoTask taskFile = new FileTrackInfoTask(listener);
							trackInfoTask = taskFile;
							taskFile.execute(new String[] { track.uri });

						}
					}
				} else {
					// With no pending item the progress dialog is removed, posted so that it
					// happens after this prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}

				}
				break;
			}
		}
	}

	/**
	 * Only the first grant result is checked, since each request asks for a single permission.
	 * Afterwards the pending request is cleared in every case, including codes handed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION: {
				boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM: {
				boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		pendingRingtoneIndex = -1;
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.norretia.roddyricch.thebox.popular.song.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.norretia.roddyricch.thebox.popular.song.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Reacts to playback broadcasts from the service, but returns early whenever this screen's
	 * playlist is not the one playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public final static String AUDIO_STATE_BROADCAST_ACTION =
			"com.norretia.roddyricch.thebox.popular.song.broadcast.STATE_CHANGED";
		public final static String AUDIO_TRACK_BROADCAST_ACTION =
			"com.norretia.roddyricch.thebox.popular.song.broadcast.TRACK_CHANGED";
		public final static String AUDIO_POSITION_BROADCAST_ACTION =
			"com.norretia.roddyricch.thebox.popular.song.broadcast.POSITION_CHANGED";
		public final static String AUDIO_NOW_PLAYING_TEXT_BROADCAST_ACTION =
			"com.norretia.roddyricch.thebox.popular.song.broadcast.NOW_PLAYING_TEXT_CHANGED";
		public final static String AUDIO_ERROR_BROADCAST_ACTION =
			"com.norretia.roddyricch.thebox.popular.song.broadcast.ERROR";
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {

				return;
			}

			// State changes drive the controls. Preparing shows the new title, the pause button
			// and 0:00; Playing refreshes everything through updateSeekBar; Paused shows play and
			// starts blinking; Stopped resets the bar and the time and blanks a real title. The
			// list redraws after any state.
			if (AUDIO_STATE_BROADCAST_ACTION.equals(action)) {
				String stateString = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.STATE");
				intent.getIntExtra("com.norretia.roddyricch.thebox.popular.song.extra.PLAYER_TYPE", 0);
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only when it holds real text; the no_track text
						// stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if (AUDIO_POSITION_BROADCAST_ACTION.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.norretia.roddyricch.thebox.popular.song.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			} else if (AUDIO_NOW_PLAYING_TEXT_BROADCAST_ACTION.equals(action)) {

				// An empty text shows no_track. A real text is replaced by an empty title while
				// the service is stopped and a real title is showing, e.g. with the service
				// stopped and a song title on screen, the title becomes empty.
				String title = null;
				String nowPlayingText = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					title = nowPlayingText;
					if (audioService != null) {
						if (audioService.getState() == AudioService.State.Stopped) {
							if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							} else {
								title = "";
							}
						}
					}
				}
				setTrackTitle(title);
			} else if (AUDIO_TRACK_BROADCAST_ACTION.equals(action)) {
			} else if (AUDIO_ERROR_BROADCAST_ACTION.equals(action)) {
				// A service error message replaces the title.
				String error = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces this one, a
	 * failed load falls back to expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true when the service has no playlist
				// or holds the same list as the old one, and false while unbound, so audioService
				// is non-null wherever this flag leads to its use below.
				boolean resumeCurrentTrack = (audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audioplayer_1593993292_9440876062_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					// The stored shuffle and repeat modes override whatever the loaded file
					// contained.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist first moves the service to the new list, keeping its
					// current track where it can; the adapter and the indicators follow.
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateModeIndicators();
					savePlaylist();
					if (resumeCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {

						if (audioService.getState() == AudioService.State.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so it is rebuilt from the resources.
				expandPlaylist();
				return;
			} else if ("com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, without saving here, since the expand request asked the
				// manager to save; the refresh spinner stops whether or not a playlist arrived.
				boolean resumeCurrentTrack = (audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audioplayer_1593993292_9440876062_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateModeIndicators();
					if (resumeCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect: the spinner stops.
				String status = intent.getStringExtra("com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {

							hideRefreshAction();
							break;
						}
						default: {

							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			
			return;
		}
		int id = view.getId();
		// Play hands the playlist to the service and starts its current track, or track 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startOffset = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, Audioplayer_1593993292_9440876062.this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.TRACK_INDEX", index);
				intent.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Audioplayer_1593993292_9440876062.this, audioService.getClass());
				startService(intent);

			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1593993292_9440876062.this, audioService.getClass());
				startService(intent);

			}
		} else if (id == R.id.prev) {
			// When this playlist is playing, the service moves to the previous track. Otherwise
			// only the playlist's cursor moves and the list redraws, with no playback, and a
			// missing playlist shows an error toast.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audioplayer_1593993292_9440876062.this, audioService.getClass());
				startService(intent);

			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(Audioplayer_1593993292_9440876062.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Works like previous, moving forward with Advance.MANUAL when this playlist is not
			// playing.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Audioplayer_1593993292_9440876062.this, audioService.getClass());
				startService(intent);

			} else if (playlist != null) {
				playlist.next(Playlist.Advance.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(Audioplayer_1593993292_9440876062.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, and
			// announces the new mode.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
			// mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF: {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

    private static boolean enabled = true;
}
