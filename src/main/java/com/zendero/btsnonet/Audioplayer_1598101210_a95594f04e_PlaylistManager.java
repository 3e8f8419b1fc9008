/*
 * Loads a stored playlist, expands the current playlist from string-array resources, and saves it,
 * handling one queued intent at a time on the IntentService worker thread. Each job moves a status
 * through setStatus, which keeps it in a field and also persists it in shared preferences, so the
 * static helpers such as getStatus and isExpanding can read it from any context. Results go out as
 * local broadcasts that carry filename, playlist id or status extras. A loaded or expanded
 * playlist becomes the current playlist, held in a static field that later expand and save jobs
 * read. A cancel intent is caught in onStartCommand on the main thread while a job runs on the
 * worker thread, which is why the shared fields are volatile.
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

public class Audioplayer_1598101210_a95594f04e_PlaylistManager extends IntentService {
    /**
     * Action names are built from getPackagePrefix, which returns a constant literal and reads no
     * other field, so it can be called during static initialization.
     */
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";


    /**
     * Extra keys use a different prefix from the actions and broadcasts, so senders and receivers
     * must use these exact constants rather than the package prefix.
     */
    public static final String EXTRA_EXTRA_FILES_RES_ID = "com.example.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_EXTRA_TITLES_RES_ID = "com.example.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_EXTRA_DESCRIPTIONS_RES_ID = "com.example.btsnonet.PlaylistManager"
            + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_EXTRA_TRACK_TYPES_RES_ID = "com.example.btsnonet.PlaylistManager"
            + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.btsnonet.PlaylistManager"
            + ".extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.example.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.example.btsnonet.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.example.btsnonet.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.btsnonet.PlaylistManager"
            + ".extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives any one service instance. It is set after a successful load or
     * expansion and read by expand and save jobs.
     */
    private static Playlist currentPlaylist = null;

    /**
     * A new loader is made for each load or save. It is volatile because onStartCommand and
     * onDestroy mark it cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader store = null;

    private volatile Playlist.PlaylistExpander expander = null;

    private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled = false;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is used only when a load intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    private static final String PREF_NAME = "com.example.btsnonet.Audioplayer_1598101210_a95594f04e.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audioplayer_1598101210_a95594f04e_PlaylistManager() {
        super("Audioplayer_1598101210_a95594f04e_PlaylistManager");
    }

    /**
     * Puts 0 as the maximum age, so loadPlaylist's "maxAgeMillisecs > 0" test fails and the
     * playlist is read whatever its stored timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101210_a95594f04e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Opens the file, then reads it only if the open was neither cancelled nor failed and the age
     * test passes. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled open sets no status here, and onHandleIntent reports it instead.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                long nowMillisecs = System.currentTimeMillis();

                store.open(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // A stored playlist older than the maximum age (or dated in the future) is not read
                    long duration = nowMillisecs - store.timestamp;
                    // Example: with the default maximum of 86,400,000 ms and a timestamp two days
                    // old, duration is 172,800,000, so status becomes STALE and null is returned.
                    // A timestamp after now gives a negative duration and is also STALE.
                    if (maxAgeMillisecs > 0 && (duration < 0 || duration > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = store.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent makes it current
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (!store.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted status rather than a running instance's field, returning UNKNOWN when
     * nothing has been stored. A stored name that matches no constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN
                        .name()));
            }
        }
        return status;
    }

    public static String getPackagePrefix() {
        return "com.example.btsnonet.Audioplayer_1598101210_a95594f04e.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty path skips the save and ends in ERROR_SAVING plus an
     * error broadcast. Otherwise status goes SAVING, then either SAVED with a saved broadcast or,
     * on IOException, ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist != null && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);

            if (store != null) {
                try {
                    store.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(path);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(path, null);
                }
                // Returning here keeps a completed attempt, success or IOException, from falling
                // through to the second error report below.
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    /**
     * The field feeds the status extra of broadcasts; the stored copy feeds getStatus and the is*
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.a(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it is sent.
                e.commit();
            }
        }
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null: load and save errors pass a path, and expand errors pass an id.
     */
    private void broadcastError(String playlistResourcePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistResourcePath != null) {
            intent.putExtra(EXTRA_FILENAME, playlistResourcePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.a(intent);
    }

    /**
     * These checks reflect the last stored status, not whether a service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = getStatus(context);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = getStatus(context);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish writing. A pending or running load, and any pending
        // or running expansion, are marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // Status is set to LOADING before the extras are checked, so a missing filename still
            // passes through LOADING before ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String resourcePath = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (resourcePath != null && !"".equals(resourcePath)) {
                    Playlist playlist = loadPlaylist(resourcePath, maxAgeMillisecs);


                    // Any of the three cancel signals wins over the result, so a playlist already
                    // read is discarded and reported as CANCELLED_LOADING.
                    if (cancelled
                            || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(resourcePath, null);
                    } else {

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist becomes current before the broadcast, so receivers that
                            // call getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, resourcePath);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.a(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status explains the failure, for example STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, resourcePath);
                            broadcastManager.a(notLoadedIntent);
                        }
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(resourcePath, null);
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    Playlist p2 = null;
                    // Expansion needs a current playlist; without one it ends in ERROR_EXPANDING
                    // with no filename or id.
                    Playlist p = getCurrentPlaylist();
                    if (p != null) {
                        String filesResName = p.id;
                        // Each resource id defaults to 0 when its extra is missing, so callers
                        // must supply all four.
                        int filesResId = intent.getIntExtra(EXTRA_EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_EXTRA_TRACK_TYPES_RES_ID, 0);
                        String savePath = intent.getStringExtra(EXTRA_FILENAME);
                        // Example: with no filename extra, savePath is null and !"".equals(null)
                        // is true, so doSave follows the flag alone, and savePlaylist then rejects
                        // the null path with ERROR_SAVING.
                        boolean doSave = (!"".equals(savePath))
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, p.id);
                            return;
                        } else {
                            if (p != null) {
                                Resources resources = getResources();
                                if (resources != null) {
                                    // The expander is kept in a field so that onStartCommand and
                                    // onDestroy can cancel it. The author, artwork, description
                                    // and category are copied from the current playlist onto it
                                    // before expand and build.
                                    expander = new Playlist.PlaylistExpander(p.id, p.title);

                                    if (expander != null) {
                                        String files[] = resources.getStringArray(filesResId);
                                        String titles[] = resources.getStringArray(titlesResId);
                                        String descriptions[] = resources.getStringArray(descriptionsResId);
                                        String types[] = resources.getStringArray(trackTypesResId);

                                        Playlist.PlaylistExpander currentExpander = expander;
                                        currentExpander.author = p.author;
                                        currentExpander.artwork = p.artwork;
                                        currentExpander.description = p.description;
                                        currentExpander.category = p.category;

                                        p2 = currentExpander.expand(files, titles, descriptions, types).build();
                                    }
                                }
                            }
                        }

                        // A cancel during expansion wins over any result and reports the original
                        // playlist id.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, filesResName);
                        } else {
                            if (p2 != null) {
                                setStatus(PlaylistStatus.EXPANDED);

                                // AudioService receives p2, which only becomes current
                                // afterwards.
                                AudioService.onPlaylistExpanded(p2);

                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Becomes current after AudioService is told but before the
                                // expanded broadcast is sent.
                                setCurrentPlaylist(p2);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, p2.id);
                                broadcastManager.a(expandedIntent);
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, filesResName);
                                // Returning here skips the optional save when expansion produced
                                // nothing.
                                return;
                            }

                            // The save runs after the expanded broadcast, so status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING, and a second broadcast
                            // follows.
                            if (doSave) {
                                savePlaylist(p2, savePath);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                    return;
                } else if (ACTION_SAVE.equals(action)) {
                    // With no current playlist, savePlaylist turns this into ERROR_SAVING and an
                    // error broadcast.
                    setStatus(PlaylistStatus.SAVING);

                    Playlist p = getCurrentPlaylist();
                    String savePath = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(p, savePath);
                    return;
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand()
                }
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel reaches the running job at once
     * instead of waiting in the queue behind it. The cancel intent is still passed to super and
     * later reaches onHandleIntent, which does nothing with it. cancelled is never reset, so later
     * load or expand intents on this instance are reported as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
