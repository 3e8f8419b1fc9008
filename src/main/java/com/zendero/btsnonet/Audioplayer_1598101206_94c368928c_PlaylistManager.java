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
 * Background service that loads, expands and saves playlists,
 * and reports its progress through local broadcasts.
 */
public class Audioplayer_1598101206_94c368928c_PlaylistManager extends IntentService {
    /**
     * Loader used for loading or saving the playlist.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * Expander used for expanding the playlist.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Save a playlist to file and broadcast the result.
     *
     * @param playlist the playlist to save
     * @param fileName the name of the file to save the playlist to
     */
    private void savePlaylist(
            final Playlist playlist,
            final String fileName) {
        // Null playlist, null or empty fileName skips saving and falls through to ERROR_SAVING
        // below; a null fileName is then left out of the error broadcast.
        if ((null != playlist) && (null != fileName) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy() and onStartCommand() can reach the loader while a
            // save runs.
            loader = new Playlist.PlaylistLoader(playlist);

            if (null == loader) {
                return;
            }

            try {
                loader.save(this, fileName);
                // Status is stored before the broadcast, so a receiver calling getStatus() already
                // reads SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps the error path below for a failed precondition or an
                // IOException only.
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    // The status of this service is shared with other components through shared preferences.

    /**
     * Prefix of the action names of this service.
     */
    public static final String PREFIX =
            "com.zendero.btsnonet.Audioplayer_1598101206_94c368928c.PlaylistManager.";

    /**
     * The shared preferences key for the current status of this class
     * (as an enum 'PlaylistStatus').
     */
    private static final String STATUS =
            "STATUS";


    /**
     * The currently loaded or expanded playlist.
     * NB. Not thread safe.
     */
    private static Playlist loadedPlaylist;

    /**
     * Action command for loading a playlist.
     *
     * @see #R_string_PlaylistManager_extra_FILENAME
     * @see #R_string_PlaylistManager_extra_MAX_AGE_MILLISECS
     */
    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";

    /**
     * Filename of playlist to load.
     */
    private static final String R_string_PlaylistManager_extra_FILENAME =
            "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age before we consider the playlist stale.
     */
    private static final String R_string_PlaylistManager_extra_MAX_AGE_MILLISECS =
            "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Action command for broadcasting that the playlist has been loaded successfully.
     *
     * @see #R_string_PlaylistManager_extra_FILENAME
     * @see #R_string_PlaylistManager_extra_PLAYLIST_ID
     */
    private static final String ACTION_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Action command for broadcasting that an error has occurred or an operation was cancelled.
     * <ul>
     * <li>Both R_string_PlaylistManager_extra_FILENAME and R_string_PlaylistManager_extra_PLAYLIST_ID may be omitted, and,
     * if so, are not assigned in the intent.
     * </li><li>R_string_PlaylistManager_extra_STATUS holds the status at the time of the error.
     * </li>
     * </ul>
     *
     * @see #R_string_PlaylistManager_extra_FILENAME
     * @see #R_string_PlaylistManager_extra_PLAYLIST_ID
     * @see #R_string_PlaylistManager_extra_STATUS
     */
    private static final String ACTION_ERROR =
            PREFIX + "broadcast.ERROR";

    /**
     * Action command for broadcasting that a playlist has failed to load.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action command for expanding a playlist.
     *
     * @see #R_string_PlaylistManager_extra_FILES_RES_ID
     * @see #R_string_PlaylistManager_extra_TITLES_RES_ID
     * @see #R_string_PlaylistManager_extra_DESCRIPTIONS_RES_ID
     * @see #R_string_PlaylistManager_extra_TRACK_TYPES_RES_ID
     * @see #R_string_PlaylistManager_extra_FILENAME
     * @see #R_string_PlaylistManager_extra_SAVE_AFTER_EXPANDING
     */
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";

    /**
     * Resource IDs of the string arrays the playlist is expanded from.
     */
    private static final String R_string_PlaylistManager_extra_FILES_RES_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";

    private static final String R_string_PlaylistManager_extra_TITLES_RES_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";

    private static final String R_string_PlaylistManager_extra_DESCRIPTIONS_RES_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String R_string_PlaylistManager_extra_TRACK_TYPES_RES_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * This extra indicates that we need to save the playlist once it has been expanded.
     *
     * @see #R_string_PlaylistManager_extra_FILENAME
     */
    private static final String R_string_PlaylistManager_extra_SAVE_AFTER_EXPANDING =
            "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Action command for broadcasting that the playlist has been expanded successfully.
     *
     * @see #R_string_PlaylistManager_extra_PLAYLIST_ID
     */
    private static final String ACTION_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action command for saving a playlist that has been loaded in this instance of PlaylistManager.
     *
     * @see #R_string_PlaylistManager_extra_FILENAME
     */
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";

    /**
     * Action command for broadcasting that the playlist has been saved successfully.
     *
     * @see #R_string_PlaylistManager_extra_FILENAME
     */
    private static final String ACTION_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Action command for cancelling the loading or expanding of a playlist.
     * It is handled in onStartCommand().
     */
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    /**
     * Extra used to indicate the status of PlaylistManager
     * in error messages.
     */
    private static final String R_string_PlaylistManager_extra_STATUS =
            "com.zendero.btsnonet.PlaylistManager.extra.STATUS";

    /**
     * Extra used to indicate the Playlist ID
     * in error messages.
     */
    private static final String R_string_PlaylistManager_extra_PLAYLIST_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Current status of this class
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The constructor sets the name of the worker thread.
     */
    public Audioplayer_1598101206_94c368928c_PlaylistManager() {
        // Name of the IntentService worker thread that runs onHandleIntent().
        super("Audioplayer_1598101206_94c368928c_PlaylistManager");
    }

    /**
     * Prefix of the action names of this service.
     *
     * @return the prefix
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Set the currently loaded playlist.
     *
     * @param playlist the playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Static, so every instance of this service and any caller share one playlist; there is no
        // locking.
        loadedPlaylist = playlist;
    }

    /**
     * Get the currently loaded playlist.
     *
     * @return the playlist, or null
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Broadcast manager for sending local broadcast messages.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * onCreate().
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them may run before onCreate().
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy().
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loading or expanding is cancelled here.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading or expanding
            if (null != loader) {
                // See if we are in the process of loading or expanding
                if (loader.isLoading() || loader.isExpanding()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, including during a save after expanding.
        if (null != expander) {
            if (expander.isLoading() || expander.isExpanding()) {
                expander.cancel();
            }
        }

        // Cancellation is requested before the base class tears down the worker.
        super.onDestroy();
    }

    /**
     * Intent to load a playlist from file.
     *
     * @param fileName filename/path of playlist file to load
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit component, so only this service receives the load action.
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1598101206_94c368928c_PlaylistManager.class);

        // fileName may be null; onHandleIntent() then reports ERROR_LOADING instead of loading.
        intent.putExtra(
                R_string_PlaylistManager_extra_FILENAME,
                fileName);

        // A maximum age of 0 means the playlist is never considered stale
        intent.putExtra(
                R_string_PlaylistManager_extra_MAX_AGE_MILLISECS,
                0L);

        return (intent);
    }

    /**
     * Handle the load, expand and save actions.
     * When loading, a playlist older than the maximum age (one day by default) is not used.
     *
     * @param intent Intent
     * @see #ACTION_PLAYLIST_LOADED
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored. Actions run one at a time on the worker thread, in arrival
        // order.
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(R_string_PlaylistManager_extra_FILENAME);

                // The default of 86400000 ms (24 × 60 × 60 × 1000, one day) applies only when the
                // extra is absent. createLoadIntent() always puts 0.
                long maxAgeInMilliSecs = intent.getLongExtra(
                        R_string_PlaylistManager_extra_MAX_AGE_MILLISECS,
                        86400000L);

                // The failed check is reported as an error broadcast, not as PLAYLIST_NOT_LOADED.
                if ((null == fileName) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Load playlist. If not loaded, the playlist returned is 'null'.
                Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSecs);
                // If cancelled, return.
                if (cancelled
                        || ((null != loader) && loader.isCancelled())
                        || ((null != expander) && expander.isCancelled())) {
                    // Cancellation wins even if a playlist was loaded; it is neither stored nor
                    // announced. Once set, cancelled stays true for this service instance, so
                    // every later load in it ends here.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // loadedPlaylist changes only on success; the status is already FRESH, set by
                // loadPlaylist().
                if (null != playlist) {
                    if (null != playlist) {
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction(ACTION_PLAYLIST_LOADED);
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers can fetch it with
                        // getLoadedPlaylist().
                        loadedPlaylist = playlist;
                        notificationIntent.putExtra(R_string_PlaylistManager_extra_FILENAME, fileName);
                        notificationIntent.putExtra(R_string_PlaylistManager_extra_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notificationIntent);
                    }
                } else {
                    // If playlist wasn't loaded, broadcast not-loaded message.
                    Intent notificationIntent = new Intent();
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING. A loader that reports itself
                    // failed leaves the status at LOADING.
                    notificationIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Sent as the enum name; receivers convert it back with
                    // PlaylistStatus.valueOf().
                    notificationIntent.putExtra(R_string_PlaylistManager_extra_STATUS, status.name());
                    notificationIntent.putExtra(R_string_PlaylistManager_extra_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notificationIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from the static loadedPlaylist; without an earlier load it ends
                // in the else branch at the bottom.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the loaded playlist from string array resources
                final Playlist oldPlaylist = loadedPlaylist;

                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    // All four resource ids are needed. A missing one reads as 0, which names no
                    // resource, so getStringArray() throws Resources.NotFoundException, which is
                    // not caught here.
                    final int filesResIdx = intent
                            .getIntExtra(R_string_PlaylistManager_extra_FILES_RES_ID, 0);
                    final int titlesResIdx = intent
                            .getIntExtra(R_string_PlaylistManager_extra_TITLES_RES_ID, 0);
                    final int descriptionsResIdx = intent
                            .getIntExtra(R_string_PlaylistManager_extra_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResIdx = intent
                            .getIntExtra(R_string_PlaylistManager_extra_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(R_string_PlaylistManager_extra_FILENAME);
                    // Saving needs the flag and a non-empty name. A null fileName passes this
                    // test; savePlaylist() then rejects it with ERROR_SAVING.
                    final boolean saveWhenExpanded = (("".equals(fileName)) ? false
                            : intent.getBooleanExtra(R_string_PlaylistManager_extra_SAVE_AFTER_EXPANDING, false));

                    // Stays null unless expansion runs to completion, which leads to
                    // ERROR_EXPANDING below.
                    Playlist expandedPlaylist = null;

                    // A cancel received before this point skips expansion entirely.
                    if (cancelled) {
                        // Broadcast CANCELLED message
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (null != oldPlaylist) {
                            Resources resources = getResources();

                            if (null != resources) {
                                // Initiate a new 'expander'
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                        oldPlaylist.title);

                                if (null != expander) {
                                    // Get Arrays of Strings for the files, and some additional
                                    // information
                                    String files[] = resources.getStringArray(filesResIdx);
                                    String titles[] = resources.getStringArray(titlesResIdx);
                                    String descriptions[] = resources
                                            .getStringArray(descriptionsResIdx);
                                    String trackTypes[] = resources
                                            .getStringArray(trackTypesResIdx);
                                    // The expander is built from id and title only, so the
                                    // remaining metadata is copied over by hand.
                                    expander.creator = (oldPlaylist.creator);
                                    expander.info = (oldPlaylist.info);
                                    expander.annotation = (oldPlaylist.annotation);
                                    expander.image = (oldPlaylist.image);
                                    // This may be interrupted by expander.cancel() from
                                    // onStartCommand(); the check below catches that.
                                    expandedPlaylist = expander.expand(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // If cancelled, return.
                    if ((null != expander) && expander.isCancelled()) {
                        // Cancellation wins over a built playlist; loadedPlaylist keeps the
                        // unexpanded one.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        // EXPANDED is stored before AudioService is told and before the broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist;
                        // loadedPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            Intent notificationIntent = new Intent();
                            notificationIntent
                                    .setAction(ACTION_PLAYLIST_EXPANDED);
                            notificationIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers read the expanded
                            // playlist.
                            loadedPlaylist = expandedPlaylist;
                            notificationIntent.putExtra(
                                    R_string_PlaylistManager_extra_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager
                                    .sendBroadcast(notificationIntent);
                        }

                        // Runs after the expanded broadcast; the save sets its own SAVED or
                        // ERROR_SAVING status, replacing EXPANDED.
                        if (saveWhenExpanded) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist was loaded, so the error carries neither filename nor playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null loadedPlaylist, or a null or empty fileName, ends in ERROR_SAVING inside
                // savePlaylist().
                setStatus(PlaylistStatus.SAVING);
                // Save the loaded playlist under the given filename
                final String fileName = intent.getStringExtra(R_string_PlaylistManager_extra_FILENAME);
                savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Set status and store it in shared preferences.
     *
     * @param status the current status of PlaylistManager
     * @see PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        // Field first, then storage: broadcastError() reads the field, other components read the
        // stored copy.
        this.status = status;
        storeStatus(STATUS, status);
    }

    /**
     * Retrieve status and return it.
     *
     * @param context ContextWrapper
     * @return PlaylistStatus
     * @see PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned while the key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must use the same preferences file name as storeStatus().
        SharedPreferences prefs = context.getSharedPreferences(
                "com.zendero.btsnonet.Audioplayer_1598101206_94c368928c.PlaylistManager",
                Context.MODE_PRIVATE);

        if ((null != prefs) && prefs.contains(STATUS)) {
            // valueOf() throws IllegalArgumentException on an unknown name. Stored values come
            // from name(), so renaming an enum constant breaks reading older stored values.
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return (status);
    }

    /**
     * Store the status in shared preferences.
     * The value the key is mapped to is a String conversion of a PlaylistStatus enum value.
     *
     * @param key    status key as String
     * @param status current status as PlaylistStatus enum
     * @see PlaylistStatus
     */
    private void storeStatus(String key, PlaylistStatus status) {
        // Get shared preferences, an editor, and start editing
        SharedPreferences prefs = getSharedPreferences(
                "com.zendero.btsnonet.Audioplayer_1598101206_94c368928c.PlaylistManager",
                Context.MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                // commit() writes synchronously, so the status is stored before the broadcast that
                // follows setStatus().
                editor.putString(key, status.name());
                // Commit changes
                editor.commit();
            }
        }
    }

    /**
     * Is class expanding the loaded playlist?
     *
     * @return boolean
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the stored status, not the field, so it works from any component without a service
        // instance.
        return getStatus(context) ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist being loaded or expanded?
     *
     * @return boolean
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist being saved or expanded?
     *
     * @return boolean
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Send a broadcast to all receivers when there has been an error,
     * with the current status and, if known, the fileName and the playlist ID.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        // The status comes from the field, so callers call setStatus() before this.
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(ACTION_ERROR);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra(R_string_PlaylistManager_extra_STATUS, status.name());
        // Absent values are left out of the intent rather than put as null.
        if (null != fileName) {
            notificationIntent.putExtra(
                    R_string_PlaylistManager_extra_FILENAME, fileName);
        }
        if (null != playlistId) {
            notificationIntent.putExtra(
                    R_string_PlaylistManager_extra_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Broadcast PlaylistSaved message.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(ACTION_PLAYLIST_SAVED);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra(R_string_PlaylistManager_extra_FILENAME, fileName);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Load a playlist from file.
     * A playlist older than maxAgeInMilliSecs is not used, unless maxAgeInMilliSecs is 0 or less.
     *
     * @return Playlist, or null
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {
        // A fresh loader each call, kept in the field so a cancel request can reach it.
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                // Time is taken before loading, so the age does not include the time spent reading
                // the file.
                final long thisTimeInMilliSecs = System.currentTimeMillis();
                loader.load(this, fileName);

                // Returns without touching the status, which stays LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }

                // If loaded playlist is older than maxAgeInMilliSecs,
                // then we can't use it.
                final long deltaInMilliSecs = thisTimeInMilliSecs - loader.timestamp;

                // Example with a one-day limit: a playlist saved 25 h ago gives delta 90000000 >
                // 86400000, so it is STALE. A timestamp in the future gives a negative delta and
                // is also STALE. A limit of 0 or less accepts any age.
                if ((maxAgeInMilliSecs > 0L)
                        && ((deltaInMilliSecs < 0L)
                        || (deltaInMilliSecs > maxAgeInMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist newPlaylist = loader.getPlaylist(this);
                // FRESH is set only after getPlaylist() returns without throwing.
                setStatus(PlaylistStatus.FRESH);
                // Hand the loaded playlist to the AudioService
                AudioService.onPlaylistLoaded(newPlaylist);
                return (newPlaylist);
            } catch (FileNotFoundException exception) {
                // This must stay ahead of the IOException catch; FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (null);
    }

    /**
     * Set when a cancel request has been received.
     */
    private volatile boolean cancelled = false;

    /**
     * onStartCommand(Intent, int, int).
     *
     * @see #cancelled
     * @see #loader
     * @see #ACTION_CANCEL
     */
    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can cancel work already
        // running on the worker thread.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            // Requests the service stop; onDestroy() then asks the loader and expander to cancel
            // again.
            stopSelf();
        }

        // The base class still queues the cancel intent; onHandleIntent() ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }
}
