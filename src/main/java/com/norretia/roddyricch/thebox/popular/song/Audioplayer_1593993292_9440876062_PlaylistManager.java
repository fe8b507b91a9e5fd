/*
 * Runs playlist load, expand, save and cancel requests one intent at a time on the worker thread,
 * and reports each outcome as a local broadcast. Every state change goes through setStatus, which
 * updates the volatile field and a private SharedPreferences entry together, so the static helpers
 * such as isLoading can read progress from any context. The last loaded or expanded playlist sits
 * in a static field that the expand and save actions read, so a load or setCurrentPlaylist must
 * come first. Cancel is handled in onStartCommand on the main thread, so it can flag the loader or
 * expander while onHandleIntent is still busy.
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

public class Audioplayer_1593993292_9440876062_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and by callers of the static accessors; broadcastLoaded and
     * broadcastExpanded set it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onDestroy and onStartCommand read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status;

    /**
     * Holds the store for a load or a save, whichever ran last; onDestroy checks status so that a
     * save in progress is not flagged as cancelled.
     */
    private volatile Playlist.PlaylistStore loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and cleared nowhere in this class, so later load or expand
     * intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1593993292_9440876062_PlaylistManager() {
        super("Audioplayer_1593993292_9440876062_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return getBaseName() + ".PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies it when the
     * max age is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionLoad(), null, context,
                Audioplayer_1593993292_9440876062_PlaylistManager.class);

        i.putExtra(getExtraFilename(), filename);

        i.putExtra(getExtraMaxAgeMillisecs(), 0L);

        return i;
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences
                = context.getSharedPreferences(getPreferencesName(),
                Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(getPrefKeyStatus())) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(
                            getPrefKeyStatus(), PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }

        return loading;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }

        return saving;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A store that is saving is left alone so the file write can finish, while a pending or
     * running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (getActionLoad().equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                String filename = intent.getStringExtra(getExtraFilename());

                // A day. This default applies only when the extra is absent.
                long maxAgeMillisecs
                        = intent.getLongExtra(getExtraMaxAgeMillisecs(), DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist
                            = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel arrived is still dropped.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        // A null playlist means loadPlaylist stopped early; the broadcast carries
                        // the status it set, such as STALE or NOT_FOUND.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (getActionExpand().equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so a change made by another caller during
                // expansion does not affect this run.
                Playlist originalPlaylist = currentPlaylist;

                Playlist expandedPlaylist = null;

                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;

                    // A missing resource-id extra leaves the id at 0, which names no resource, so
                    // getStringArray below would throw.
                    int filesResId = intent.getIntExtra(
                            getExtraFilesResId(), 0);

                    int titlesResId = intent.getIntExtra(
                            getExtraTitlesResId(), 0);

                    int descriptionsResId = intent.getIntExtra(
                            getExtraDescriptionsResId(), 0);

                    int trackTypesResId = intent.getIntExtra(
                            getExtraTrackTypesResId(), 0);

                    String filename = intent.getStringExtra(
                            getExtraFilename());

                    boolean saveAfterExpanding = false;

                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                getExtraSavePlaylistAfterExpanding(), false);
                    }

                    // Checked before any resource reading so that an earlier cancel skips the
                    // expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    } else if (originalPlaylist != null) {

                        Resources r = getResources();

                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id, originalPlaylist.name);

                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(trackTypesResId);

                                // The expander constructor takes only id and name; the other
                                // metadata is copied here so the expanded playlist keeps it.
                                expander.author = originalPlaylist.author;
                                expander.summary = originalPlaylist.summary;
                                expander.artwork = originalPlaylist.artwork;
                                expander.genre = originalPlaylist.genre;

                                expandedPlaylist = expander.expand(
                                        files, titles, descriptions, types).toPlaylist();
                            }
                        }
                    }

                    // Checked again after expanding, because a cancel can reach the expander while
                    // expand runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener is given the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);

                        // Saving runs on the same worker thread, moves status on to SAVING and
                        // then SAVED or ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (getActionSave().equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Uses whichever playlist the last load or expand stored; if it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();

                String filename = intent.getStringExtra(getExtraFilename());

                savePlaylist(playlist, filename);
            } else if (getActionCancel().equals(action)) {
                // Do nothing here
            }
        }
    }

    /**
     * Runs on the main thread for every start request before super queues the intent, so a cancel
     * takes effect at once even while a long load or expand is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (getActionCancel().equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which cancels the expander again if it
                // is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the store loaded without error or cancel and the data is
     * fresh enough; otherwise it returns null with status set to STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // Sampled before load so that the age is measured against when the request
                // started.
                long time = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = time - loader.timestamp;

                    // Example: max age 86,400,000 ms (a day) and a stored timestamp two days old
                    // gives an age of 172,800,000, which exceeds the limit, so the status becomes
                    // STALE and null is returned. A negative age (timestamp in the future) also
                    // counts as stale, and a max age of 0 accepts any age.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces loader with a store wrapping the playlist; the SAVING status set first keeps
     * onDestroy from cancelling that store.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistStore(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the playlist as current before sending, so a receiver that calls getCurrentPlaylist
     * gets this playlist.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();

            i.setAction(getPlaylistLoaded());

            i.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            i.putExtra(getExtraFilename(), filename);
            i.putExtra(getExtraPlaylistId(), playlist.id);

            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * Includes the status name so receivers can tell why nothing was loaded.
     */
    private void broadcastNotLoaded(String filename) {
        Intent i = new Intent();

        i.setAction(getPlaylistNotLoaded());

        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(getExtraStatus(), status.name());
        i.putExtra(getExtraFilename(), filename);

        broadcaster.sendBroadcast(i);
    }

    /**
     * Updates the current playlist before broadcasting, so a later save action writes the expanded
     * version.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();

            i.setAction(getPlaylistExpanded());

            i.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            i.putExtra(getExtraPlaylistId(), playlist.id);

            broadcaster.sendBroadcast(i);
        }
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();

        i.setAction(getPlaylistSaved());

        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(getExtraFilename(), filename);

        broadcaster.sendBroadcast(i);
    }

    /**
     * The status extra tells receivers which operation failed; filename and playlist id are added
     * only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();

        i.setAction(getError());

        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(getExtraStatus(), status.name());

        if (filename != null) {
            i.putExtra(getExtraFilename(), filename);
        }

        if (playlistId != null) {
            i.putExtra(getExtraPlaylistId(), playlistId);
        }

        broadcaster.sendBroadcast(i);
    }

    /**
     * The field serves this instance and its broadcasts, and the preference serves the static
     * readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        writeStatus(getPrefKeyStatus(), status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(getPreferencesName(), MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Intents sent to this service must use these exact strings, built from getActionPrefix, or
     * onHandleIntent ignores them.
     */
    private static String getActionLoad() {
        return getActionPrefix() + "action.LOAD";
    }

    private static String getActionExpand() {
        return getActionPrefix() + "action.EXPAND";
    }

    private static String getActionSave() {
        return getActionPrefix() + "action.SAVE";
    }

    private static String getActionCancel() {
        return getActionPrefix() + "action.CANCEL";
    }

    private static String getPlaylistLoaded() {
        return getBroadcastPrefix() + "PLAYLIST_LOADED";
    }

    private static String getPlaylistNotLoaded() {
        return getBroadcastPrefix() + "PLAYLIST_NOT_LOADED";
    }

    private static String getPlaylistExpanded() {
        return getBroadcastPrefix() + "PLAYLIST_EXPANDED";
    }

    private static String getPlaylistSaved() {
        return getBroadcastPrefix() + "PLAYLIST_SAVED";
    }

    private static String getError() {
        return getBroadcastPrefix() + "ERROR";
    }

    private static String getBaseName() {
        return "com.norretia.roddyricch.thebox.popular.song.Audioplayer_1593993292_9440876062";
    }

    private static String getPreferencesName() {
        return getBaseName() + ".PlaylistManager";
    }

    private static String getBroadcastPrefix() {
        return getBaseName() + ".PlaylistManager.broadcast.";
    }

    /**
     * Extra keys use a fixed prefix rather than getBaseName, so senders and receivers must use
     * these literal strings.
     */
    private static String getExtraFilename() {
        return "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.FILENAME";
    }

    private static String getExtraFilesResId() {
        return "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.FILES_RES_ID";
    }

    private static String getExtraTitlesResId() {
        return "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.TITLES_RES_ID";
    }

    private static String getExtraDescriptionsResId() {
        return "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    }

    private static String getExtraTrackTypesResId() {
        return "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    private static String getExtraMaxAgeMillisecs() {
        return "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    private static String getExtraStatus() {
        return "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.STATUS";
    }

    private static String getExtraSavePlaylistAfterExpanding() {
        return "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    private static String getExtraPlaylistId() {
        return "com.norretia.roddyricch.thebox.popular.song.PlaylistManager.extra.PLAYLIST_ID";
    }

    private static String getPrefKeyStatus() {
        return "STATUS";
    }

} // Audioplayer_1593993292_9440876062_PlaylistManager
