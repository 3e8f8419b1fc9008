/*
 * Runs playlist work as a background service, one request at a time on IntentService's worker
 * thread, and reports each outcome through in-process broadcasts. The intent action picks the
 * branch in onHandleIntent. LOAD reads a file through a PlaylistLoader and accepts it only if its
 * timestamp is within the allowed age. EXPAND builds a new playlist from the current one plus
 * string-array resources through a PlaylistExpander, and SAVE writes the current playlist through
 * a loader. Loaded or expanded playlists become the static currentPlaylist, which EXPAND and SAVE
 * read, so a load or setCurrentPlaylist must come first. Each status is kept in a volatile field
 * for broadcasts and written to shared preferences for the static queries, while CANCEL is handled
 * on the main thread in onStartCommand.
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

/**
 * Intents are handled one after another on a single worker thread, so a LOAD queued behind an
 * EXPAND waits for it; only onStartCommand and onDestroy run on the main thread and can act while
 * a request is in progress.
 */
public class Audioplayer_1598101199_54cfc2c79f_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast method uses it, so broadcasts are delivered only within
     * this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is readable through getCurrentPlaylist;
     * it is set by broadcastLoaded, broadcastExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it;
     * broadcastError and broadcastNotLoaded copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and save and touched from onStartCommand and onDestroy on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so it affects every later
     * request this instance handles.
     */
    private volatile boolean cancelled;

    public static final String ACTION_LOAD =
            "com.zendero.btsnonet.Audioplayer_1598101199_54cfc2c79f.PlaylistManager.action.LOAD";

    public static final String ACTION_CANCEL =
            "com.zendero.btsnonet.Audioplayer_1598101199_54cfc2c79f.PlaylistManager.action.CANCEL";

    public static final String ACTION_SAVE =
            "com.zendero.btsnonet.Audioplayer_1598101199_54cfc2c79f.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND =
            "com.zendero.btsnonet.Audioplayer_1598101199_54cfc2c79f.PlaylistManager.action.EXPAND";

    public static final String EXTRA_FILENAME =
            "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
            "com.zendero.btsnonet.PlaylistManager.extra.STATUS";

    public static final String ACTION_PLAYLIST_LOADED =
            "com.zendero.btsnonet.Audioplayer_1598101199_54cfc2c79f.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.zendero.btsnonet.Audioplayer_1598101199_54cfc2c79f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_SAVED =
            "com.zendero.btsnonet.Audioplayer_1598101199_54cfc2c79f.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.zendero.btsnonet.Audioplayer_1598101199_54cfc2c79f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_ERROR =
            "com.zendero.btsnonet.Audioplayer_1598101199_54cfc2c79f.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILES_RES_ID =
        "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

    private static final String STATUS = "STATUS";

    /**
     * Instances and static getters share this one preferences file, so a status written by the
     * service is visible to callers that hold no service instance.
     */
    private static SharedPreferences getSharedPreferences(ContextWrapper context) {
        return context.getSharedPreferences(
                "com.zendero.btsnonet.Audioplayer_1598101199_54cfc2c79f.PlaylistManager",
                0);
    }

    // Load request that accepts a stored playlist of any age.
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1598101199_54cfc2c79f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 makes loadPlaylist accept any timestamp; a LOAD intent without this
        // extra gets one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every ACTION_ constant here, request or broadcast, begins with this string; the EXTRA_ keys
     * do not.
     */
    public static String getActionPrefix() {
        return "com.zendero.btsnonet.Audioplayer_1598101199_54cfc2c79f.PlaylistManager.";
    }

    /**
     * Lets callers supply the base for a later EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing was ever stored; stored strings come from saveStatus as
        // enum names, so valueOf maps them back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = getSharedPreferences(context);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the field and the preferences in step; callers set the status before broadcasting,
     * since the broadcast methods copy the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus stat) {
        SharedPreferences prefs = getSharedPreferences(this);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, stat.name());
                // commit writes synchronously, so getStatus sees the new value once setStatus
                // returns.
                prefsEditor.commit();
            }
        }
    }

    public Audioplayer_1598101199_54cfc2c79f_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audioplayer_1598101199_54cfc2c79f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before the first intent is handled, because every broadcast method dereferences
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is cancelled; a running save is left alone.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isStarted() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without touching the status.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist;
            // The default of 86,400,000 ms is 24 hours; newLoadIntent passes 0 to lift the limit.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // A missing or empty name fails at once with ERROR_LOADING, without reading anything.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation wins over a result: a fully read playlist is still reported as
                // CANCELLED_LOADING if CANCEL arrived meanwhile.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    broadcastLoaded(fileName, playlist);
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING, or when the loader failed
                    // without an exception, in which case the broadcast status is still LOADING.
                    broadcastNotLoaded(fileName);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null, basePlaylist = currentPlaylist; // currentPlaylist may already be null
            if (basePlaylist == null) {
                // Show error.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String basePlaylistId = basePlaylist.id;
                // Each id names a string-array resource, and getStringArray is called for all
                // four, so each extra must name an existing array.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String newPlaylistFileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                boolean savePlaylist = false;
                // With the flag set and a file name of "", nothing is saved; a null file name
                // passes this check and savePlaylist later reports ERROR_SAVING.
                if (!"".equals(newPlaylistFileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    savePlaylist = true;
                // Checked before any resource is read, so a CANCEL received early skips the
                // expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander =
                                new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String[]
                                    files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions =
                                            resources.getStringArray(descriptionsResId),
                                    trackTypes = resources.getStringArray(trackTypesResId);
                            // The base's id and name go in through the constructor, and these four
                            // fields are copied directly.
                            expander.description = basePlaylist.description;
                            expander.version = basePlaylist.version;
                            expander.author = basePlaylist.author;
                            expander.creationDate = basePlaylist.creationDate;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                        }
                    }
                }
                // Checked before the result, as in LOAD, so a cancel during expand is reported
                // even if a playlist came back.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. It also goes out in the
                    // broadcast and becomes currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(playlist, newPlaylistFileName);
                    }
                } else {
                    // Show error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; with nothing loaded, expanded or set yet,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is done in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, the only way to reach a request
        // already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping leads to onDestroy, which repeats the cancellation, for the loader only
            // when no save is running.
            stopSelf();
        }
        // The CANCEL intent is still queued by super; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Stays null when the loader was cancelled or failed, leaving the status as it is.
        PlaylistStatus stat = null;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so age counts from when the request started.
                long now = System.currentTimeMillis();
                loader.read(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: a limit of 86,400,000 and a file stamped two days earlier give an
                    // age of 172,800,000, so the result is STALE; a timestamp later than now gives
                    // a negative age, also STALE unless the limit is 0 or less.
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        playlist = loader.getPlaylist(this);
                        // FRESH is stored and AudioService notified here, before onHandleIntent
                        // checks for cancellation.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        stat = PlaylistStatus.STALE;
                }
            } catch (FileNotFoundException e) {
                stat = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                stat = PlaylistStatus.ERROR_LOADING;
            }
            if (stat != null)
                setStatus(stat);
        }
            return playlist;
	}

    private void broadcastLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            // A receiver's filter must list CATEGORY_DEFAULT, because a filter matches only if it
            // contains every category of the intent.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updated before sending, so receivers calling getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why no playlist came back.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = false;
        // A null playlist and a null or empty name all take the error path without creating a
        // loader.
        if (playlist == null || fileName == null || "".equals(fileName))
            error = true;
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left in the field from an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.write(this, fileName);
                // SAVED is stored before the broadcast, so receivers querying getStatus already
                // see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the status the caller set just before, which tells receivers whether a load,
        // expand or save failed or was cancelled.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Added only when known: EXPAND failures pass no file name, and LOAD and SAVE failures
        // pass no playlist id.
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
