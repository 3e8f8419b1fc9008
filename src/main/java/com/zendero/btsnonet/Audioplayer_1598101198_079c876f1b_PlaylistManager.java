/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status.
 * Every status change goes through setStatus, which keeps it in a volatile field and in private
 * SharedPreferences, so the static getters can read the last state without the service running.
 * The static currentPlaylist links the commands: load and expand replace it on success, and expand
 * and save read it. Cancel intents act in onStartCommand on the main thread, flagging the loader,
 * expander and cancelled field that the worker checks.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service handling loading, saving, expanding, and cancellation of playlists.
//  - controls operations specified in its Intent instances
//    and notifies Broadcast receivers upon events such as
//    playlists being saved, loaded, expanded.
//  - Static methods: for retrieving info on the persisted status of
//    operations and the currently loaded playlist.
//    Can be called regardless of service state.
public class Audioplayer_1598101198_079c876f1b_PlaylistManager extends IntentService {

    ////////////////////////////////////////////////////////////
    //  CONSTANTS
    ////////////////////////////////////////////////////////////

    private static final String PACKAGE_NAME
            = "com.zendero.btsnonet.Audioplayer_1598101198_079c876f1b";

    /**
     * Names the SharedPreferences file that holds the status and, with a trailing dot, is also the
     * prefix of every action and broadcast name, e.g.
     * "<PACKAGE_NAME>.PlaylistManager.action.LOAD".
     */
    public static final String PREFERENCES_NAME = PACKAGE_NAME
                                                    + ".PlaylistManager";
    /**
     * Key under which saveStatus stores the enum name and getStatus reads it back.
     */
    protected static final String PREF_STATUS = "STATUS";
    
    /**
     * Extras use a different prefix from actions and broadcasts, so getIntentPrefix does not match
     * them.
     */
    private static final String EXTRAS_PREFIX
            = "com.zendero.btsnonet.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME       = EXTRAS_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID    = EXTRAS_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID   = EXTRAS_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID  = EXTRAS_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
                                                    = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
                                                    = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
                                                    = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Private key, so within this code only createLoadIntent sets it, and always to 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
                                                    = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening; it applies only
     * when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 1 day


    ////////////////////////////////////////////////////////////
    //  PRIVATE VARS
    ////////////////////////////////////////////////////////////

    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread in loadPlaylist and savePlaylist and flagged from the main
     * thread in onStartCommand and onDestroy, hence volatile; the same field holds the reading
     * loader during a load and the writing one during a save.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set only by a cancel intent and never reset, so it stays true for the rest of this service
     * instance and later load and expand commands in it see it.
     */
    private volatile boolean cancelled = false;

    /**
     * Assigned in onCreate; every broadcast helper depends on it, so none may run before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status, used as EXTRA_STATUS in not-loaded and error broadcasts
     * and as the SAVING test in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    ////////////////////////////////////////////////////////////
    //  CONSTRUCTOR
    ////////////////////////////////////////////////////////////

    public Audioplayer_1598101198_079c876f1b_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audioplayer_1598101198_079c876f1b_PlaylistManager");
    }

    
    ////////////////////////////////////////////////////////////
    //  INTERFACE FOR CLIENTS TO CALL
    ////////////////////////////////////////////////////////////

    private static final String ACTION_LOAD
            = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    /**
     * A loaded broadcast carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID; a not-loaded one carries
     * EXTRA_FILENAME and EXTRA_STATUS instead.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // max age = 0 means only load the file from storage if it exists, whenever created
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service with no data URI; the action string alone selects
        // the branch in onHandleIntent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                                        Audioplayer_1598101198_079c876f1b_PlaylistManager.class);

        // filename extra
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // max age in milliseconds
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return loadIntent;
    }


    private static final String ACTION_EXPAND
            = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE
            = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED
            = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL
            = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

    /**
     * Error broadcasts always carry EXTRA_STATUS and add EXTRA_FILENAME or EXTRA_PLAYLIST_ID only
     * when that value is non-null.
     */
    public static final String BROADCAST_ERROR
            = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";

    // returns the persisted status of the last operation of this service
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Opens the same private preferences file that saveStatus writes, so any component of the
        // app can call this whether or not the service is running.
        SharedPreferences prefs
                = context.getSharedPreferences(
                        PREFERENCES_NAME, MODE_PRIVATE);

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        if(prefs != null) {
            // With no stored key the result stays UNKNOWN; valueOf needs an exact enum name, which
            // saveStatus supplies by storing value.name().
            if (prefs.contains(PREF_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(
                        prefs.getString(
                                PREF_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call even after the service
     * has stopped; onDestroy writes no status, so a service destroyed mid-load still reports
     * LOADING here.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);

    }


    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so it outlives service instances; expand and save read it, and a successful load or
     * expand replaces it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that a later expand or save intent will work on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    // common prefix of the action and broadcast names of this service
    public static String getIntentPrefix() {
        // Returns "<PACKAGE_NAME>.PlaylistManager.", the prefix of every ACTION_ and BROADCAST_
        // constant, so receivers can match this service's intents by prefix.
        return PREFERENCES_NAME + ".";
    }



    ////////////////////////////////////////////////////////////
    //  Lifecycle methods
    ////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts are delivered only inside this app's process.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    // cancel any ongoing operations
    @Override
    public void onDestroy() {

        // The loader is not flagged while status is SAVING, because savePlaylist reuses this field
        // for writing and a write in progress is left to finish.
        if(status != PlaylistStatus.SAVING && loader != null
            && (loader.isRunning() || loader.isWaiting())) {
            // if loading, set load state to cancelled
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // Stopping the expansion is left to the expander's own cancel method.
        if(expander != null && (expander.isRunning() || expander.isWaiting())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    ////////////////////////////////////////////////////////////
    //  IntentService method overrides
    ////////////////////////////////////////////////////////////

    // Handles commands passed in Intents
    //  1. load playlist
    //  2. expand playlist
    //  3. save playlist
    //  4. cancel (handled in onStartCommand)
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent when the service is restarted with none
        // pending; nothing is done then.
        if (intent != null) {
            final String action = intent.getAction();

            // 1. load
            if (ACTION_LOAD.equals(action)) {
                // Status is persisted before any work, so isLoadingOrExpanding reports true while
                // loadPlaylist blocks.
                setStatus(PlaylistStatus.LOADING);

                String filename         = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent carry 0, which accepts a stored file of any
                // age; only intents without the extra fall back to the one-day default.
                final long maxAgeMilliSeconds
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                Playlist playlist = null;
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast includes the filename only when it is the non-null empty string.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // load playlist
                    playlist = loadPlaylist(filename, maxAgeMilliSeconds);

                    // Cancellation is checked only after loadPlaylist returns, so a playlist read
                    // before the cancel arrived is dropped and never becomes currentPlaylist.
                    if(cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {

                        // either this command has been cancelled,
                        // or the loader or expander objects has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        // broadcast result to receivers:
                        // playlist found = loaded, otherwise = not loaded
                        if (playlist != null) {
                            if (playlist != null) {

                                // broadcast intent = playlist loaded
                                Intent loadedBCIntent = new Intent();
                                loadedBCIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedBCIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;

                                // filename extra
                                loadedBCIntent.putExtra(EXTRA_FILENAME, filename);

                                // playlist id extra
                                loadedBCIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);

                                broadcastManager.sendBroadcast(loadedBCIntent);
                            }

                        } else {
                            // broadcast intent = playlist not loaded
                            Intent notLoadedBCIntent = new Intent();
                            notLoadedBCIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedBCIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist left (NOT_FOUND, STALE or
                            // ERROR_LOADING), letting receivers tell a missing file from an
                            // outdated or unreadable one.
                            notLoadedBCIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedBCIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedBCIntent);
                        }
                    }
                }

            // 2. expand
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // load playlist object
                Playlist unexpandedPlaylist = currentPlaylist;

                // Expanding needs a playlist already in currentPlaylist from a load or
                // setCurrentPlaylist; without one it fails with ERROR_EXPANDING and an error
                // broadcast carrying neither filename nor id.
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = unexpandedPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // load resource ids
                    int filesResID          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each id names a string-array resource read below; a missing extra comes back
                    // as 0.
                    int titlesResID         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A null filename passes the doSave check, but savePlaylist then rejects it
                    // with ERROR_SAVING and an error broadcast.
                    String filename         = intent.getStringExtra(EXTRA_FILENAME);

                    // save after expanding only if requested and a filename is given
                    boolean doSave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips building the expander
                    // altogether.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);

                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // build expander object
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                    unexpandedPlaylist.tracks);

                            if (expander != null) {
                                // load existing resources
                                String[] audioFiles = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // Metadata is copied from the unexpanded playlist so the built
                                // result keeps its title, description, author and artwork.
                                expander.title = unexpandedPlaylist.title;
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.artwork = unexpandedPlaylist.artwork;

                                // call expand method
                                expandedPlaylist = expander
                                        .addTracks(audioFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's own flag is checked after build returns, so a cancel from
                    // onStartCommand or onDestroy during expansion discards the result even if
                    // build produced one.
                    if (expander != null && expander.isCancelled()) {

                        // cancel flag is set
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        // expanded playlist was successfully obtained
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the expanded
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            // broadcast intent = playlist expanded
                            Intent expandedBCIntent = new Intent();
                            expandedBCIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBCIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, currentPlaylist is swapped before broadcasting, so
                            // a following save or expand works on the expanded playlist.
                            currentPlaylist = expandedPlaylist;

                            // playlist id extra
                            expandedBCIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedBCIntent);
                        }

                        // if save is required, then save afterwards
                        if (doSave) {
                            // Saving runs in the same worker call, after the expanded broadcast;
                            // savePlaylist sends its own saved or error broadcast and moves the
                            // status to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // expanding failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            // 3. save
            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever currentPlaylist holds when this intent is handled, not when it
                // was sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                            intent.getStringExtra(EXTRA_FILENAME)
                            );

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel takes effect at once on work the worker thread is already doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean stop = false;

        // check for cancel intent
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // if loading or saving, this will stop any current loading or saving operations
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }

                stop = true;
            }
        }

        if(stop) {
            // stopSelf with no start id asks the service to stop even if other intents are queued;
            // onDestroy then repeats the flagging of loader and expander.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // blocks until loading is complete
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {

        Playlist playlist = null;

        // load playlist
        loader
                = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent in readFile does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.readFile(this, filename);

                // A cancelled read returns null with no status change, leaving LOADING for
                // onHandleIntent to turn into CANCELLED_LOADING.
                if(loader.isCancelled() || loader.hasFailed()) {
                    // load cancelled or failed, no playlist is returned
                    if(loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {

                    // E.g. now = 1,000,000 and timestamp = 900,000 give an age of 100,000 ms,
                    // within the 86,400,000 default, so FRESH; a timestamp later than now gives a
                    // negative age and STALE unless the max age is 0 or less.
                    long fileAge = now - loader.timestamp;
                    if(maxAgeMilliSeconds <= 0
                        || (fileAge >= 0 && fileAge <= maxAgeMilliSeconds)) {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears only of fresh playlists; a stale file builds nothing
                        // and the method returns null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                // playlist file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so only
                // other read errors end up as ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }

        return playlist;
    }

    // blocks until saving is complete
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or missing filename fails before the loader field is touched, so any
        // earlier loader stays in it.
        if(playlist == null || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader is rebuilt around the playlist in order to write it, replacing any loader
        // left from a load.
        loader = new Playlist.PlaylistLoader(playlist);

        if(loader == null) {
            return;
        }

        try {
            loader.writeFile(this, filename);
            // SAVED is persisted before the broadcast, so a receiver calling getStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * The single place status changes, keeping the volatile field and the persisted copy in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }
    private void broadcastPlaylistSaved(String filename) {

        Intent savedBCIntent = new Intent();
        savedBCIntent
                .setAction(BROADCAST_PLAYLIST_SAVED);
        savedBCIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedBCIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(savedBCIntent);
    }

    /**
     * commit writes synchronously on the calling worker thread, so the new status is stored before
     * the caller goes on to broadcast.
     */
    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences prefs
                = getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    /**
     * playlistType holds a playlist id and goes out as EXTRA_PLAYLIST_ID; EXTRA_STATUS is whatever
     * setStatus last set, so each caller sets its error status first.
     */
    private void broadcastError(String filename, String playlistType) {
        Intent errorBCIntent = new Intent();
        errorBCIntent
                .setAction(BROADCAST_ERROR);
        errorBCIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorBCIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            errorBCIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistType != null) {
            errorBCIntent.putExtra(EXTRA_PLAYLIST_ID, playlistType);
        }


        broadcastManager.sendBroadcast(errorBCIntent);
    }
    
}
