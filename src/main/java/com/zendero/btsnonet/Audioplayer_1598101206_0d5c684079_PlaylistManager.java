/*
 * Loads a playlist from a named file, extends the in-memory playlist with entries from
 * string-array resources, and saves a playlist to a file, handling one queued intent at a time.
 * Each job records its progress as a PlaylistStatus in a field and in a private SharedPreferences
 * file. The static readers such as readStatus and isLoadingOrExpanding can therefore query that
 * progress from any context. Results go out as local broadcasts, and a successful load or expand
 * also replaces the static currentPlaylist that later expand and save jobs read. A cancel intent
 * is caught in onStartCommand on the main thread, where it flags the running loader and expander
 * while the worker thread is still busy.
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
 * As an IntentService, onHandleIntent runs each start intent in turn on one worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are the state
 * those threads share.
 */
public class Audioplayer_1598101206_0d5c684079_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the STATUS entry written by persistStatus and read by
     * readStatus.
     */
    private static final String PREF_FILE = "com.example.btsnonet.Audioplayer_1598101206_0d5c684079.PlaylistManager";

    static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static, so the last loaded or expanded playlist outlives each service instance; it is set by
     * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist, and read by the
     * expand and save jobs.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced on each load and on each save, so after a save it wraps the saved playlist rather
     * than the last loaded one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to updateStatus; broadcastError and broadcastPlaylistNotLoaded
     * copy its name into their broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent and not cleared anywhere in this class, so every later load with a
     * non-empty filename on the same instance ends in CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Builds a load request with a maximum age of 0, which turns the staleness check in
     * loadPlaylist off; without that extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String name) {

        Intent intent = new Intent(com.zendero.btsnonet.Audioplayer_1598101206_0d5c684079_PlaylistManager.ACTION_LOAD, null, context, com.zendero.btsnonet.Audioplayer_1598101206_0d5c684079_PlaylistManager.class);
        intent.putExtra(com.zendero.btsnonet.Audioplayer_1598101206_0d5c684079_PlaylistManager.EXTRA_FILENAME, name);
        intent.putExtra(com.zendero.btsnonet.Audioplayer_1598101206_0d5c684079_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Runs a fresh PlaylistLoader on the file and returns the built playlist, or null when loading
     * is cancelled, fails, is stale or the file is missing; each null case except cancellation
     * first sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so age measures from the start of this call back to the
                // loader's own loadedAt value.
                long loadedAt = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled loader returns null with the status still LOADING; onHandleIntent
                // then sees the cancel and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                } else {
                    // Example: a call at 100000 with loader.loadedAt 40000 gives age 60000, which
                    // is STALE for a limit of 50000; a loadedAt later than the call gives a
                    // negative age, also STALE.
                    long age = loadedAt - loader.loadedAt;

                    // A limit of 0 or less skips this test, so any age is accepted.
                    if (maxAgeMilliSecs > 0
                            && (age < 0 || age > maxAgeMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.build(this);

                    updateStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is told here, before onHandleIntent's broadcast makes this
                    // playlist current, so currentPlaylist still holds the previous one during
                    // this call.
                    com.zendero.btsnonet.AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the persisted status of PlaylistManager.
     *
     * @param context the context.
     * @return the current value for the persisted status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the preferences or the STATUS key are absent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREF_FILE,
                Context.MODE_PRIVATE);

        if (prefs != null
                && prefs.contains(PREF_KEY_STATUS)) {
            String prefsValue = prefs.getString(
                    PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException for text that is not a PlaylistStatus
            // constant name; persistStatus stores name() values.
            status = PlaylistStatus.valueOf(prefsValue);
        }

        return status;
    }

    /**
     * Gets the prefix of intent actions specific to this class.
     *
     * @return the prefix of intent actions specific to this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the currently loaded playlist.
     *
     * @param playlist the newly loaded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist directly, with no broadcast and no status change.
        currentPlaylist = playlist;
    }

    /**
     * Ends with a dot; the action and broadcast names below append to it.
     */
    private static final String ACTION_PREFIX =
            "com.example.btsnonet.Audioplayer_1598101206_0d5c684079.PlaylistManager.";

    /**
     * Extra keys use their own prefix, separate from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX =
            "com.example.btsnonet.PlaylistManager.extra.";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * This and the next three extras name string-array resources that the expand job reads; a
     * missing extra reads as id 0.
     */
    static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Carries a PlaylistStatus name on the not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Gets the current in-memory copy of the playlist.
     *
     * @return the current in-memory copy of the playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether PlaylistManager is busy expanding the playlist.
     *
     * @param context the context.
     * @return {@code true} if PlaylistManager is busy expanding - {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value rather than the status field, so it answers without a running
        // service instance.
        return readStatus(context)
                == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether PlaylistManager is busy loading or expanding.
     *
     * @param context the context.
     * @return {@code true} if PlaylistManager is busy loading or expanding the playlist - {@code false} otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether PlaylistManager is busy saving the playlist.
     *
     * @param context the context.
     * @return {@code true} if PlaylistManager is busy saving or expanding the playlist - {@code false} otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts too, because an expand job may call savePlaylist when it finishes.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("unused")
    public Audioplayer_1598101206_0d5c684079_PlaylistManager() {
        // The name passed to super labels the worker thread IntentService creates.
        super("Audioplayer_1598101206_0d5c684079_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled; every broadcast helper sends through it, so the
        // broadcasts stay inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so it is left alone and only
        // a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isRunning() || loader.isPending())) {
                // Cancels by setting the loader's state field directly, as onStartCommand does.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even a rejected request
                // passes through LOADING.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty name fails at once with ERROR_LOADING and an error broadcast
                // without a playlist id.
                if (filename == null
                        || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over a result: a built playlist is dropped and
                    // currentPlaylist stays unchanged; an expander left cancelled by an earlier
                    // expand also leads here.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The broadcast carries whatever status loadPlaylist left: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Copied once into a local so the whole job works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist currentlyLoadedPlaylist = currentPlaylist;

                String playlistId = null;

                if (currentlyLoadedPlaylist != null) {
                    playlistId = currentlyLoadedPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one passes this test, and
                    // savePlaylist then ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentlyLoadedPlaylist.id);
                    } else if (currentlyLoadedPlaylist != null) {
                        Resources playlistResources = getResources();

                        if (playlistResources != null) {
                            // The expander starts from the current playlist's id and source and
                            // takes its four lists before expand is called with the four resource
                            // arrays and build makes the new playlist.
                            expander = new Playlist.PlaylistExpander(
                                    currentlyLoadedPlaylist.id,
                                    currentlyLoadedPlaylist.source);

                            if (expander != null) {
                                String[] files = playlistResources.getStringArray(filesResId);
                                String[] titles = playlistResources.getStringArray(titlesResId);
                                String[] descriptions = playlistResources.getStringArray(descriptionsResId);
                                String[] trackTypes = playlistResources.getStringArray(trackTypesResId);

                                expander.fileNames = currentlyLoadedPlaylist.fileNames;
                                expander.titles = currentlyLoadedPlaylist.titles;
                                expander.descriptions = currentlyLoadedPlaylist.descriptions;
                                expander.trackTypes = currentlyLoadedPlaylist.trackTypes;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins even when build returned a playlist, which is then
                    // dropped.
                    if (expander != null
                            && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist. The broadcast below
                        // carries the same one and makes it current.
                        com.zendero.btsnonet.AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        // Saving runs on the same worker thread, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries only the status.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                Playlist currentlyLoadedPlaylist = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves the shared playlist; savePlaylist deals with a null playlist or filename.
                savePlaylist(currentlyLoadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader and broadcasts success, or sets
     * ERROR_SAVING and broadcasts an error when the playlist or name is missing or the write
     * throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
            || filename == null
                || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, which is why onDestroy checks for SAVING before
            // cancelling the loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the preferences are updated together, so the static readers and the broadcasts
     * report the same status.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on this worker thread, so a readStatus right after
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent
                    .setAction(BROADCAST_PLAYLIST_LOADED)
                    .addCategory(Intent.CATEGORY_DEFAULT);

            // Made current before sending, so a receiver that calls getCurrentPlaylist gets this
            // playlist.
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Unlike the loaded broadcast, this leaves currentPlaylist unchanged and adds no playlist id.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent
                    .setAction(BROADCAST_PLAYLIST_EXPANDED)
                    .addCategory(Intent.CATEGORY_DEFAULT);

            // Made current before sending, as in broadcastPlaylistLoaded; this broadcast has the
            // id but no filename.
            currentPlaylist = expandedPlaylist;

            broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    expandedPlaylist.id);

            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sends only the filename; the saved playlist is not made current here.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction(BROADCAST_PLAYLIST_SAVED)
                .addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);

    }

    /**
     * Callers set the status first, so EXTRA_STATUS carries the reason; a null filename or id is
     * left out, so receivers must check for each extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the service is started, ahead of the worker's queue,
        // so it can flag a job the worker is still running.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancel checks on the
            // loader and expander.
            stopSelf();
        }

        // super is called for every intent, cancel included, so IntentService queues it like any
        // other.
        return super.onStartCommand(intent, flags, startId);
    }
}
