/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load request
 * reads a saved playlist through Playlist.PlaylistLoader and checks its age. An expand request
 * builds a full playlist from the loaded one plus four string-array resources through
 * Playlist.PlaylistExpander, and a save request writes the loaded playlist to a file. Results go
 * into the static loadedPlaylist, so expand and save need a prior successful load or a
 * setLoadedPlaylist call. Each step records a PlaylistStatus in SharedPreferences, and outcomes
 * are reported as intents handed to the local broadcast manager.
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
 * Manage playlist loading, expanding and saving.
 */
public class Audioplayer_1598101197_4e1d2bcb8d_PlaylistManager extends IntentService {
    /**
     * Shared prefix for the action names, the broadcast names and the preferences file name.
     */
    private static final String ACTION_PREFIX = "com.zendero.btsnonet.Audioplayer_1598101197_4e1d2bcb8d.";

    /**
     * Zero switches the age check in loadPlaylist off, because that check runs only when the limit
     * is above zero.
     */
    private static final long INFINITE_MAX_AGE_MILLIS = 0L;
    /**
     * One day (24 × 60 × 60 × 1000 ms), used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "PlaylistManager.action.SAVE";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME =
            "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS =
            "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

    // process state
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set it stays true for this service instance, so later load and expand requests handled
     * by it end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value stored under KEY_STATUS; the not-loaded and error broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // transient state
    private static Playlist loadedPlaylist;

    /**
     * Preferences file shared by setStatus and the static readStatus, so other components can read
     * the status without binding to the service.
     */
    private static final String PREFS_NAME =
            ACTION_PREFIX + "PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // broadcasts
    private static final String BROADCAST_INFIX = "PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + BROADCAST_INFIX
                    + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + BROADCAST_INFIX
                    + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + BROADCAST_INFIX
                    + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + BROADCAST_INFIX
                    + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + BROADCAST_INFIX
                    + "ERROR";

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager
            broadcastManager;

    /**
     * IntentService needs a name for its worker thread, and the simple class name is used.
     */
    public Audioplayer_1598101197_4e1d2bcb8d_PlaylistManager() {
        super(Audioplayer_1598101197_4e1d2bcb8d_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request with the infinite max age, so the saved playlist is accepted however
     * old its timestamp is; the caller still has to start the service with it.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1598101197_4e1d2bcb8d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, INFINITE_MAX_AGE_MILLIS);
        return intent;
    }

    /**
     * The returned prefix matches every action and every broadcast name, since both add
     * "PlaylistManager." after ACTION_PREFIX.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * Handles load, expand and save requests.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            String filename;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; buildLoadIntent always supplies
                // zero instead.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                // An empty or missing filename fails at once, with no file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading finishes, so a cancel that arrived
                    // mid-load wins even when a playlist came back, and that playlist is not
                    // stored in loadedPlaylist.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers a missing file, a stale file, a read error and a
                        // loader that failed; EXTRA_STATUS carries whichever status loadPlaylist
                        // left, so receivers can tell these cases apart.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.a(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers that call
                                // getLoadedPlaylist find it.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.a(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // With nothing loaded, the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    // Captured now so the cancel and error broadcasts below can name the playlist
                    // even if expansion yields nothing.
                    final String playlistId = playlist.id;
                    // All four resource ids are required: the default 0 is not a valid resource
                    // id, and Resources.getStringArray throws for an unknown id.
                    final int fileNamesId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set the save still runs
                    // and savePlaylist reports ERROR_SAVING; an empty filename skips the save.
                    boolean savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field so a cancel on the main thread can reach it;
                                // it takes the source playlist's id, title and descriptive fields,
                                // and its tracks come from the four arrays.
                                playlistExpander =
                                        new Playlist.PlaylistExpander(playlist.id,
                                                playlist.title);
                                if (playlistExpander != null) {
                                    String[] fileNames = resources.getStringArray(fileNamesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artwork = playlist.artwork;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.genre = playlist.genre;
                                    expandedPlaylist =
                                            playlistExpander.addTracks(fileNames, titles,
                                                    descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander's own flag is checked after build, so a cancel during addTracks
                    // discards the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then the expanded playlist replaces the
                            // loaded one, so a later save request writes the expanded version.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.a(broadcastIntent);
                            }
                            // Saving after the broadcast overwrites EXPANDED with SAVING and then
                            // with SAVED or ERROR_SAVING.
                            if (savePlaylist) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds at this moment, whether it came from a load,
                // an expand or setLoadedPlaylist.
                setStatus(PlaylistStatus.SAVING);
                playlist = loadedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while a load or
        // expand is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag covers the time before a loader or expander exists; the loader's state
                // and the expander are marked as well, for work already underway.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The stop request leads to onDestroy, which cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        // super queues every intent, cancel intents included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and the file is
     * young enough; otherwise it returns null, with status NOT_FOUND, STALE, ERROR_LOADING, or
     * LOADING left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand can mark it cancelled mid-load.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the time spent reading does not count toward the file's
                // age.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long ageMillis =
                            nowMillis - playlistLoader.timestampMillis;
                    // Example with the one-day limit: a timestamp 25 hours old gives 90,000,000
                    // ms, above 86,400,000, so it is STALE. A timestamp in the future gives a
                    // negative age and is stale too.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancel, so it is told even when the load is then reported cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, kept apart from other read errors; this
                // catch must come before the IOException one because it is a subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                /* debug */ e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails before any file work.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set here as well because the expand path calls this directly, without the SAVING
            // step that the save action performs first.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field with one wrapping the playlist; onDestroy does not
            // cancel it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            } else {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    /* debug */ e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, keeping the field and the stored copy together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // Only names written by saveStatus are expected; valueOf throws
            // IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored status, so any component can call them without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so this is true during either phase.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(broadcastIntent);
    }

    /**
     * EXTRA_STATUS is the current status, so callers set the specific error status first. The
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.a(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled here, so a save in progress is not marked
        // cancelled. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
