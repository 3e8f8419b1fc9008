/*
 * Runs load, expand and save requests for playlists one at a time on an IntentService worker
 * thread, choosing the work by the intent's action and reporting each outcome as a local
 * broadcast. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers such as getStatus and isLoadingOrExpanding can read the
 * latest status from any context. A successfully loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests take as their input. Cancel requests are
 * acted on in onStartCommand on the main thread, setting a flag and marking the active loader and
 * expander cancelled.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists on request
 * and broadcasts the outcome of each operation.
 */
public class Audioplayer_1598101196_64dcad0af8_PlaylistManager extends IntentService {

    /**
     * All action and broadcast names below are built from this prefix, which getActionPrefix
     * returns; the extras use a separate, shorter prefix.
     */
    private static final String ACTIONS_PREFIX = "com.zendero.btsnonet.Audioplayer_1598101196_64dcad0af8.PlaylistManager.";

    // Fully-qualified Actions:
    private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
    /**
     * Broadcast actions; ERROR and PLAYLIST_NOT_LOADED carry EXTRA_STATUS holding the status name
     * at the moment of sending.
     */
    private static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // Fully-qualified Extras
    private static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long by the load branch. If the extra is absent the default is 86400000 ms (24
     * hours), while createLoadIntent sets 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras are read as int resource ids of string arrays by the expand branch,
     * defaulting to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string; the expanded playlist is then
     * saved under that name.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Obtained in onCreate; every broadcast sent by this service goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by all service instances and survives the service stopping between
     * requests; set after each successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; the same applies to loader, expander and cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    /**
     * Preference key under which setStatus persists the status name.
     */
    private static final String STATUS_KEY = "STATUS";

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    public Audioplayer_1598101196_64dcad0af8_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1598101196_64dcad0af8_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     */
    static Intent createLoadIntent(Context contextWrapper, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, contextWrapper, Audioplayer_1598101196_64dcad0af8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from a file.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                long lastModified, ageMillisecs, currentTimeMillisecs;
                // The clock is read before loading, so the age is measured from when the request
                // began.
                currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load returns null without setting a status here; the
                // caller checks cancellation itself.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    lastModified = loader.lastModified;
                    ageMillisecs = currentTimeMillisecs - lastModified;
                    // Example with max age 86400000: a file modified 2 hours ago gives age
                    // 7200000, which is at most the limit, so FRESH; one modified 25 hours ago
                    // gives 90000000, so STALE. A negative age, meaning a modification time in the
                    // future, also counts as STALE unless the max age is 0 or less.
                    if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = loader.create(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller sets currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Returns the status of the most recent playlist operation.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one in saveStatus, or reads and writes would go to
        // different files. Because it reads the persisted value, this works from any
        // ContextWrapper even when no service instance exists, and it returns UNKNOWN when nothing
        // has been stored yet.
        preferences = contextWrapper.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101196_64dcad0af8.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
            if (preferences.contains(STATUS_KEY))
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Register the most current playlist
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audioplayer_1598101196_64dcad0af8_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * Saves a playlist to a file with the specified fileName.
     * {@link PlaylistStatus} will be set to indicate success or error.
     *
     * @param playlist The playlist to save.
     * @param fileName The name of the file to save.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips saving and goes straight to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving; onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                // An IOException falls through to the ERROR_SAVING path below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the status of the most recent playlist operation.
     */
    private void setStatus(PlaylistStatus status) {
        // Updates both the in-memory field, which broadcasts read for EXTRA_STATUS, and the
        // persisted copy, which the static helpers read.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Notify activities of the successful completion of a
     * {@link #ACTION_SAVE} request.  The file name will be available
     * in the {@link #EXTRA_FILENAME} extra.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.a(intent);
    }

    /**
     * Saves a playlist status indicator to SharedPreferences.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        // commit writes synchronously on this worker thread, unlike apply, which writes in the
        // background.
        preferences = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101196_64dcad0af8.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Notify activities that a playlist operation failed.
     *
     * @param fileName   The name of the file that was being processed.
     * @param playlistId The ID of the playlist that was being processed.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the current status field, so every caller sets the failure status with setStatus
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.a(intent);
    }

    /**
     * Returns the most recently registered playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if a playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any onStartCommand or onHandleIntent call, so broadcastManager is set before
        // the first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While not saving, a running or pending loader is marked cancelled; a running or pending
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
            if (loader != null)
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, playlists older than 24 hours are treated as stale.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing file name fails with ERROR_LOADING before any loader is
                // created.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Load the playlist:
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancel it if it was cancelled:
                    if ((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Notify user of successful load:
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist is registered before the broadcast, so receivers
                            // calling getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.a(broadcastIntent);
                        }
                    } else {
                        // Notify user of failed load:
                        Intent broadcastIntent = new Intent();
                        // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE
                        // or NOT_FOUND as set by loadPlaylist.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.a(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion starts from the registered playlist; if none exists, the request ends
                // in ERROR_EXPANDING with no file or playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId2 = playlist.id;
                    int idsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so the save still runs and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel request or onDestroy can stop it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(idsResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is seeded with the current playlist's files,
                                // titles, descriptions and track types before expand receives the
                                // four resource arrays.
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else expandedPlaylist = null;
                        } else expandedPlaylist = null;
                    }
                    // As in the load branch, cancellation wins over a built playlist and is
                    // reported as CANCELLED_EXPANDING.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId2);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, which is registered just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Notify user of successful expansion:
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.a(broadcastIntent);
                        }
                        // Runs after the expanded broadcast; savePlaylist then overwrites the
                        // persisted status with SAVED or ERROR_SAVING, so EXPANDED does not remain
                        // the final status.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // For a valid playlist and file name, savePlaylist sets SAVING again before
                // writing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // which is what lets a cancel reach a request already in progress; super is still
            // called, so the cancel intent is queued and does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                // If we're in the process of loading or expanding, cancel it.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
