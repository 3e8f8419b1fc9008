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
 * Background service that manages the current playlist: it loads it from a file, expands it and saves it to a file.
 *
 * The work is done on the IntentService worker thread and the results are sent back as local broadcasts. The last
 * status is stored in SharedPreferences, so it can be queried with getStatus. The current playlist is kept in a
 * static field and is accessible by way of the getCurrentPlaylist method.
 *
 * To cancel a running load or expand, start this service with an Intent using the ACTION_CANCEL action.
 */
public class Audioplayer_1598101204_820a16fe17_PlaylistManager extends IntentService {

    /**
     * Base name of this module, used as the SharedPreferences name and as the prefix of all actions.
     */
    private static final String BASE_NAME = "com.zendero.btsnonet.Audioplayer_1598101204_820a16fe17.PlaylistManager";

    /**
     * Action to load a playlist from a file.
     */
    static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101204_820a16fe17.PlaylistManager.action.LOAD";

    /**
     * Action to expand the current playlist with the tracks given by the resource array extras.
     */
    static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101204_820a16fe17.PlaylistManager.action.EXPAND";

    /**
     * Action to save the current playlist to a file.
     */
    static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101204_820a16fe17.PlaylistManager.action.SAVE";

    /**
     * Action used to cancel the load or expand in progress. It is handled as soon as the service is started with it.
     */
    static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101204_820a16fe17.PlaylistManager.action.CANCEL";

    /**
     * Parameter used by the ACTION_LOAD action to specify the maximum age of the playlist to load, in
     * milliseconds. If missing, the default is 24 hours; 0 disables the check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Parameter used by the ACTION_EXPAND action to specify whether the playlist should be saved to
     * EXTRA_FILENAME after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast sent by this class when it has finished a loading a play-list.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101204_820a16fe17.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent by this class when it has finished a saving a play-list.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101204_820a16fe17.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast sent by this class when it has finished a expanding a play-list.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101204_820a16fe17.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent by this class if an operation fails or is cancelled. The
     * EXTRA_STATUS extra is sent along with this broadcast type.
     */
    static final String BROADCAST_ERROR = "com.zendero.btsnonet.Audioplayer_1598101204_820a16fe17.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast sent by this class if the play list could not be loaded. The EXTRA_STATUS and EXTRA_FILENAME
     * extras are sent along with this broadcast type.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101204_820a16fe17.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Parameter holding the filename to load or save, and telling the receiver of a broadcast which
     * filename was loaded or saved.
     */
    static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";

    /**
     * Parameter telling the receiver of a broadcast which playlist the broadcast refers to.
     */
    static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Parameter holding the name of the current status.
     */
    static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance and is shared with getCurrentPlaylist callers
     * in the same process.
     */
    private static Playlist currentPlaylist;

    /**
     * Create the instance.
     */
    public Audioplayer_1598101204_820a16fe17_PlaylistManager() {
        super("Audioplayer_1598101204_820a16fe17_PlaylistManager");
    }

    /**
     * Helper method to create an intent to launch this class to load the playlist specified by
     * %filename%.
     * @param context The context to use for the intent.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        // Max age 0 turns the age check off, so a load started with this intent accepts a playlist
        // of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101204_820a16fe17_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Used to load the specified playlist from a file.
     * @param filename The file to load.
     * @param maxAgeInMillis The maximum age, in milliseconds, of the playlist to load, compared with the
     *                       loader's timestamp. 0 or less disables the check.
     * @return The playlist object, if everything went fine, null if not.
     * @see #ACTION_LOAD Intent sent to launch this method.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        // Stays null on every path except a successful, fresh load, which is what tells
        // onHandleIntent to send BROADCAST_PLAYLIST_NOT_LOADED.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A negative difference means the stored timestamp is later than now, and it is
                // treated as stale too. Example: max age 86,400,000 with a timestamp 90,000,000 ms
                // before start gives diff 90,000,000, which is STALE.
                long diff = start - loader.timestamp;
                if (0 < maxAgeInMillis && (0 > diff || diff > maxAgeInMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Only reached for a fresh playlist; stale, missing or unreadable files never
                // reach AudioService.
                AudioService.playlistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // Each catch leaves a status that onHandleIntent sends along with
                // BROADCAST_PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieve the status of the last known action. Initially it will be UNKNOWN.
     * @return The stored status.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(BASE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; saveStatus only ever stores name() values.
            retVal = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    /**
     * Simple utility method to generate the action prefix.
     * @return The prefix that all actions in this module must have.
     */
    public static String getActionPrefix() {
        // Every ACTION_ constant starts with this prefix.
        return BASE_NAME + ".";
    }

    /**
     * Sets the current playlist, which ACTION_EXPAND and ACTION_SAVE work on.
     * @param playList The play list to set.
     */
    static void setCurrentPlaylist(Playlist playList) {
        currentPlaylist = playList;
    }

    /**
     * Used to save a play-list. A null playlist or an empty filename is reported as ERROR_SAVING.
     * @param playList The playlist to save.
     * @param filename The filename to save it to.
     */
    private void savePlaylist(Playlist playList, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING and is never
        // written.
        if (playList == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any finished load's loader; onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playList);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Used to update the internal status to indicate what this thread last did. The status is also stored in
     * SharedPreferences so that it can be read with getStatus.
     * @param status The internal status simply states what we last did; it may or may not have succeeded.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Used to send a BROADCAST_PLAYLIST_SAVED broadcast to our receiver.
     * @param filename The filename that was just saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.a(resultIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(BASE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is updated before the next
                // step on the worker thread runs.
                editor.commit();
            }
        }
    }

    /**
     * Use to broadcast any error conditions to any interested receivers.
     * @param filename The filename affected and sent with the STATUS extra (internal status).
     * @param playListId The play-list's id sent with the STATUS extra.
     */
    private void broadcastError(String filename, String playListId) {
        Intent status = new Intent();
        status.setAction(BROADCAST_ERROR);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers must call setStatus before
        // broadcastError.
        status.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            status.putExtra(EXTRA_FILENAME, filename);
        }
        if (playListId != null) {
            status.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }
        broadcaster.a(status);
    }

    /**
     * Retrieves the currently loaded playlist, if any.
     * @return The current playlist, or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method to determine if the stored status is EXPANDING.
     * @param wrapper Context related object used to read the stored status.
     * @return true if the status is PlaylistStatus.EXPANDING
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return PlaylistStatus.EXPANDING == getStatus(wrapper);
    }

    /**
     * Convenience method to determine if the stored status is LOADING or EXPANDING.
     * @param wrapper Context related object used to read the stored status.
     * @return true if the status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Convenience method to determine if the stored status is SAVING or EXPANDING.
     * @param wrapper Context related object used to read the stored status.
     * @return true if the status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this local broadcaster, so only receivers in this process
        // get the results.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop work still in progress; a running save is left alone
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms fits in an int and is widened to long. A
                // value of 0 or less turns the check off.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A missing or empty filename fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation from onStartCommand can arrive while loadPlaylist runs, so the
                    // flag and both workers are checked after it returns.
                    if (!cancelled && ((loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only after a successful,
                                // uncancelled load, before receivers are told.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.a(resultIntent);
                            }
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist left behind, such as STALE or
                            // NOT_FOUND.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.a(resultIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist cannot change the
                // playlist midway through the expand.
                Playlist original = currentPlaylist;
                if (original != null) {
                    final String id = original.id;
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for an id, such as 0, that names none.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename skips the save; a missing one still reaches savePlaylist,
                    // which reports ERROR_SAVING.
                    boolean saveLoadedPlaylist = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                Playlist.PlaylistExpander current = expander;
                                current.folder = original.folder;
                                current.path = original.path;
                                current.author = original.author;
                                // The expander starts from the original's metadata and tracks, and
                                // expand adds the resource entries to them.
                                current.tracks = original.tracks;
                                playlist = current.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes priority over a built playlist, so a cancelled expand
                    // never replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.a(resultIntent);
                        }
                        if (saveLoadedPlaylist) {
                            // Runs after BROADCAST_PLAYLIST_EXPANDED has been sent, so a save
                            // failure arrives as a separate error broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again, either to SAVING or to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, not after the queue, so it can
        // reach the load or expand in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service as a whole, so the queued intents that follow are not handled and
            // onDestroy runs.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
