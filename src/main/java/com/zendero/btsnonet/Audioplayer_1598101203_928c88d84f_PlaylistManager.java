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
 * Runs as an IntentService, so onHandleIntent handles one LOAD, EXPAND or SAVE at a time on a
 * worker thread, while onStartCommand runs on the main thread. CANCEL is acted on in
 * onStartCommand so that it reaches a job that is already running. That is why the fields shared
 * between the two threads are volatile.
 */
public class Audioplayer_1598101203_928c88d84f_PlaylistManager extends IntentService {
    // Broadcasts sent by this service
    static final String BROADCAST_ERROR = "com.zendero.btsnonet.Audioplayer_1598101203_928c88d84f.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101203_928c88d84f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101203_928c88d84f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101203_928c88d84f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101203_928c88d84f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // The actions and their intent extras
    private static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101203_928c88d84f.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101203_928c88d84f.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101203_928c88d84f.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101203_928c88d84f.PlaylistManager.action.SAVE";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The status is kept in this private preferences file as well as in the field, so the static
     * is* helpers can read it through any context without a service instance. A value written
     * before the process ended stays until the next setStatus.
     */
    private static final String PREFS_FILE_NAME = "com.zendero.btsnonet.Audioplayer_1598101203_928c88d84f.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    // The currently loaded playlist
    private static Playlist currentPlaylist = null;
    // Local broadcaster
    private LocalBroadcastManager mBroadcastManager;
    // Set to true when playlist loading or expanding are cancelled
    private volatile boolean cancelled;
    /** The expander used for expanding a playlist */
    private volatile Playlist.PlaylistExpander expander;
    /** The loader used for loading and saving a playlist */
    private volatile Playlist.PlaylistLoader loader;
    // The status of the currentPlaylist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loads a playlist and sets its status. Returns the loaded playlist,
    // or null if playlist could not be loaded.
    private Playlist loadPlaylist(String filename, long max_age) {
        // Stays null on every path except a fresh, successful load. Callers treat null as not
        // loaded and read the status to learn why.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // FileNotFoundException is a subclass of IOException. Catching it separately is what
            // tells NOT_FOUND apart from ERROR_LOADING.
            try {
                // Timestamp before load
                long loadstart = System.currentTimeMillis();

                // Load the playlist file
                loader.load(this, filename);

                // If load was cancelled or failed then return null as the playlist

                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancel, or a failure without an exception, leaves the status unchanged,
                    // normally at LOADING.
                    return playlist;
                }

                // Playlist was loaded successfully
                // Step 1: Check its age

                long age = loadstart - loader.timestamp;
                // A max_age of 0 or less disables the check. A file timestamp later than loadstart
                // gives a negative age and also counts as stale. Example: with max_age 86400000
                // and a file saved 25 hours earlier, age is 90000000, so the result is STALE.
                if (max_age > 0 && (age < 0 || age > max_age)) {
                    // Playlist is stale, set status and return null as playlist
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Step 2: Get the playlist from the loader and set its status
                playlist = loader.toPlaylist(this);
                // FRESH is written before AudioService is told and before the LOADED broadcast.
                // currentPlaylist is only set later, in broadcastPlaylistLoaded.
                setStatus(PlaylistStatus.FRESH);

                // Hand the loaded playlist to the audio service

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // Playlist file does not exist, set the status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Playlist has a problem, set the status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Reads the current status from shared preferences */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Renaming a constant therefore breaks reading any value stored under the
            // old name.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Writes the given playlist to file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is rejected here. This also covers an EXPAND with
        // save-after-expanding set but no filename. A null filename leaves EXTRA_FILENAME out of
        // the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            // playlist or filename is missing
            // set status
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Send a broadcast
            broadcastError(filename, null);
            return;
        }

        // Playlist is not null
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        // Only a successful save broadcasts SAVED. Every failure ends in the error broadcast below
        // with status ERROR_SAVING.
        try {
            // Attempt to save

            loader.save(this, filename);

            // Saved successfully
            // Set save status
            setStatus(PlaylistStatus.SAVED);

            // Send a broadcast
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            // Saving unsuccessful, set status
            setStatus(PlaylistStatus.ERROR_SAVING);
        }

        // Send a broadcast
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together. broadcastError and the NOT_LOADED broadcast
     * read the field, so the status must be set before sending them.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Save value in preferences
        putStatusPref(PREFS_STATUS_KEY, status);
    }

    /** Broadcasts that the given playlist file has been saved */
    private void broadcastPlaylistSaved(String filename) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Populate extras: name of the playlist file which has been saved
        bcast.putExtra(EXTRA_FILENAME, filename); // string

        // Send the local broadcast
        mBroadcastManager.sendBroadcast(bcast);
    }

    /** Saves status to preferences */
    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() returns only after the write to disk, so the stored status survives the
                // process ending right after this call.
                editor.commit();
            }
        }
    }

    /** Broadcasts that there was an error */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Populate extras: current status
        bcast.putExtra(EXTRA_STATUS, status.name());

        // Populate extras: optional name of the playlist file which caused the error
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename); // string
        }

        // Populate extras: optional playlist ID of the playlist which caused the error
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); // string
        }

        // Send the local broadcast
        mBroadcastManager.sendBroadcast(bcast);
    }

    /** Returns the current playlist */
    static Playlist getCurrentPlaylist() {
        // Static, so shared by every instance in the process. It changes only after a successful
        // load or expand, or through setCurrentPlaylist.
        return currentPlaylist;
    }

    /** Returns true if playlist state is EXPANDING */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /** Returns true if playlist state is LOADING or EXPANDING */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** Returns true if playlist state is SAVING or EXPANDING */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns an Intent ready to be submitted to this service
     * with the command to load the specified filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101203_928c88d84f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check. An intent sent without this extra gets
        // the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Returns the action prefix for Intents */
    public static String getActionPrefix() {
        // Must match the prefix of every ACTION_ and BROADCAST_ constant above. The EXTRA_ keys
        // use a shorter prefix and do not start with it.
        return "com.zendero.btsnonet.Audioplayer_1598101203_928c88d84f.PlaylistManager.";
    }

    /** Sets the current playlist */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1598101203_928c88d84f_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1598101203_928c88d84f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // The broadcast helpers dereference mBroadcastManager. onCreate runs before any intent is
        // delivered, so it is set in time.
        super.onCreate();
        // Get the local broadcast manager instance
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is never cancelled here. The loader is cancelled only when it is still
        // loading or parsing.
        if (status != PlaylistStatus.SAVING) {
            // playlistManager is not saving
            // The loader can be cancelled

            if (loader != null) {
                if (loader.isLoading() || loader.isParsing()) {
                    // Loader is still busy, so cancel it
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null) {
            // Signal that expander should cancel
            if (expander.isLoading() || expander.isExpanding()) {
                // Expander is still busy, so cancel it
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // Handles:
    // ACTION_LOAD
    // ACTION_SAVE
    // ACTION_EXPAND
    // ACTION_CANCEL

    /**
     * Upon successful completion of the requested operation,
     * as appropriate, either sends BROADCAST_PLAYLIST_EXPANDED
     * with EXTRA_PLAYLIST_ID = playlist.id
     * or
     * sends BROADCAST_PLAYLIST_LOADED
     * with EXTRA_FILENAME = filename.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Without EXTRA_MAX_AGE_MILLISECS the limit is 1000*60*60*24 = 86,400,000 ms, which is
            // one day. This fits in an int before being widened to long.
            setStatus(PlaylistStatus.LOADING);

            // Load the playlist file
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            // A missing or empty filename gives ERROR_LOADING with no load attempted. The cancel
            // check below wins over a result, so a load cancelled after it finished still reports
            // CANCELLED_LOADING.
            if (filename != null && !"".equals(filename)) {
                // Filename was provided
                final Playlist playlist = loadPlaylist(filename, max_age);
                // Check if it was cancelled
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Send an error broadcast
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Send a broadcast
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // not cancelled, not loaded though still valid filename
                    // send a different broadcast to say that playlist could
                    // not be loaded
                    Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Populate extras: status and filename
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING. It can also still be
                    // LOADING when the loader failed without throwing.
                    bcast.putExtra(EXTRA_FILENAME, filename);

                    // Send the local broadcast
                    mBroadcastManager.sendBroadcast(bcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // Send an error broadcast
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Collect arguments for expanding
            final Playlist playlist = currentPlaylist;

            // With no current playlist, the error broadcast carries neither a filename nor a
            // playlist id.
            if (playlist == null) {
                // Nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Read before expanding so that the error broadcasts below can name the playlist.
            final String playlistId = playlist.id;

            // Res IDs for the arrays that hold information about the playlist
            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // Callers must send all four array ids. The 0 default names no resource.
            final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // The filename to save the expanded playlist to, after it's expanded
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Whether to save the expanded playlist to file
            final boolean save_after_expanding = (!"".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // Send an error broadcast
                broadcastError(null, playlist.id);
            } else if (playlist != null) {
                // Arguments OK

                // Get the application's resources which hold the playlist arrays
                final Resources r = getResources();
                if (r != null) {
                    // Instantiate expander
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        // Gather required information about the playlist from r
                        final String[] files = r.getStringArray(files_res_id);
                        final String[] titles = r.getStringArray(titles_res_id);
                        final String[] descriptions = r.getStringArray(descriptions_res_id);
                        final String[] track_types = r.getStringArray(track_types_res_id);

                        // Copy other required information from playlist
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.artwork = playlist.artwork;
                        expander.type = playlist.type;

                        // Expand and get the expanded playlist
                        expanded = expander.expand(files, titles, descriptions, track_types).getPlaylist();
                    }
                }
            }

            // Check if it was cancelled
            if (expander != null && expander.isCancelled()) {
                // Checked before the result, so a cancelled expander reports CANCELLED_EXPANDING
                // even if it returned a playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // Send an error broadcast
                broadcastError(null, playlistId);
                return;
            } else if (expanded != null) {
                // Expanded the playlist successfully, set status
                setStatus(PlaylistStatus.EXPANDED);

                // Let AudioService know the expanded playlist
                AudioService.onPlaylistExpanded(expanded);

                // Now, send a broadcast
                broadcastPlaylistExpanded(expanded);

                // If requested, save the expanded version
                if (save_after_expanding) {
                    // Runs after the EXPANDED broadcast, so listeners see EXPANDED first, then
                    // SAVED or ERROR. The status moves from EXPANDED to SAVING.
                    savePlaylist(expanded, filename);
                }
            } else {
                // Expanding error, set status
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Send an error broadcast
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Save operation is a two step event:
            // 1) Set status to saving
            // 2) Save
            setStatus(PlaylistStatus.SAVING);

            // Collect arguments: use the currently loaded playlist
            final Playlist playlist = currentPlaylist;
            // When nothing is loaded, currentPlaylist is null and savePlaylist ends in
            // ERROR_SAVING with an error broadcast.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Save the playlist to filename
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here as it will be handled in onStartCommand
        }
    }

    /** Broadcasts that the given playlist has been loaded */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_LOADED);
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
        // new playlist.
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Set currentPlaylist to the returned playlist
        currentPlaylist = playlist;

        // Populate the extras
        bcast.putExtra(EXTRA_FILENAME, filename);
        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        // Send the local broadcast
        mBroadcastManager.sendBroadcast(bcast);
    }

    /** Broadcasts that the given playlist has been expanded */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        // Set before sending, so receivers see the expanded playlist through getCurrentPlaylist.
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Set currentPlaylist to the returned playlist

        currentPlaylist = playlist;

        // Populate the extras: playlist id
        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        // Send the local broadcast
        mBroadcastManager.sendBroadcast(bcast);
    }

    // Called by the Android framework for every Intent - ACTION_CANCEL
    // handles cancellation.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Read by the worker thread after a load and before an expand.
            cancelled = true;

            // Cancel the operations in loader and expander
            if (loader != null) {
                // Unlike onDestroy, this sets the loader to CANCELLED even during a save.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stop self - onDestroy will be called
            stopSelf();
        }
        // The cancel intent is still passed on and queued. onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
