package com.zendero.btsnonet;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 *
 */
public class Audioplayer_1598101195_836ee3b9de_PlaylistManager extends android.app.IntentService {
    /**
     * The action for requesting the service to load a playlist
     */
    private static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101195_836ee3b9de.PlaylistManager.action.LOAD";

    /**
     * The name of the extra in the loading request storing the filename of the file to load
     */
    private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";

    /**
     * The name of the extra in the expansion request storing the integer resource ID of the files array to
     * use
     */
    private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The name of the extra in the expansion request storing the integer resource ID of the titles array to
     * use
     */
    private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The name of the extra in the expansion request storing the integer resource ID of the descriptions array
     * to use
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The name of the extra in the expansion request storing the integer resource ID of the track types array
     * to use
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The name of the extra in the loading request storing maximum age of a saved playlist in milliseconds
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The name of the extra in the expansion request specifying whether or not to save after expanding
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The action for requesting the service to save a playlist
     */
    private static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101195_836ee3b9de.PlaylistManager.action.SAVE";

    /**
     * The action for requesting the service to expand a playlist
     */
    private static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101195_836ee3b9de.PlaylistManager.action.EXPAND";

    /**
     * The action for canceling an active loading, saving or expanding request
     */
    private static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101195_836ee3b9de.PlaylistManager.action.CANCEL";

    /**
     * Prefix to use when reading or writing shared preferences of this class
     */
    private static final String PREFERENCE_KEY_PREFIX = "com.zendero.btsnonet.Audioplayer_1598101195_836ee3b9de.PlaylistManager.";

    /**
     * Name of shared preferences file used by this class
     */
    private static final String PREFERENCES = "com.zendero.btsnonet.Audioplayer_1598101195_836ee3b9de.PlaylistManager";

    /**
     * Key of the preference storing the status of loading, saving or expanding the playlist
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * The action to use in the intent broadcast when playlist loading is done
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101195_836ee3b9de.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The action to use in the intent broadcast when a playlist could not be loaded
     */
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101195_836ee3b9de.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The action to use in the intent broadcast when playlist expansion is done
     */
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101195_836ee3b9de.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The action to use in the broadcast intent when playlist saving is done
     */
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101195_836ee3b9de.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The action of the broadcast intent sent on error
     */
    private static final String BROADCAST_ACTION_ERROR = "com.zendero.btsnonet.Audioplayer_1598101195_836ee3b9de.PlaylistManager.broadcast.ERROR";

    /**
     * The name of the extra indicating the status of this manager
     */
    private static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";

    /**
     * The name of the extra indicating the unique id of a playlist
     */
    private static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The current status of this manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reference to the loader for loading and saving playlist files
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Reference to the playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag to request to stop the thread
     */
    private volatile boolean cancelled;

    /**
     * The responsible broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The loaded playlist, expanded or imported
     */
    private static Playlist currentPlaylist;

    /**
     * The max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101195_836ee3b9de_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPreferenceKeyPrefix() {
        return PREFERENCE_KEY_PREFIX;
    }

    /**
     * Reads the last status persisted by any instance of this service. A missing key gives
     * UNKNOWN; a stored name that matches no PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Reference to getter for currently loaded playlist
     *
     * @return reference to playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reference to setter for currently loaded playlist
     *
     * @param currentPlaylist the current playlist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1598101195_836ee3b9de_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Goes by the persisted status, not the volatile field, so it can be asked without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1598101195_836ee3b9de_PlaylistManager() {
        super("Audioplayer_1598101195_836ee3b9de_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is left running, so a save is never marked cancelled here; the
        // expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            // canceling the loader if it's still running
            if (loader != null && (loader.isPending() ||
                    loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // canceling the expander if it's still running
        if (expander != null && (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time. Each branch sets its status before
     * doing any work, so readStatus callers see it early.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent the limit is 24 h = 86,400,000 ms; createLoadIntent always
                // sends 0, which means no limit.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A null or empty name fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // loading counts as cancelled if requested or if the loader or expander was cancelled
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. A read that failed or was cancelled inside the loader
                        // leaves LOADING.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion always starts from the current playlist; with none set it ends in
                // ERROR_EXPANDING with no id in the broadcast.
                Playlist importedPlaylist = getCurrentPlaylist();
                if (importedPlaylist != null) {
                    final String importedPlaylistId = importedPlaylist.id;
                    // All four ids must be supplied, because the default 0 is not a valid resource
                    // id for getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check but is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, importedPlaylist.id);
                    } else if (importedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it from
                            // the main thread.
                            expander = new Playlist.PlaylistExpander(importedPlaylist.id,
                                    importedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copying properties of the imported playlist
                                expander.author = importedPlaylist.author;
                                expander.description = importedPlaylist.description;
                                expander.annotation = importedPlaylist.annotation;
                                expander.image = importedPlaylist.image;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built just before a
                    // cancel is thrown away.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, importedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist; it becomes current only in
                        // the broadcast that follows.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // Saving runs after the broadcast and replaces the EXPANDED status
                            // with SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, importedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand that is already running on the worker thread. cancelled is never reset, so it
        // stays true for the rest of this instance.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even if other start requests are
            // pending.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces the loader field so that a cancel targets this read. Returns null unless the file
     * was read and is fresh enough.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the age is measured from when the request
                // started, not from when reading ended.
                final long time = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = time - loader.timestamp;
                    // Example: with a limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                    // STALE and yields null. A negative age, meaning a timestamp later than now,
                    // also counts as stale.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    /**
     * Reuses the loader field for the writer; onDestroy leaves it alone while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates both the field used in broadcasts and the persisted value read by readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the next step
                // broadcasts it.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(result);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(result);
        }
    }

    private void broadcastSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // adding some extras for identifying the intent
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it is at call time, so callers set the error status before
        // calling this.
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }
}
