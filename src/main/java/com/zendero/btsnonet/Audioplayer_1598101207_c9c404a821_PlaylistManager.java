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
 * A service that loads, expands and saves playlists in the background.
 */
public class Audioplayer_1598101207_c9c404a821_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all start with getPrefix(), so they share one namespace.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Parameters
    private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys are full literal strings, not built from getPrefix(). Senders and this class must
     * use these same constants.
     */
    private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance. It is written by setCurrentPlaylist
     * and by successful loads and expands.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * Prepares an intent for loading a playlist file asynchronously
     * @param context
     * @param filename
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101207_c9c404a821_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check. Without this extra, onHandleIntent uses
        // 86400000 ms (24 h).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1598101207_c9c404a821_PlaylistManager() {
        // IntentService uses this name for its worker thread. The UNKNOWN status set next lives
        // only in memory and is not persisted.
        super("Audioplayer_1598101207_c9c404a821_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Loads a playlist file and checks whether it is fresh. A playlist file is considered stale
     * if it is older than the maximum age (a maximum age of 0 or less disables the check).
     * @param filename
     * @param maxAge in milliseconds
     * @return the playlist if fresh, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler!=null) {

            try {
                // The time is taken before loading, so the load itself does not add to the file's
                // age.
                final long now = System.currentTimeMillis();

                fileHandler.load(this, filename);

                // if cancelled or failed, don't read the file,
                // because it could be partially loaded, leaving the playlist in an inconsistent state
                if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                    // A failed load sets ERROR_LOADING; a cancelled load keeps the status set by the caller.
                    if (!fileHandler.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Check age in milliseconds
                final long fileAge = now - fileHandler.lastModified;
                // Example: maxAge 500 and a file modified 1000 ms ago is STALE. A modification
                // time in the future (fileAge < 0) is also STALE.
                if (maxAge > 0) {
                    if (fileAge < 0 || fileAge > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                result = fileHandler.read(this);
                setStatus(PlaylistStatus.FRESH);

                // Status is already FRESH when AudioService is told.
                AudioService.onPlaylistLoaded(result);

            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Gets the status of the most recent asynchronous operation
     * @param context
     * @return status - PlaylistStatus.UNKNOWN if nothing has happened yet
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This preferences name must match the one in saveStatus. Reading the persisted value lets
        // callers check status without a service instance.
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.zendero.btsnonet.Audioplayer_1598101207_c9c404a821.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences!=null && sharedPreferences.contains("STATUS")) {
            // valueOf throws if the stored name is no longer a PlaylistStatus constant, so
            // renaming a constant breaks values already stored.
            result = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * For use in namespacing constants related to the PlaylistManager
     * @return prefix of the action and broadcast names
     */
    public static String getPrefix() {
        // The trailing dot separates the prefix from the action or broadcast suffix.
        return "com.zendero.btsnonet.Audioplayer_1598101207_c9c404a821.PlaylistManager.";
    }

    /**
     * Sets the playlist that the next asynchronous operations work on.
     * @param newPlaylist
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        // ACTION_SAVE and ACTION_EXPAND read this value when their intent is handled, not when it
        // is sent.
        currentPlaylist = newPlaylist;
    }

    /**
     * Saves a playlist to a file. Reports an error if the playlist or the filename is missing
     * or if saving fails.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or a null playlist, skips SAVING and goes straight to
        // ERROR_SAVING plus an error broadcast.
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);

            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler==null) {
                return;
            }
            try {
                fileHandler.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error path.
                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null); // notifies listeners so the UI can show the error
    }

    /**
     * Stores the current status (and persists it)
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted so the static isExpanding and similar checks can see it.
        // commit() writes synchronously on the worker thread.
        saveStatus("STATUS", status);
    }

    /**
     * Notifies listeners that the playlist has been saved.
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Persists the status of the most recent asynchronous operation in the shared preferences.
     * @param key
     * @param status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(
                "com.zendero.btsnonet.Audioplayer_1598101207_c9c404a821.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences!=null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor!=null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     * @param filename - the name of the playlist file associated with the error
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status, so setStatus must be called before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is there an active attempt to expand the tracks in a playlist?
     * @param context
     * @return isExpanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context)==PlaylistStatus.EXPANDING;
    }

    /**
     * Is there an active attempt to load or expand a playlist?
     * @param context
     * @return isLoadingOrExpanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // These checks read the last persisted status. A run that stops before setting another
        // status leaves LOADING or EXPANDING in place.
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * Is there an active attempt to save or expand a playlist?
     * @param context
     * @return isSavingOrExpanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent runs only after onCreate, so every broadcast sees a non-null broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // except during save operations, cancel a running loader
        if (status!=PlaylistStatus.SAVING && fileHandler!=null && (fileHandler.isRunning() || fileHandler.isPending())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // cancel a running expander
        if (expander!=null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 h, used when the intent has no max age extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers STALE, NOT_FOUND and ERROR_LOADING. It also covers a cancelled
                // loader, which leaves the status at LOADING.
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // don't use the playlist if loading or expanding was cancelled in the meantime
                if (cancelled || (fileHandler!=null && fileHandler.isCancelled()) || (expander!=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // will be null if the playlist was not loaded
                if (playlist!=null) {
                    if (playlist!=null) {
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // set static member
                        currentPlaylist = playlist;

                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistLoadedIntent);
                    }

                } else {
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why the load failed.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);

                // work on the playlist that is current now, even if another one is set meanwhile
                final Playlist original = currentPlaylist;
                if (original!=null) {
                    final String playlistId = original.id;

                    // The default 0 is not a valid resource id, and getStringArray throws
                    // Resources.NotFoundException for it. All four ids are required.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still counts as non-empty here. A save requested without a
                    // filename therefore ends in ERROR_SAVING.
                    final boolean isProgrammaticallyGenerated = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);

                    } else if (original!=null) { // Load the track info associated with each track.
                        final Resources resources = getResources();
                        if (resources!=null) {
                            // The expander takes the original playlist's id and name, and its
                            // settings are copied over before expanding.
                            this.expander = new Playlist.PlaylistExpander(original.id, original.name);

                            if (this.expander!=null) {
                                // the track data comes from the string array resources passed in the intent
                                final String[] fileLocations = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy the settings of the playlist to the expander
                                this.expander.sortOrder = original.sortOrder;
                                this.expander.shuffleMode = original.shuffleMode;
                                this.expander.repeatMode = original.repeatMode;
                                this.expander.autoAdvance = original.autoAdvance;

                                // this method already runs in the background, so expand synchronously
                                playlist = expander.addTracks(fileLocations, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }

                    // if cancelled during expanding, don't do anything with the playlist, because it could be partially expanded
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // will be null if the playlist could not be expanded
                    if (playlist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist!=null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before the broadcast so receivers see the
                            // expanded playlist.
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistExpandedIntent);
                        }

                        // The status goes from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (isProgrammaticallyGenerated) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // With no current playlist there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // saves the current playlist to a file
                setStatus(PlaylistStatus.SAVING);
                // The status is already SAVING before savePlaylist checks its arguments.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            final String action = intent.getAction();
            // Cancel is handled here because onHandleIntent would only reach it after the queued
            // intents. The intent still goes to super.onStartCommand and later reaches
            // onHandleIntent, where no branch matches it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler!=null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even if more intents are queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
