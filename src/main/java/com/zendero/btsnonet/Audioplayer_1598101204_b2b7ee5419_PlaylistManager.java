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
 * A service running in a background/worker thread that manages the loading, saving and, where appropriate,
 * the expanding of playlists maintained by the Audio Player app.
 * <p/>
 * PlaylistManager is an IntentService, which means all its actions are processed sequentially as a queue
 * of work items.  The work itself is delegated to a {@link Playlist.PlaylistLoader} or a {@link Playlist.PlaylistExpander}.
 * A cancel request is handled as soon as it is received, by stopping the delegate worker object in use.
 */
public class Audioplayer_1598101204_b2b7ee5419_PlaylistManager extends IntentService {

    /**
     * A reference to the currently loaded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The platform calls onStartCommand and onDestroy on the main thread, while onHandleIntent
     * assigns this field on the worker thread. Volatile lets a cancel see the loader that is
     * currently in use.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onDestroy on the main thread reads it. setStatus also persists it, so other
     * components can read it through getStatus without holding this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true when a cancellation request is received
     */
    private volatile boolean cancelled;

    /**
     * This names the SharedPreferences file holding the "STATUS" key. getStatus and persistStatus
     * must use the same name.
     */
    private static final String PREFS_NAME = "com.zendero.btsnonet.Audioplayer_1598101204_b2b7ee5419.PlaylistManager";

    /**
     * Actions and broadcasts share ACTION_PREFIX, but extras use a different prefix. For example,
     * BROADCAST_ERROR is ACTION_PREFIX + "broadcast.ERROR". Senders and receivers must use these
     * constants rather than literals.
     */
    private static final String
            ACTION_PREFIX = "com.zendero.btsnonet.Audioplayer_1598101204_b2b7ee5419.PlaylistManager.",
            // Commands
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
            EXTRA_PREFIX = "com.zendero.btsnonet.PlaylistManager.extra.",
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86400000. This is the default maximum age for a LOAD intent without an
     * age extra.
     */
    private static final long MILLISECS_IN_1_DAY = 86400000L;

    /**
     * Gets the prefix shared by the Intent actions used to send commands to and receive responses from the
     * {@link com.zendero.btsnonet.Audioplayer_1598101204_b2b7ee5419_PlaylistManager} service component.
     *
     * @return Returns the prefix as a static string constant
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the current status of the Playlist manager by looking up the status value in the app's
     * SharedPreferences.
     *
     * @param ctx The application context from which to extract the SharedPreferences.
     * @return The current status, or UNKNOWN if no status found in the SharedPreferences.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string must match an enum constant name. valueOf throws
                // IllegalArgumentException for any other value, for example after a constant is
                // renamed.
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Persists a status value for a key in the app's SharedPreferences
     *
     * @param key The key for which to set the value
     * @param val The value to set
     */
    private void persistStatus(String key, PlaylistStatus val) {
        // commit() writes synchronously on the worker thread, so a getStatus call made after
        // setStatus returns already sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets the current status and saves the status to app preferences
     *
     * @param status The new status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting. broadcastError reads this field, so setStatus must
        // precede each error broadcast.
        this.status = status;
        persistStatus("STATUS", this.status);
    }

    /**
     * Returns the current playlist.  The current playlist is set when a playlist is loaded or expanded,
     * or when {@link #setCurrentPlaylist(Playlist)} is called.
     *
     * @return The current playlist, or null if no playlist is currently loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether a playlist is currently being saved on the basis of the playlist manager status stored
     * in persistent storage
     *
     * @param ctx The application context from which the status SharedPreferences can be obtained
     * @return True is the playlist manager is currently saving or expanding a playlist, or false otherwise
     */
    static boolean isSaving(ContextWrapper ctx) {
        // EXPANDING counts as saving as well, and isLoading also counts it as loading.
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether a playlist is currently being loaded or expanded on the basis of the playlist
     * manager status stored in persistent storage
     *
     * @param ctx The application context from which the status SharedPreferences can be obtained
     * @return True is the playlist manager is currently loading or expanding a playlist, or false otherwise
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether a playlist is currently being expanded.
     *
     * @param ctx The application context.
     * @return True is the playlist manager is currently expanding a playlist, or false otherwise.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist A playlist to set as current (can be null).
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Attempts to load the playlist from the given file and sets the status according to the outcome.
     *
     * @param url         The file name from where the playlist is to be loaded.
     * @param maxAgeMilli The maximum acceptable age of the playlist in milliseconds from the save time.
     *                    If maxAgeMilli is 0 or less, no age checking is performed.
     * @return The loaded playlist, or null if loading was not successful.
     */
    private Playlist loadPlaylist(String url, long maxAgeMilli) {
        // now is taken before open, so the time spent opening is not counted in the age. Example:
        // with maxAgeMilli 86400000 and savedTime = now - 90000000, age 90000000 gives STALE. A
        // negative age, meaning savedTime is in the future, is also STALE unless maxAgeMilli <= 0.
        // If the loader is cancelled or has failed, null is returned and status stays as the
        // caller set it.
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.open(this, url);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.savedTime;
                    if (maxAgeMilli <= 0 || (age >= 0 && age <= maxAgeMilli)) {
                        result = playlistLoader.readPlaylist(this);
                        // FRESH is stored and AudioService is notified before onHandleIntent sends
                        // the LOADED broadcast.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    /**
     * Method to call to request the starting of the PlaylistManager service for loading a playlist without
     * an age limit.  This static method hides the creation of the Intent from callers, who can use this method instead.
     *
     * @param callingContext The reference to the application or activity preparing the above Intent.
     * @param url            The file name of the playlist to load.
     * @return The prepared, but not yet dispatched Intent (typically, the caller will dispatch the Intent through
     * a call to Context#startService()
     */
    static Intent createLoadIntent(Context callingContext, String url) {
        // Passing 0L turns off the age check. Leaving the extra out would apply the one-day
        // default.
        Intent result = new Intent(ACTION_LOAD, null, callingContext, Audioplayer_1598101204_b2b7ee5419_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, url);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Saves the playlist into a file specified by fileName in the app's internal storage.
     *
     * @param playlist The playlist to persist.
     * @param fileName The file name under which to store the playlist in the app's private storage area
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name, or a null playlist, is reported as ERROR_SAVING. A null name is
        // left out of the error extras.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The save uses the shared loader field, so a CANCEL arriving during the save reaches
            // this loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Broadcasts to running Activities that a playlist has been saved into a specified file name
     *
     * @param fileName The name of the file to which the playlist has been saved
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    /**
     * Broadcasts to running Activities information about an error
     *
     * @param extraFilename   The (optional) file name to add as an extra to the broadcast announcing the error
     * @param extraPlaylistId The (optional) playlist id extra to pass into the broadcast
     */
    private void broadcastError(String extraFilename, String extraPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status was set last, so callers set the error status
        // before calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (extraFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, extraFilename);
        }
        if (extraPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, extraPlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Expands the specified playlist with the tracks listed in the given string array resources and broadcasts
     * the outcome.  A successfully expanded playlist becomes the current playlist.
     *
     * @param playlist           The playlist to expand.
     * @param filesResId         The id of the string array resource with the track files.
     * @param titlesResId        The id of the string array resource with the track titles.
     * @param descriptionsResId  The id of the string array resource with the track descriptions.
     * @param trackTypesResId    The id of the string array resource with the track types.
     * @param fileName           The name of the file into which the expanded playlist will be stored.
     * @param saveAfterExpanding If true, the expanded playlist will be saved into fileName.
     * @return The expanded playlist or null if the expansion was unsuccessful or cancelled.
     */
    private Playlist expandPlaylist(Playlist playlist,
                                    int filesResId,
                                    int titlesResId,
                                    int descriptionsResId,
                                    int trackTypesResId,
                                    String fileName,
                                    boolean saveAfterExpanding) {
        String playlistId = playlist.id;
        Playlist result = null;
        // cancelled is set by onStartCommand and is not cleared in this class, so every expand
        // handled afterwards by this instance reports CANCELLED_EXPANDING.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
        } else if (playlist != null) {

            Resources resources = getResources();
            if (resources != null) {

                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                String[] trackResources, trackTitleResources, trackDescriptionResources, trackTypeResources;
                if (playlistExpander != null) {

                    trackResources = resources.getStringArray(filesResId);
                    trackTitleResources = resources.getStringArray(titlesResId);
                    trackDescriptionResources = resources.getStringArray(descriptionsResId);
                    trackTypeResources = resources.getStringArray(trackTypesResId);
                    playlistExpander.description = playlist.description;
                    playlistExpander.source = playlist.source;
                    playlistExpander.category = playlist.category;
                    playlistExpander.imageUrl = playlist.imageUrl;
                    result = playlistExpander.expand(trackResources, trackTitleResources, trackDescriptionResources, trackTypeResources).build();
                }
            }
        }

        // The expander's own flag is checked after expand returns, because a cancel can arrive
        // during expansion. Any result built by then is discarded.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return null;
        }
        // The current playlist is replaced before the EXPANDED broadcast, so receivers calling
        // getCurrentPlaylist see the expanded one. An optional save follows and sets its own
        // SAVING/SAVED status with a separate broadcast.
        if (result != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(result);
            if (result != null) {
                Intent playlistExpanded = new Intent();
                playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(result);
                playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                broadcastManager.sendBroadcast(playlistExpanded);
            }
            if (saveAfterExpanding) {
                savePlaylist(result, fileName);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }

        return result;
    }

    /**
     * IntentService needs a public no-argument constructor for the platform to create it. The name
     * passed to super names the worker thread.
     */
    public Audioplayer_1598101204_b2b7ee5419_PlaylistManager() {
        super("Audioplayer_1598101204_b2b7ee5419_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is obtained here, before any onHandleIntent call, because every broadcast
        // helper dereferences it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions sent to the service.
     *
     * @param intent The intent received from the Android platform to which PlaylistManager needs to respond
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist resultPlaylist = null;
            boolean saveAfterProcessing;
            String fileName;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always puts 0L, which disables the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_1_DAY);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    resultPlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after the load returns, using the service flag and
                    // both workers' states. A cancel outranks any playlist that was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (resultPlaylist != null) {
                        if (resultPlaylist != null) {
                            Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(resultPlaylist);
                            intentPlaylistLoaded.putExtra(EXTRA_FILENAME, fileName);
                            intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcastManager.sendBroadcast(intentPlaylistLoaded);
                        }
                    } else {
                        // EXTRA_STATUS is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when
                        // the loader reported cancel or failure without throwing.
                        Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist, so a LOAD or setCurrentPlaylist must come
                // first.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Each id defaults to 0, which names no resource, so callers must supply all
                    // four ids for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the extra is true and the file name is not empty. A
                    // null name passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterProcessing = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId, fileName, saveAfterProcessing);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles the ACTION_CANCEL requests as soon as they are received: stops the loader and expander in use
     * and stops the service.
     *
     * @param intent  The intent to process
     * @param flags   Standard flags
     * @param startId Standard startId
     * @return The result of the default implementation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, before it is queued, so a cancel
        // reaches a worker that is busy in onHandleIntent. super still queues the CANCEL intent,
        // which onHandleIntent then ignores.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() with no id stops the service regardless of other pending start
                // requests.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels a loader (unless saving) or an expander that is still at work before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so destroying the service does not
        // interrupt a save in progress. An explicit CANCEL in onStartCommand still stops it.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
