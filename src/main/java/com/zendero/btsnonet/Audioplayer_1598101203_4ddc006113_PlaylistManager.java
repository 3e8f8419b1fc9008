/*
 * Runs playlist load, expand, save and cancel requests as queued intents on one worker thread, and
 * keeps a single shared current playlist in a static field. Each step records a PlaylistStatus in
 * the volatile status field and in private SharedPreferences, so static helpers such as
 * isExpanding can answer from any context without a service instance. Load reads a file through a
 * PlaylistLoader, rejects it if it is too old, and makes it current. Expand rebuilds the current
 * playlist with tracks from four string-array resources and can then save it. Results go out as
 * intents carrying a status extra, passed to the LocalBroadcastManager, while cancel requests take
 * effect in onStartCommand before they are queued.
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

public class Audioplayer_1598101203_4ddc006113_PlaylistManager extends IntentService {
    /**
     * These strings are assigned in the static block at the end; actions and broadcasts share
     * PREFIX, while extras use the separate EXTRA_PREFIX.
     */
    private static final String PREFIX;
    private static final String EXTRA_PREFIX;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_FILENAME;
    private static final String BROADCAST_PLAYLIST_SAVED;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String STATUS_KEY;
    private static final String ACTION_CANCEL;
    private static final String ACTION_LOAD;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_ERROR;
    private static final String BROADCAST_PLAYLIST_EXPANDED;
    private static final String ACTION_SAVE;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String ACTION_EXPAND;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String BROADCAST_PLAYLIST_LOADED;
    private static final String SP_NAME;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_FILES_RES_ID;

    /**
     * This is the age limit used when a load intent has no max-age extra: 1000*60*60*24 =
     * 86,400,000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS;

    /**
     * A CANCEL intent sets this on the main thread and the worker thread reads it, so it must be
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * This holds the last value given to setStatus; broadcastError and the NOT_LOADED intent read
     * it, so every error path must call setStatus before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field is static, so it outlives a service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; here only a successful load or expand replaces
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * This holds the loader during LOAD and the one built for writing during SAVE; it is volatile
     * because onStartCommand and onDestroy cancel it from the main thread while the worker uses
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The expander is kept in a field so that a CANCEL or onDestroy can cancel it while it is
     * still building.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1598101203_4ddc006113_PlaylistManager() {
        super("Audioplayer_1598101203_4ddc006113_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The manager is fetched once here, and every result intent in this class is passed to it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static queries read the persisted status, not the instance field, so they work from
     * any component even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        if (PlaylistStatus.EXPANDING == getStoredStatus(context)) {
            expanding = true;
        }

        return expanding;
    }

    /**
     * Returns true for LOADING or EXPANDING; a stored SAVING, for example, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = getStoredStatus(context);

        if (   PlaylistStatus.LOADING == status
            || PlaylistStatus.EXPANDING == status) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    /**
     * Returns true for SAVING or EXPANDING; a stored LOADING gives false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;

        PlaylistStatus status = getStoredStatus(context);

        if (   PlaylistStatus.SAVING == status
            || PlaylistStatus.EXPANDING == status) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Builds an explicit intent aimed at this service class, carrying the LOAD action and the
     * filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101203_4ddc006113_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 disables the staleness check
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the object that is writing the file, so it is not
        // marked cancelled; in any other state a pending or running load is cancelled.
        if (PlaylistStatus.SAVING != this.status) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the IntentService worker thread, one intent at a time in arrival order, so a
     * SAVE queued after a LOAD sees the playlist that load stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent i;
        String filename;
        Playlist expandedPlaylist;
        Resources res;

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing extra falls back to one day; createLoadIntent always sends 0, so its
                // loads are never judged stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audioplayer_1598101203_4ddc006113_PlaylistManager.DEFAULT_MAX_AGE_MILLIS);

                Playlist playlist = null;

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over a result: even if a playlist came back, it is dropped
                    // and CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before the intent is handed over, so
                            // receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;

                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            this.localBroadcastManager.a(i);
                        }
                    }
                    else {
                        i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        this.localBroadcastManager.a(i);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This expands whatever playlist is current; with none, ERROR_EXPANDING is
                // reported with neither filename nor id.
                Playlist playlist = currentPlaylist;
                expandedPlaylist = null;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;

                    boolean saveAfterExpanding = false;

                    // All four ids must name string-array resources; an absent extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes the empty-string test, but savePlaylist then
                    // reports ERROR_SAVING for it.
                    if (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // A CANCEL that arrived before this intent ran stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        res = getResources();

                        if (res != null) {
                            // The expander starts from the current playlist's id and name, and the
                            // lines below copy its description, artwork, author and category so
                            // the rebuilt playlist keeps them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                                // build() runs on this worker thread; a CANCEL arriving meanwhile
                                // makes expander.isCancelled() true, which is checked next.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast is sent and before
                        // currentPlaylist changes.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            this.localBroadcastManager.a(i);
                        }

                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist; a null playlist or a missing filename gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
     * load or expand already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, and intents still queued behind the running one are
                // not handled.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the loader was neither cancelled nor failed and the file is
     * fresh; every other outcome returns null, with the status set to say why.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Age is measured from when the request started, before any time is spent loading.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (! (loader.isCancelled() || loader.hasFailed())) {
                    long ageMillis = now - loader.timestampMillis;

                    // With the default limit of 86,400,000 ms, a timestamp 90,000,000 ms old is
                    // stale, and so is any timestamp in the future, which gives a negative age; a
                    // limit of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the fresh playlist before onHandleIntent
                        // makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so that it
                // gets the separate NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader that wraps it, replacing the loader field,
     * and reports SAVED or ERROR_SAVING by broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;

        }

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

    /**
     * Both copies are updated together: the field feeds this instance's broadcasts, and the stored
     * copy feeds the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.a(i);
    }

    /**
     * The status extra is always the current field value; filename and playlist id are added only
     * when non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.a(i);
    }

    /**
     * Returns PREFIX, which begins every action and broadcast string but not the extra names.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the shared playlist directly, without changing the stored status.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static {
        PREFIX = "com.zendero.btsnonet.Audioplayer_1598101203_4ddc006113.PlaylistManager.";
        EXTRA_PREFIX = "com.zendero.btsnonet.PlaylistManager.";

        EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
        EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

        ACTION_LOAD = PREFIX + "action.LOAD";
        ACTION_SAVE = PREFIX + "action.SAVE";
        ACTION_EXPAND = PREFIX + "action.EXPAND";
        ACTION_CANCEL = PREFIX + "action.CANCEL";

        BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
        BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
        BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

        // This preferences file holds one STATUS entry, stored as the enum constant name.
        SP_NAME = "com.zendero.btsnonet.Audioplayer_1598101203_4ddc006113.PlaylistManager";
        STATUS_KEY = "STATUS";

        DEFAULT_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24;
    }
}
