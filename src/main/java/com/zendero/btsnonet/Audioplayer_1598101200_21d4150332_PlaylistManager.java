package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The PlaylistManager is an IntentService that is able to load, expand and save a
 * Playlist asynchronously. It's running on its own thread so I/O
 * and data parsing is done off the UI thread. It restricts itself to carry out
 * only one task at a time. You can issue requests for those tasks using an Intent
 * as described below.
 *
 * To make things easier, the PlaylistManager broadcasts Intents to inform your
 * app about the loading status. The broadcast Intents are all strings defined
 * below and are sent locally through a LocalBroadcastManager.
 *
 * If a Playlist is needed in several Activities or Services at once,
 * the PlaylistManager is able to cache a maximum of one Playlist in memory
 * ({@link #loadedPlaylist}). Any part of the app can then use
 * {@link #getLoadedPlaylist()} to retrieve that Playlist. If loading or expanding
 * the Playlist was successful, that static variable should not be null.
 * Subsequent loading of a Playlist replaces the existing one.
 *
 * For status checks, e.g. determine if the PlaylistManager is currently loading a
 * Playlist, call the static methods
 * {@link #isLoading(ContextWrapper)}, {@link #isExpanding(ContextWrapper)} or {@link #isSaving(ContextWrapper)}.
 *
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audioplayer_1598101200_21d4150332_PlaylistManager extends IntentService {
    /**
     * Shared by all actions and broadcasts, and exposed through getActionPrefix(). The EXTRA_*
     * keys use a different prefix, so they do not start with this string.
     */
    private static final String ACTION_PREFIX = "com.zendero.btsnonet.Audioplayer_1598101200_21d4150332.PlaylistManager.";
    // name of the SharedPreferences file that holds the current status
    private static final String PREFS_NAME = "com.zendero.btsnonet.Audioplayer_1598101200_21d4150332.PlaylistManager";

    /**
     * Creates an Intent that starts this Service to load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String param1) {
        // The explicit class means the Intent reaches only this service. A null or empty param1
        // ends in ERROR_LOADING and an error broadcast.
        Intent retVal = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101200_21d4150332_PlaylistManager.class);
        retVal.putExtra(EXTRA_FILENAME, param1);
        // Setting the EXTRA_MAX_AGE_MILLISECS to 0 will turn off the age test and reload the playlist
        // regardless of how old the file is.
        retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return retVal;
    }

    /**
     * EXTRA_MAX_AGE_MILLISECS will only prevent playlist loading if the file was last changed
     * more than EXTRA_MAX_AGE_MILLISECS ago or in the future.
     * If EXTRA_MAX_AGE_MILLISECS == 0 then the staleness of the playlist file is never tested and it's always loaded.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * ACTION_LOAD parses a playlist file and creates a Playlist object
     * from that file's content. Requires the EXTRA_FILENAME to carry the relative location
     * of the file it should load. EXTRA_MAX_AGE_MILLISECS is optional and is
     * automatically appended by createLoadIntent() to turn off the age test and
     * reload the playlist regardless of how old it is.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * ACTION_EXPAND populates a new Playlist object from the loaded Playlist and the
     * string arrays given by the *_RES_ID extras. EXTRA_FILENAME together with
     * EXTRA_SAVE_AFTER_EXPANDING tells where to save the playlist after it finished expanding.
     * @see #loadedPlaylist
     */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Saves the loaded Playlist to the location given in EXTRA_FILENAME.
     */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Cancels the running task and stops this Service.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * The relative location of the playlist file to load or save.
     */
    private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of the string arrays used for expanding.
     */
    static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_INTENT_PREFIX = ACTION_PREFIX + "broadcast.";

    // The following playlist actions are broadcast locally whenever the
    // Playlist object status changes during load, save or expand tasks.
    /**
     * The PLAYLIST_LOADED action indicates that a new Playlist was loaded successfully.
     * It carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_INTENT_PREFIX + "PLAYLIST_LOADED";
    /**
     * The PLAYLIST_NOT_LOADED action tells the app that the playlist file didn't get loaded.
     * It carries EXTRA_STATUS and EXTRA_FILENAME.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_INTENT_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * The PLAYLIST_EXPANDED action indicates that a new Playlist was expanded successfully.
     * It carries EXTRA_PLAYLIST_ID.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_INTENT_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * The PLAYLIST_SAVED action indicates that the Playlist file was saved successfully.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_INTENT_PREFIX + "PLAYLIST_SAVED";
    /**
     * The ERROR action broadcasts which playlist operation was unable to complete successfully.
     * The method {@link #getStatus(ContextWrapper)} can provide information about what error
     * occurred most recently. The Intent carries EXTRA_STATUS and, if known, EXTRA_FILENAME
     * and EXTRA_PLAYLIST_ID.
     */
    static final String BROADCAST_ERROR = BROADCAST_INTENT_PREFIX + "ERROR";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so after ACTION_CANCEL every later load or expand in this instance
     * reports a cancel.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the most recent load or save. savePlaylist replaces it, so a cancel
     * reaches only the newest one.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The loadedPlaylist is the Playlist that was loaded or expanded most recently
     * by ACTION_LOAD or ACTION_EXPAND.
     */
    private static Playlist loadedPlaylist;
    /**
     * The broadcastManager sends the status broadcasts within this app.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    // cache the most current status in memory
    // by using SharedPreferences we can also make it instantly
    // retrievable in other classes without binding to the service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The super parameter is used to name the worker thread, important only for debugging.
     */
    public Audioplayer_1598101200_21d4150332_PlaylistManager() {
        super("Audioplayer_1598101200_21d4150332_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast below can rely on this being
        // set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a pending or running loader unless it is saving, and a pending or running expander.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null) {
            // Skipped while SAVING so that a write in progress is not marked cancelled. The loader
            // has no cancel call, so its state is set directly.
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may deliver a null Intent; it is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename check so that isLoading() is true for the whole
                // task, including the error path.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000*60*60*24 = 86,400,000 ms applies only when the extra is
                // absent. createLoadIntent always sends 0, which disables the age test.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24)); // 24 hours
                // Null and empty names both fail. A null name is left out of the error broadcast;
                // an empty one is sent as "".
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylists = loadPlaylist(filename, maxAge);
                    // Checked only after loading finished, so a playlist that was read
                    // successfully is still dropped. A cancelled expander left over from an
                    // earlier expand also counts, since && binds tighter than ||.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the reader failed without throwing.
                        if (loadedPlaylists == null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.a(broadcastIntent);
                        } else {
                            //broadcast a simple notification that this playlist has been fetched
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache changes only on success; a failed load keeps the previous
                            // playlist.
                            loadedPlaylist = loadedPlaylists;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylists.id);
                            broadcastManager.a(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so that setLoadedPlaylist() on another thread cannot swap the template
                // halfway through.
                Playlist template = loadedPlaylist;
                if (template == null) {
                    // nothing has been loaded that could be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front so the cancel broadcast below can still name the playlist.
                String expandedPlaylistId = template.id;
                // All four ids are required. A missing extra yields 0, and getStringArray(0)
                // throws Resources.NotFoundException, which is not caught here.
                final int FILES_RES = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int STRINGS_RES = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int DESCRIPTIONS_RES = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int TRACK_TYPES_RES = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveLocation = intent.getStringExtra(EXTRA_FILENAME);
                // A null location passes this test; savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveLocation) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                } else if (template != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so that onStartCommand and
                        // onDestroy can cancel this expander.
                        expander = new Playlist.PlaylistExpander(template.id, template.name);
                        if (expander != null) {
                            String[] filesArray = res.getStringArray(FILES_RES);
                            String[] titlesArray = res.getStringArray(STRINGS_RES);
                            String[] descriptionsArray = res.getStringArray(DESCRIPTIONS_RES);
                            String[] trackTypesArray = res.getStringArray(TRACK_TYPES_RES);
                            // transfer the template's data to the expander
                            expander.items = template.items;
                            expander.metadata = template.metadata;
                            expander.attributes = template.attributes;
                            expander.settings = template.settings;
                            expandedPlaylist = expander.
                                    expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).
                                    getPlaylist();
                        }
                    }
                }
                // Cancellation is judged from the expander after expand() returns, so a result
                // finished before the cancel is still discarded.
                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        // the expanded playlist is now considered the new cache and used going
                        // forward until it gets replaced by yet another load operation
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent;
                        if (expandedPlaylist != null) {
                            //broadcast a simple notification that this playlist has been expanded
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, ACTION_SAVE and getLoadedPlaylist() use the expanded
                            // playlist.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.a(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast. savePlaylist then moves the status on
                        // to SAVING, and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveLocation);
                        }
                    } else {
                        // cannot broadcast PLAYLIST_EXPANDED because it wasn't successful
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, template.id);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String saveLocation = intent.getStringExtra(EXTRA_FILENAME);
                // save the previously loaded playlist or expanded playlist to
                // a different location provided by EXTRA_FILENAME
                Playlist saveMe = loadedPlaylist;
                savePlaylist(saveMe, saveLocation);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the Intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel the running task if an ACTION_CANCEL intent was sent.
            // The handler is running on its own thread, so we need a way to stop it while it's alive.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // interrupt the running task and set an instance variable
                // to reject all further actions until we get destroyed at the latest.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without an id stops the service even if more Intents are still
                // queued.
                stopSelf();
            }
        }
        // Must stay: IntentService's onStartCommand queues the Intent for onHandleIntent. That
        // includes ACTION_CANCEL, which is a no-op there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param filename where to load the playlist file from.
     *      See {@link Playlist.PlaylistLoader#readFile(Context, String)}
     *      for more information.
     * @return a Playlist object if loading succeeded.
     * Or null if the file was not found, is stale, could not be loaded or loading was cancelled.
     * In that case, status gets set to an appropriate value.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }
        try {
            // Taken before reading so the read time does not add to the age. Example: a last
            // change 25 h ago against the 24 h default gives 90,000,000 > 86,400,000, so the file
            // is STALE.
            final long loaderCreationTime = System.currentTimeMillis();
            playlistFile.readFile(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                final long mLastChangeAge = loaderCreationTime - playlistFile.lastModified;
                // A maxAge of 0 or below skips the test. A negative age means the file time lies
                // in the future, and that also counts as stale.
                if (maxAge > 0 && (mLastChangeAge < 0 || mLastChangeAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService is told on the worker thread, before the LOADED broadcast goes out.
                result = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null here when the reader was cancelled or failed without throwing; the status then
        // stays LOADING.
        return result;
    }

    /**
     * Read from SharedPreferences rather than the field so any component can check it without
     * binding. valueOf throws IllegalArgumentException if the stored name is no longer a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // gets used by other classes on different threads, can't cache it in this IntentService
        SharedPreferences playlistStatus = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The key must match the one setStatus writes; with no entry yet, the result is UNKNOWN.
        if (playlistStatus != null && playlistStatus.contains("STATUS")) {
            status = PlaylistStatus.valueOf(playlistStatus.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Null until a load or expand succeeds. Being static, it outlives this service instance.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Set the loadedPlaylist manually. WARNING: This is not synchronized with a running task,
     * use sparingly!
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1598101200_21d4150332_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        // gets used by other classes on different threads, can't cache it in this IntentService
        SharedPreferences playlistStatus = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistStatus != null) {
            SharedPreferences.Editor editor = playlistStatus.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before the broadcast that
                // follows each setStatus.
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist saveMe, String filename) {
        boolean success = false;
        // Any missing input skips the write and ends in ERROR_SAVING with an error broadcast.
        if (saveMe != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader from the last load, so a later cancel reaches this writer
            // instead.
            playlistFile = new Playlist.PlaylistLoader(saveMe);
            if (playlistFile != null) {
                try {
                    playlistFile.writeFile(this, filename);
                    success = true;
                    // notify listeners of the saved file
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(broadcastIntent);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.a(broadcastIntent);
    }

}
