/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts whose actions share the prefix from
 * getActionPrefix. Loading opens a file with a PlaylistLoader and checks its age. Expanding builds
 * a new playlist from the shared current playlist plus track data held in string-array resources,
 * and may then save it. Saving writes the current playlist under a filename. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can
 * report progress without the service. Cancel intents are caught in onStartCommand before
 * queueing, so they can reach a job that is already running.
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

public class Audioplayer_1598101194_744329d7fb_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix; the extra keys below use a
     * different one, so getActionPrefix does not cover them.
     */
    private static final String ACTION_PREFIX = "com.zendero.btsnonet.Audioplayer_1598101194_744329d7fb.PlaylistManager";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    private static final String PLAYLIST_ID_KEY = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILENAME_KEY = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID_KEY = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_KEY = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_KEY = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS_KEY = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_KEY = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
    private static final String SHARED_PREFS_NAME = "com.zendero.btsnonet.Audioplayer_1598101194_744329d7fb.PlaylistManager";
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";
    /**
     * A max age at or below this value turns off the age check in loadPlaylist.
     */
    public static final long NO_MAX_AGE = 0;
    /**
     * Used when a load intent has no max age extra; intents from createLoadIntent carry NO_MAX_AGE
     * instead.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // 1 day

    /**
     * Process-wide playlist shared with other components: the loaded and expanded broadcasts
     * replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the status last written to SharedPreferences; broadcasts copy its name into the
     * STATUS extra, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    public Audioplayer_1598101194_744329d7fb_PlaylistManager() {
        super("Audioplayer_1598101194_744329d7fb_PlaylistManager");
        cancelled = false;
    }

    /**
     * Builds an explicit intent for this service; because NO_MAX_AGE is passed, the file is read
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1598101194_744329d7fb_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, playlistName);
        intent.putExtra(MAX_AGE_MILLISECS_KEY, NO_MAX_AGE);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context even when the service
     * is not running; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(SHARED_PREF_STATUS_KEY))) {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts as both loading and saving, since it also appears in isLoading.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING because savePlaylist also keeps its loader in this field; only a
        // load in progress gets its state forced to CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isWaiting())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isWaiting())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_KEY);
                // Intents without this extra get DEFAULT_MAX_AGE, which is 86,400,000 ms.
                final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, DEFAULT_MAX_AGE);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after loading returns, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read; a cancelled expander left
                    // from an earlier expand also counts.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Reached for stale, missing, unreadable or failed files; the broadcast
                        // carries the status name set by loadPlaylist so receivers can tell these
                        // cases apart.
                        broadcastPlaylistNotFound(filename);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audioplayer_1598101194_744329d7fb_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    // Kept so that error broadcasts after the build can still name the source
                    // playlist.
                    String playlistId = playlist.id;

                    int filesResource = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                    int titlesResource = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                    int descriptionsResource = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                    int typesResource = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                    String saveAs = intent.getStringExtra(FILENAME_KEY);
                    // An empty filename turns saving off even when the flag is set.
                    boolean save = (!"".equals(saveAs)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Retrieve filenames, titles, descriptions and track types from resources:
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays go together to addTracks; their ids come from
                                // the intent, with 0 when an extra is missing.
                                String[] fileNames = res.getStringArray(filesResource);
                                String[] titles = res.getStringArray(titlesResource);
                                String[] descriptions = res.getStringArray(descriptionsResource);
                                String[] typeNames = res.getStringArray(typesResource);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Playlist-level metadata is copied from the source onto the
                                // expander before build.
                                playlistExpander.title = playlist.title;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.artwork = playlist.artwork;
                                newPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, typeNames).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand can land while the expander runs, and it then
                    // wins over any playlist that was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // AudioService hears of the new playlist before the broadcast, and the
                        // broadcast also makes it currentPlaylist; saving comes after EXPANDED is
                        // broadcast, so a failed save only adds ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (save) {
                            savePlaylist(newPlaylist, saveAs);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when the intent is handled, not when it was
                // sent.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME_KEY);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the job it is meant to stop.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared in this instance, so any later load or expand it
                // handles reports cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening. Example: a max age of 86,400,000 ms and a
                // timestamp 7,200,000 ms old gives FRESH; a timestamp 90,000,000 ms old, or one in
                // the future giving a negative age, gives STALE.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A loader that failed or was cancelled during open leaves the status at LOADING
                // and returns null.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    if ((maxAgeMilliseconds <= NO_MAX_AGE)
                            || ((age >= 0) && (age <= maxAgeMilliseconds))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String saveAs) {
        boolean saved = false;
        // A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING
        // with an error broadcast.
        if ((playlist != null) && (saveAs != null) && !"".equals(saveAs)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, so onDestroy sees a SAVING status and leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, saveAs);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(saveAs);
                    saved = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveAs, null);
        }
    }

    /**
     * Broadcasts read this.status, so callers must set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(SHARED_PREF_STATUS_KEY, status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Updated before sending, so receivers that call getCurrentPlaylist see the new playlist.
        Audioplayer_1598101194_744329d7fb_PlaylistManager.currentPlaylist = playlist;
        broadcastIntent.putExtra(FILENAME_KEY, filename);
        broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotFound(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_KEY, status.name());
        broadcastIntent.putExtra(FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1598101194_744329d7fb_PlaylistManager.currentPlaylist = playlist;
        broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_KEY, status.name());
        // Only non-null values are added, so receivers should test whether each extra is present.
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

}
