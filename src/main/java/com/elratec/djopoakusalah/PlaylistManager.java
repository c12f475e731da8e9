package com.elratec.djopoakusalah;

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
 * Runs one intent at a time on a worker thread, so load, expand and save never overlap; only
 * CANCEL is acted on at once, in onStartCommand on the main thread.
 */
public class PlaylistManager extends IntentService{

    /**
     * Added to every broadcast below, so a receiver's IntentFilter must list this category as
     * well, or the broadcast will not match it.
     */
    private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
    /**
     * Used as the whole SharedPreferences file name for the status. Changing it leaves the saved
     * status behind, and readStatus then returns UNKNOWN.
     */
    private static final String DEFAULT_PREF_PREFIX =
            "com.elratec.djopoakusalah.Audioplayer_1593244222_c08167e449.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";
    private static final String ACTION_PREFIX =
            "com.elratec.djopoakusalah.Audioplayer_1593244222_c08167e449.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String  BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String  BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String  BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String  BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String  BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extras use a different prefix from actions, so senders must use these constants rather than
     * build names from ACTION_PREFIX.
     */
    public static final String  EXTRA_PREFIX = "com.elratec.djopoakusalah.PlaylistManager.";
    public static final String  EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String  EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String  EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String  EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String  EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String  EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String  EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String  EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Read with getLongExtra, so the value must be put as a long. An int put under this key is not
     * found, and the 24-hour default applies.
     */
    public static final String  EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * is never reset, so a CANCEL affects every later request this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus. Broadcasts read it here instead of
     * reading the preference back.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced on each load or save so that onDestroy and onStartCommand can flag whichever loader
     * is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set in onCreate. Every broadcast method relies on it being non-null.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Shared by every instance and by callers through the static accessors; set only after a
     * successful load or expand.
     */
    private static Playlist loadedPlaylist;

    /**
     * Creates an intent that will load a playlist when started on this service.
     *
     * @return the intent
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates this service.
     */
    public PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("PlaylistManager");
    }

    /**
     * Saves an updated status to a preference.
     *
     * @param status the updated status
     */
    private void setStatus(LoadStatus status) {
        // The field is written before the preference, so a broadcast sent right after setStatus
        // carries the same value that readStatus will return.
        this.status = status;
        saveStatus(PREF_STATUS_KEY, status);
    }

    /**
     * Reads a saved status from a preference.
     *
     * @return the saved status
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        // Returned when no status has been saved yet.
        LoadStatus defaultStatus = LoadStatus.UNKNOWN;
        // Static and keyed only by file name, so any context of the app reads the same status the
        // service wrote.
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                DEFAULT_PREF_PREFIX, MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREF_STATUS_KEY)) {
            String s = settings.getString(PREF_STATUS_KEY, defaultStatus.name());
            // valueOf throws if the stored string no longer names a LoadStatus constant.
            return LoadStatus.valueOf(s);
        }
        return defaultStatus;
    }

    /**
     * All actions and broadcast names of this service begin with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Returns true if and only if the playlist is known to be still expanding.
     * <p/>
     * A caller who needs to know this must not assume that it stays constant,
     * even if only on the calling thread -- it could change at any time, even
     * synchronously.
     *
     * @return true if and only if the playlist is known to be still expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // EXPANDING counts as both loading and saving, because an expand may be followed by a
        // save.
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    /**
     * Returns true if and only if the playlist is known to be still loading.
     * <p/>
     * A caller who needs to know this must not assume that it stays constant,
     * even if only on the calling thread -- it could change at any time, even
     * synchronously.
     *
     * @return true if and only if the playlist is known to be still loading
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        // LOADING and EXPANDING both count as loading.
        LoadStatus s = readStatus(contextWrapper);
        return (s == LoadStatus.LOADING) || (s == LoadStatus.EXPANDING);
    }

    /**
     * Returns true if and only if the playlist is known to be still saving.
     * <p/>
     * A caller who needs to know this must not assume that it stays constant,
     * even if only on the calling thread -- it could change at any time, even
     * synchronously.
     *
     * @return true if and only if the playlist is known to be still saving
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus s = readStatus(contextWrapper);
        return (s == LoadStatus.SAVING) || (s == LoadStatus.EXPANDING);
    }

    /**
     * Saves an updated status value in a preference.
     *
     * @param name name of the preference
     * @param value the updated status value
     */
    private void saveStatus(String name, LoadStatus value) {
        SharedPreferences settings = getSharedPreferences(
                DEFAULT_PREF_PREFIX, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // Written synchronously so that readStatus on another thread sees the new value as
                // soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error as well as the last known status and any related IDs.
     *
     * @param fileName if non-null, represents the filename associated with the error
     * @param id if non-null, represents the ID associated with the error
     */
    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        // Sends the status held in memory, which matches the last value written by setStatus.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        // Delivered only inside this process by LocalBroadcastManager.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts success in saving a Playlist.
     *
     * @param fileName file to which the playlist was saved.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Loads a playlist synchronously, then returns it if the load was successful.
     *
     * @param fileName file to the playlist to load
     * @return the loaded playlist, or null if no playlist could be loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist p = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // FileNotFoundException must be caught before IOException, its superclass, or the code
            // does not compile.
            try {
                // The time is taken before loading, so a slow load doesn't make the file look
                // older than it was when the request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A cancelled load sets no status here. onHandleIntent then reports
                // CANCELLED_LOADING.
                if ((!playlistLoader.isCancelled()) &&
                    playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    // A negative age, meaning a timestamp in the future, is treated as stale.
                    long playlistAge = now - playlistLoader.timestamp;
                    // A max age of zero or less turns off the age check.
                    if ((maxAgeMillisecs <= 0) ||
                            ((0 <= playlistAge) && (playlistAge <= maxAgeMillisecs))) {
                        // AudioService is told only about a fresh playlist; a stale one is dropped
                        // and null is returned.
                        p = new Playlist(playlistLoader, this);
                        // For example, with now at 100000, a timestamp of 40000 and a max age of
                        // 86400000, the age is 60000 and the playlist is FRESH.
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        // Null for a stale, failed, missing or cancelled load.
        return p;
    }

    /**
     * Saves a playlist synchronously to a file.
     *
     * @param playlist the playlist being saved
     * @param fileName the file to which the playlist is to be saved
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Assumed to fail until save returns, so an empty name, a null playlist or an IOException
        // all end in ERROR_SAVING and an error broadcast.
        boolean errorSaving = true;
        // Only the empty string is rejected; a name made of blanks is passed to save.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(LoadStatus.SAVING);
            // Stored in the field so that onStartCommand can flag this saver on CANCEL. onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    errorSaving = false;
                    // SAVED is set before the broadcast so that receivers calling readStatus see
                    // the final state.
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Any path that did not reach the end of save sets ERROR_SAVING, even when no SAVING
        // status was set first.
        if (errorSaving) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Forcibly cancels loading/expanding when the service is about to be destroyed.
     */
    @Override
    public void onDestroy() {

        // Loading is only cancelled while no save is in progress.
        if (this.status != LoadStatus.SAVING) {
            // Cancel any loading that's still underway.
            if (playlistLoader != null) {
                // Only a loader that hasn't finished is marked; a finished state is left as it is.
                if ((playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING) ||
                    (playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // Cancel any expanding that's still underway:
        if (playlistExpander != null) {
            if ((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) ||
                (playlistExpander.state ==
                    Playlist.PlaylistExpander.ExpandState.RUNNING)) {
                // The expander is cancelled even while saving, unlike the loader above.
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Loads, expands or saves a playlist, depending on the intent's action.
     *
     * @param intent the parameters (defined by static values in the class)
     *               specifying the function to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        // A null intent is ignored and leaves the status as it was.
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is saved before any checks, so readers see it even if the request fails
                // at once.
                setStatus(LoadStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is 24 hours. createLoadIntent always passes 0, which
                // accepts any age.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Rejected before loadPlaylist, so no loader is created for this request.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {

                    playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Checks the loader and expander flags too, because onStartCommand sets those
                    // directly and a load can end early without raising an exception.
                    boolean cancelled = this.cancelled ||
                                        ((playlistLoader != null) &&
                                                playlistLoader.isCancelled()) ||
                                        ((playlistExpander != null) &&
                                                playlistExpander.isCancelled());

                    // This is reported even if loadPlaylist finished as FRESH and has already told
                    // AudioService. In that case loadedPlaylist is not replaced.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // The status was already set while loading.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(BROADCAST_CATEGORY);
                        // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(loadIntent);
                    } else if (playlist != null) {
                        // Return the full loaded playlist.
                        Intent loadedIntent = new Intent();

                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(BROADCAST_CATEGORY);

                        // Stored before the broadcast so receivers can read it with
                        // getLoadedPlaylist.
                        loadedPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // The playlist from an earlier load or expand, or from setLoadedPlaylist. If it is
                // null, the request ends in ERROR_EXPANDING with no ID.
                Playlist oldPlaylist = PlaylistManager.loadedPlaylist;
                String id = null;

                if (oldPlaylist != null) {
                    id = oldPlaylist.id;

                    // A missing resource ID stays 0, and getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(saveFilename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        // Nothing is expanded; the cancellation is reported once, below.
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored before the resource arrays are read, so a
                            // CANCEL that arrives during expansion flags this expander and not an
                            // older one.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                if (playlistExpander != null) {
                                    // Copies the fields that the expander's constructor does not
                                    // take, so they carry over to the expanded playlist.
                                    playlistExpander.author = oldPlaylist.author;
                                    playlistExpander.artwork = oldPlaylist.artwork;
                                    playlistExpander.description = oldPlaylist.description;
                                    playlistExpander.category = oldPlaylist.category;
                                    playlist = playlistExpander.expand(
                                            files, titles, descs, trackTypes).toPlaylist();
                                }
                            }
                        }
                    }

                    // Checked before playlist because a cancelled expand may still have produced a
                    // playlist.
                    if (this.cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        // A cancelled expand leaves loadedPlaylist unchanged and skips any save.
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is given the playlist from before expansion, not the
                        // expanded one.
                        AudioService.onPlaylistExpanded (oldPlaylist);
                        // At this point, we know that the load was successful,
                        // so we can tell the AudioService so.
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(BROADCAST_CATEGORY);

                            // The expanded playlist replaces the shared one before the broadcast
                            // and before any save.
                            loadedPlaylist = playlist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Only reached for a successful, uncancelled expand.
                        if (saveAfterExpanding) {
                            // Saves the expanded playlist; setStatus then moves the status on from
                            // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        // Reached when getResources returns null, so no expansion ran.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // There was no loaded playlist to expand, so no ID is sent.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; setting it here covers the moment before the
                // checks run.
                setStatus(LoadStatus.SAVING);
                // If no playlist has been loaded this passes null, and the save ends in
                // ERROR_SAVING.
                savePlaylist(PlaylistManager.loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is already flagged in onStartCommand().
            }
        }
    }

    /**
     * Does instantaneous flagging of cancellation when the service is being
     * stopped, then uses the default handling for the stopping itself.
     *
     * @param intent parameters
     * @param flags start modifiers
     * @param startId an ID for this request
     * @return a default return code
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only CANCEL is handled here. Every other action waits in the queue behind the
            // request now running.
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before the intent is queued, so a request already
                // running on the worker thread can see the flag while it runs.
                this.cancelled = true;
                // We also flag the playlist loader/expanders:
                if (playlistLoader != null) {
                    // The state is set directly, as onDestroy does, but without its PENDING or
                    // RUNNING check, so a finished loader is marked too.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Then we stop this service itself:
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
