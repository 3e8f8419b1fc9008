/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Callers send ACTION_LOAD (built by
 * createLoadIntent), ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL intents. onHandleIntent
 * dispatches the first three, while onStartCommand handles cancel on the main thread so it can
 * flag work that is already running. Each action records a PlaylistStatus both in a field and in
 * SharedPreferences, which the static isLoading, isSaving and isExpanding helpers read from other
 * components. A loaded or expanded playlist is kept in the static loadedPlaylist, which EXPAND and
 * SAVE depend on, so a LOAD or setLoadedPlaylist must come first.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1598101203_5ae815ca4a_PlaylistManager extends IntentService {

    /**
     * Request actions use the prefix returned by getPackagePrefix, while the extras below use a
     * shorter prefix, so extras have to be built from these constants and not from that prefix.
     */
    private static final String ACTION_LOAD = "com.sampledev.btsnonet.Audioplayer_1598101203_5ae815ca4a.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.sampledev.btsnonet.Audioplayer_1598101203_5ae815ca4a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.sampledev.btsnonet.Audioplayer_1598101203_5ae815ca4a.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.sampledev.btsnonet.Audioplayer_1598101203_5ae815ca4a.PlaylistManager.action.EXPAND";

    // Parameters for ACTION_LOAD
    private static final String
            EXTRA_MAX_AGE_MILLISECS = "com.sampledev.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Parameters for ACTION_EXPAND
    private static final String
            EXTRA_FILES_RES_ID = "com.sampledev.btsnonet.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.sampledev.btsnonet.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Used by most action types.
    private static final String
            EXTRA_FILENAME = "com.sampledev.btsnonet.PlaylistManager.extra.FILENAME";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app process get them.
     */
    private static final String
            ACTION_PLAYLIST_LOADED = "com.sampledev.btsnonet.Audioplayer_1598101203_5ae815ca4a.PlaylistManager.broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_NOT_LOADED = "com.sampledev.btsnonet.Audioplayer_1598101203_5ae815ca4a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            ACTION_PLAYLIST_SAVED = "com.sampledev.btsnonet.Audioplayer_1598101203_5ae815ca4a.PlaylistManager.broadcast.PLAYLIST_SAVED",
            ACTION_PLAYLIST_EXPANDED = "com.sampledev.btsnonet.Audioplayer_1598101203_5ae815ca4a.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            ACTION_ERROR = "com.sampledev.btsnonet.Audioplayer_1598101203_5ae815ca4a.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_STATUS carries PlaylistStatus.name(), and EXTRA_PLAYLIST_ID carries the playlist's id.
     */
    private static final String
     EXTRA_STATUS = "com.sampledev.btsnonet.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.sampledev.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These are volatile because onStartCommand and onDestroy touch them on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by ACTION_CANCEL and never cleared in this instance, so LOAD and EXPAND intents handled
     * after a cancel are reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // SharedPreferences
    private static final String SHARED_PREF_SETTINGS = "com.sampledev.btsnonet.Audioplayer_1598101203_5ae815ca4a.PlaylistManager";
    /**
     * In-memory copy of the last status, which broadcastError and the NOT_LOADED broadcast put in
     * their extras; the SharedPreferences copy is for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist callers.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1598101203_5ae815ca4a_PlaylistManager() {
        super(Audioplayer_1598101203_5ae815ca4a_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request for the named playlist. Without the explicit extra, onHandleIntent
     * would fall back to a 24-hour maximum age.
     */
    static Intent createLoadIntent(Context context, String mediaResName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101203_5ae815ca4a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, mediaResName);
        // An age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the prefix of the ACTION_ and broadcast constants, not of the EXTRA_ constants.
     */
    public static String getPackagePrefix() {
        return "com.sampledev.btsnonet.Audioplayer_1598101203_5ae815ca4a.PlaylistManager.";
    }

    /**
     * Returns the read playlist, or null when the loader was cancelled or failed, the stored copy
     * is stale, or reading threw. Only the stale, success and exception paths change the status.
     */
    private Playlist loadPlaylist(String mediaResName, long maxReloadAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus errorStatus = null;
            try {
                long date = System.currentTimeMillis();
                playlistLoader.open(this, mediaResName);
                // On cancel or failure, null is returned and the status is left as it was, which
                // is LOADING when called from onHandleIntent.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return loadedPlaylist;
                }
                long dateLoaded = playlistLoader.dateLoaded;
                // Use pre-existing playlist if less stale than max age specified.
                long elapsedMillisecsSinceLoaded = date - dateLoaded;
                boolean stale = false;
                // Example: with a maximum of 3,600,000 ms and a copy loaded 5,400,000 ms ago,
                // elapsed exceeds the maximum and the copy is STALE. A negative elapsed time,
                // meaning dateLoaded lies in the future, is also treated as stale.
                if (maxReloadAgeMillisecs > 0) {
                    if (elapsedMillisecsSinceLoaded < 0
                            || elapsedMillisecsSinceLoaded > maxReloadAgeMillisecs)
                        stale = true;
                }
                if (stale) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
                // The status becomes FRESH only after read returns, so a read that throws ends in
                // NOT_FOUND or ERROR_LOADING instead.
                loadedPlaylist = playlistLoader.read(this);

                // Record the status in SharedPreferences so that other threads can read it
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent caches the playlist and broadcasts
                // it.
                AudioService.onPlaylistLoaded(loadedPlaylist);


            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get
                // NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            if (errorStatus != null)
                setStatus(errorStatus);
        }
        return loadedPlaylist;
    }


    /**
     * Reads the status written by writeStatusPref, or UNKNOWN when none is stored. The literal
     * "STATUS" matches PREF_STATUS. A stored name that is not a PlaylistStatus constant makes
     * valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = cw.getSharedPreferences(
                SHARED_PREF_SETTINGS, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
     * also waits for an expansion.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips writing and goes straight to ERROR_SAVING with
     * an error broadcast. A successful write returns early, so only failures reach the block
     * below.
     */
    private void savePlaylist(Playlist playlist, String mediaResName) {
        boolean errorSaving = playlist == null
                || mediaResName == null || "".equals(mediaResName);
        if (!errorSaving) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.write(this, mediaResName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(mediaResName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                errorSaving = true;
            }
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(mediaResName, null);
        }
    }

    /**
     * Updates both copies of the status; the commit in writeStatusPref is synchronous, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String sourceFile) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, sourceFile);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                SHARED_PREF_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref != null? sharedPref.edit() : null;
        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    /**
     * The status extra is read from the field, so setStatus must be called before this to report
     * the right outcome. Null name or id extras are left out.
     */
    private void broadcastError(String mediaResName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (mediaResName != null)
            intent.putExtra(EXTRA_FILENAME, mediaResName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onHandleIntent, so the worker
        // thread always finds it set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is flagged CANCELLED only when it is pending or running and no save is under way; a
     * pending or running expander is cancelled in any state.
     */
    @Override
    public void onDestroy() {
        // Cancel a pending or running load, but never while saving
        if (status != PlaylistStatus.SAVING && playlistLoader != null)
            if (playlistLoader.isPending() || playlistLoader.isRunning())
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Cancel a pending or running expansion
        if (playlistExpander != null)
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                    playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoading reports true for the whole load,
                // including the error path below.
                setStatus(PlaylistStatus.LOADING);
                final String mediaResName = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, or 24 hours, used when the intent has no
                // max-age extra.
                final long maxReloadAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (mediaResName == null || "".equals(mediaResName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(mediaResName, null);
                    return;
                }
                Playlist playlist
                        = loadPlaylist(mediaResName, maxReloadAgeMillisecs);
                // The result is discarded if the service, the loader or a previous expander was
                // cancelled while loading, and it is reported as CANCELLED_LOADING.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                        && !(playlistExpander != null && playlistExpander.isCancelled())) {
                    // Only a non-null result is cached in loadedPlaylist, so a failed load keeps
                    // any earlier playlist for EXPAND and SAVE.
                    if (playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(ACTION_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, mediaResName);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent1);
                    } else {
                        // The status here tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader was cancelled or failed.
                        Intent intent1 = new Intent();
                        intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra(EXTRA_STATUS, status.name());
                        intent1.putExtra(EXTRA_FILENAME, mediaResName);
                        broadcastManager.sendBroadcast(intent1);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(mediaResName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expands the playlist cached by an earlier LOAD; with none cached, it falls
                // through to ERROR_EXPANDING with neither a file name nor an id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four string-array resource ids must be supplied; a missing extra reads
                    // as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String mediaResName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name is null, which passes this test, so when saving is
                    // requested savePlaylist receives null and reports ERROR_SAVING after the
                    // expansion succeeds.
                    boolean save = !"".equals(mediaResName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.source = playlist.source;
                                playlistExpander.category = playlist.category;
                                playlistExpander.artwork = playlist.artwork;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .toPlaylist();
                            }
                        }
                    }
                    // A cancel that arrives during expand is caught here, after expand returns,
                    // and it skips both the broadcast and the save.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // The expanded playlist replaces the cached one before the broadcast, so
                    // receivers calling getLoadedPlaylist get the expanded version.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers hear about the
                        // expansion before the SAVED or error broadcast.
                        if (save) {
                            savePlaylist(expandedPlaylist, mediaResName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently cached, loaded or expanded, under the given
                // name.
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                String mediaResName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, mediaResName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // Handled here on the main thread, before the intent is queued, so that work already
            // running on the worker thread sees the flags.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // Assist playlistLoader to cancel
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf is called before the intent is passed on to super, which still queues
                // it; onHandleIntent then reaches the empty CANCEL branch.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
