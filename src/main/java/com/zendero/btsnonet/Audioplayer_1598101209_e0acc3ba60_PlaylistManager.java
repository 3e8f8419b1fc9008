/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through in-process local broadcasts. A load reads a named file,
 * may reject it as stale by its age, and publishes the result in the static loadedPlaylist. An
 * expand builds a new playlist from that one plus four string-array resources, and a save writes
 * loadedPlaylist to a file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through readStatus and the isLoading,
 * isExpanding and isSaving helpers. Cancel requests are acted on as they arrive, in
 * onStartCommand, by flagging the running loader or expander.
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

public class Audioplayer_1598101209_e0acc3ba60_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
        "com.zendero.btsnonet.Audioplayer_1598101209_e0acc3ba60.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use a shorter prefix than the actions and broadcasts, so senders must use these
     * constants rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.zendero.btsnonet.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME =
        "com.zendero.btsnonet.Audioplayer_1598101209_e0acc3ba60.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The playlist that's currently loaded. Creating, loading, expanding and saving are done one at
     * a time, so there shouldn't be instance conflicts.
     */
    private static Playlist loadedPlaylist;

    /**
     * When loading or expanding is requested, the status is set and also stored in the shared
     * preferences.
     */
    private volatile PlaylistStatus status;
    /**
     * loader and expander are set on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset, so once a cancel arrives, later LOAD and EXPAND
     * intents handled by this instance also end as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    public Audioplayer_1598101209_e0acc3ba60_PlaylistManager() {
        super("Audioplayer_1598101209_e0acc3ba60_PlaylistManager");
        // UNKNOWN is held only in memory here; the preference is not written until the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1598101209_e0acc3ba60_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
        // file however old it is.
        intent.putExtra(EXTRA_MAX_AGE, 0l);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        // Replaces the shared playlist that EXPAND and SAVE read.
        loadedPlaylist = playlist;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when open leaves the loader
     * cancelled or failed; in that last case the status is left as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long fileAge = now - loader.lastModified;
                    // Example: maxAgeMillis 86,400,000 and a file modified 90,000,000 ms earlier
                    // gives fileAge 90,000,000, which is larger, so the result is STALE and null.
                    // A negative age (a modification time in the future) is also stale, and a max
                    // age of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation, so it is told even when the request ends as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Success returns
     * early, and an IOException falls through to the same error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field so onStartCommand can cancel it; onDestroy leaves
            // it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Static so any ContextWrapper can poll progress. A missing key gives UNKNOWN; a stored name
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (sp != null && sp.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, which is the worker thread
                // for calls from onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the preference agree.
     * sendErrorBroadcast reads the field, so the status must be set before it is called.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, this.status);
    }

    /**
     * Sends a broadcast with the filename that's been saved.
     */
    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast with the PlaylistStatus name.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, for example ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);

        // EXPANDING counts here and in isSaving, so during an expand all three helpers return
        // true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent call, so the broadcast code
        // can rely on this manager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-flight read or write is marked cancelled unless a save is under way. The expander
        // is cancelled only if it is pending or running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading()
            || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first so pollers see it for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default max age is 86,400,000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading, so a playlist already read is dropped and
                // loadedPlaylist stays unchanged. The expander check can also see an expander left
                // by an earlier EXPAND in this instance.
                if (cancelled || loader != null && loader.isCancelled()
                    || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist changes on LOAD only on this success path.
                        loadedPlaylist = playlist;
                        response.putExtra(EXTRA_FILENAME, filename);
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(response);
                    }
                    return;
                } else {
                    final Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING if the loader failed on open.
                    response.putExtra(EXTRA_STATUS, status.name());
                    response.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(response);
                    return;
                }
            }
            if (ACTION_EXPAND.equals(action)) {
                // The source is the shared loadedPlaylist; if none is set, the result is
                // ERROR_EXPANDING with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = loadedPlaylist;
                String sourcePlaylistId = null;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // Each missing resource id defaults to 0, so callers must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                Playlist finishedPlaylist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);
                // The flag is checked once, before expanding; a cancel that arrives during the
                // expand shows up through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylist.id);
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.name);
                            if (expander != null) {
                                // The arrays go to expand in the order files, titles,
                                // descriptions, track types, and the source's metadata is copied
                                // onto the expander first.
                                final String[] mp3s = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] names = r.getStringArray(descrsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                expander.artwork = sourcePlaylist.artwork;
                                finishedPlaylist =
                                    expander.expand(mp3s, titles, names, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancelled expander discards any playlist it built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylistId);
                    return;
                }
                if (finishedPlaylist != null) {
                    // The order is: status EXPANDED, AudioService notified, loadedPlaylist
                    // replaced, broadcast sent, then the optional save, which moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist, and receivers of the
                    // broadcast get its id.
                    AudioService.onPlaylistExpanded(finishedPlaylist);
                    if (finishedPlaylist != null) {
                        final Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = finishedPlaylist;
                        response.putExtra(EXTRA_PLAYLIST_ID, finishedPlaylist.id);
                        broadcastManager.sendBroadcast(response);
                    }
                    if (saveAfterExpanding) {
                        // Saves the new playlist, which is now also loadedPlaylist.
                        savePlaylist(finishedPlaylist, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // Writes the current loadedPlaylist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist sourcePlaylist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sourcePlaylist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
