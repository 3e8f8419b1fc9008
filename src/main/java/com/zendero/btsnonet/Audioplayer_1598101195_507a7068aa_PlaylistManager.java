/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action
 * and calls loadPlaylist, savePlaylist or the expander. Every status change goes through
 * setStatus, which also writes it to SharedPreferences so the static isLoading, isExpanding and
 * isSaving checks can read it from any context. The static currentPlaylist is shared with callers:
 * it is replaced when a load or expand succeeds, and expand and save both read it, so a load or
 * setCurrentPlaylist must come first. Cancel requests skip the queue in onStartCommand and set
 * volatile flags that the worker checks.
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

public class Audioplayer_1598101195_507a7068aa_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix, which getActionPrefix exposes; extra
     * keys use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.zendero.btsnonet.Audioplayer_1598101195_507a7068aa.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.zendero.btsnonet.PlaylistManager.";
    /**
     * SharedPreferences file holding the single STATUS key, which persistStatus writes and
     * readStatus reads.
     */
    private static final String PREFS_NAME = "com.zendero.btsnonet.Audioplayer_1598101195_507a7068aa.PlaylistManager";

    static final String ACTION_LOAD       = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND     = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE       = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL     = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * In-memory copy of the last status; onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The most recent loader and expander are volatile so that onStartCommand and onDestroy, on
     * the main thread, see the instances the worker created and can cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a cancel request and never cleared for the life of this instance, so any later
     * load it handles is reported as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1598101195_507a7068aa_PlaylistManager() {
        super("Audioplayer_1598101195_507a7068aa_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Accepts the file only if it was modified within lastModifiedWithinMillis of now; 0 or less
     * turns the age check off. When the file is rejected it returns null and sets STALE, NOT_FOUND
     * or ERROR_LOADING. When the loader reports cancellation or failure it returns null and leaves
     * the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long lastModifiedWithinMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist ret = null;
        if(loader != null) {
            try {
                long nowSinceEpoch = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    long lastModDate = loader.lastModified;
                    long diff = nowSinceEpoch - lastModDate;
                    // Example: with the 86,400,000 ms default and a file modified two hours ago,
                    // diff is 7,200,000, so the playlist is FRESH. A modification time later than
                    // nowSinceEpoch gives a negative diff and counts as STALE.
                    if(lastModifiedWithinMillis <= 0 || (diff >= 0 && diff <= lastModifiedWithinMillis )) {
                        ret = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent broadcasts
                        // the load and replaces currentPlaylist.
                        AudioService.onPlaylistLoaded(ret);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return ret;
                    }
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Writes srcPlaylist to filename and broadcasts PLAYLIST_SAVED. It sets ERROR_SAVING and
     * broadcasts an error when either argument is missing or the write throws IOException.
     */
    private void savePlaylist(Playlist srcPlaylist, String filename) {
        if(srcPlaylist == null || (filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(srcPlaylist);
        if(loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored. A stored string that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
        if(settings != null && settings.contains("STATUS")) {
            String statusVal = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusVal);
        }
        return status;
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows setStatus.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", status);
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING counts as loading here and as saving in isSaving; an expand may end with a
        // save when EXTRA_SAVE_AFTER_EXPANDING is set.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast method sends through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left untouched. Otherwise a pending or running load is
        // cancelled by setting its state directly.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            // Load, expand and save each begin with their status change, so readStatus reflects
            // the work in progress while the action runs to completion on the worker thread.
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when the intent has no
                // max-age extra; createLoadIntent passes 0 instead.
                long defaultValue = 24 * 60 * 60 * 1000;
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultValue);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after the load returns, so a mid-load cancel
                    // discards the result and reports CANCELLED_LOADING, even though AudioService
                    // may already have received the playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (newPlaylist != null) {
                        broadcastPlaylistLoaded(newPlaylist, filename);
                    } else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader; the status
                        // extra tells them apart.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = null;
                Playlist newPlaylist = null;
                Resources r = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                // The expanded playlist copies id, title, description, author, artwork and
                // category from the current playlist and gets tracks from four string-array
                // resources. Without a current playlist, the expand fails with ERROR_EXPANDING.
                oldPlaylist = currentPlaylist;
                if(oldPlaylist != null) {
                    filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename counts as present, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean hasFileName = !"".equals(filename);
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        && hasFileName;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if(oldPlaylist != null
                            && (r = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(
                                oldPlaylist.id,
                                oldPlaylist.title
                        );
                        if(expander != null) {
                            // getStringArray throws Resources.NotFoundException for an id that is
                            // missing or not a string array, including the default 0.
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.artwork = oldPlaylist.artwork;
                            expander.category = oldPlaylist.category;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that reaches the expander during addTracks or build returns here
                    // without publishing newPlaylist or saving it.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    if(newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the new playlist. currentPlaylist is switched to
                        // the new one inside broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if(saveAfterExpanding) {
                            // Runs after the broadcast, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whichever playlist is current when the intent is handled, not when it was
                // sent; a null current playlist yields ERROR_SAVING.
                Playlist srcPlaylist = currentPlaylist;
                savePlaylist(srcPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests right away instead of queueing them
     * behind the running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // Runs on the main thread, so these writes reach the worker through the volatile
                // fields while it is still inside a load or expand.
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // super still queues the cancel intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if(playlist == null) {
            return;
        }
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so that a receiver calling getCurrentPlaylist gets this playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name, such as STALE or NOT_FOUND, tells receivers why nothing was loaded.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist == null) {
            return;
        }
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells which operation failed. Filename and playlist id are added
        // only when non-null, so receivers must treat them as optional.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Intent createLoadIntent(Context c, String filename) {
        // Explicit intent for this service with a max age of 0, so the file is accepted whatever
        // its age.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audioplayer_1598101195_507a7068aa_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

}
