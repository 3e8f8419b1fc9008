/*
 * Runs playlist work on a background queue of intents: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, saving it, and cancelling. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static helpers
 * can query progress from other components. Outcomes go out through LocalBroadcastManager intents
 * carrying the filename, playlist id or status. A static currentPlaylist links the requests: a
 * successful load or expand replaces it, and expand and save read it. A cancel is caught in
 * onStartCommand on the calling thread and flags the running loader or expander.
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

public class Audioplayer_1598101210_73086e9f4b_PlaylistManager
        extends IntentService {
    /**
     * Extra keys use a different prefix from the action strings, so getActionPrefix does not match
     * them.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.exampleapp.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.exampleapp.btsnonet.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampleapp.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME = "com.exampleapp.btsnonet.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.exampleapp.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampleapp.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.exampleapp.btsnonet.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampleapp.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILES_RES_ID = "com.exampleapp.btsnonet.PlaylistManager.extra.FILES_RES_ID";

    private static final String ACTION_EXPAND = "com.exampleapp.btsnonet.Audioplayer_1598101210_73086e9f4b.PlaylistManager.action.EXPAND";

    private static final String ACTION_LOAD = "com.exampleapp.btsnonet.Audioplayer_1598101210_73086e9f4b.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.exampleapp.btsnonet.Audioplayer_1598101210_73086e9f4b.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.exampleapp.btsnonet.Audioplayer_1598101210_73086e9f4b.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.exampleapp.btsnonet.Audioplayer_1598101210_73086e9f4b.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_SAVED = "com.exampleapp.btsnonet.Audioplayer_1598101210_73086e9f4b.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_EXPANDED = "com.exampleapp.btsnonet.Audioplayer_1598101210_73086e9f4b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.exampleapp.btsnonet.Audioplayer_1598101210_73086e9f4b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_ERROR = "com.exampleapp.btsnonet.Audioplayer_1598101210_73086e9f4b.PlaylistManager.broadcast.ERROR";

    private static final String SHARED_PREFERENCES_KEY = "com.exampleapp.btsnonet.Audioplayer_1598101210_73086e9f4b.PlaylistManager";

    /**
     * Key inside the preferences file; saveStatus writes it and readStatus reads it.
     */
    private static final String STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread in
     * onHandleIntent, hence volatile; each load or save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by an expand request and never cleared, so a later load still checks the cancelled
     * state of the last expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request and never reset in this instance, so every later load or expand
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; playlists pass between requests only
     * through it, since the intents carry just filenames and ids.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every broadcast goes through it, so none can be sent before onCreate runs.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1598101210_73086e9f4b_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1598101210_73086e9f4b_PlaylistManager");
    }



    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, unlike the 24-hour
     * default onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistLoadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1598101210_73086e9f4b_PlaylistManager.class);
        playlistLoadIntent.putExtra(EXTRA_FILENAME, filename);
        playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);

        return playlistLoadIntent;
    }

    /**
     * Reads the header first and the body only when the stored timestamp is fresh enough. Example:
     * with a limit of 86400000 and a header written 3600000 ms ago, the age 3600000 is in range
     * and the playlist is read; a header stamped 1000 ms in the future gives age -1000 and STALE.
     * Returns null for stale, missing, unreadable, cancelled or failed files; on cancel or failure
     * after the header, the status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        // A fresh loader per call, kept in the field so onStartCommand or onDestroy can cancel it
        // mid-read.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // The time is taken before the header read, so the read's own duration does not
                // count toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.readHeader(this, filename);

                if (!(this.loader.isCancelled() || this.loader.isFailed())) {
                    long playlistAgeMillis = currentTimeMillis -
                            this.loader.timestamp;

                    if (maxPlaylistAgeMillis <= 0 ||
                            (playlistAgeMillis >= 0 && playlistAgeMillis <=
                                    maxPlaylistAgeMillis)) {
                        playlist = this.loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored status rather than the field, so it works from any component with a context
     * and reflects the last setStatus of any instance. valueOf needs the stored text to match a
     * constant name exactly; saveStatus always writes name(), so the two round-trip. With nothing
     * stored the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPreferences = context.
                getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        if (playlistPreferences != null) {
            if (playlistPreferences.contains(STATUS))
                playlistStatus = PlaylistStatus.valueOf(playlistPreferences.
                        getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Every ACTION_ constant, request or broadcast, starts with this string.
     */
    public static String getActionPrefix() {
        return "com.exampleapp.btsnonet.Audioplayer_1598101210_73086e9f4b.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING with an
     * error broadcast naming the filename; an IOException from the write ends the same way.
     * Success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null) && (filename != null) &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null) {
                try {
                    this.loader.writePlaylist(this, filename);

                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Both updates are needed: the field feeds this instance's broadcasts, and the stored copy
     * feeds readStatus and the static status checks.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is already updated when the following
     * broadcast goes out and a receiver calling readStatus sees it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences playlistPreferences = getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        if (playlistPreferences != null) {
            SharedPreferences.Editor editor = playlistPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so setStatus must come first; a null
     * filename or playlistId is left out of the intent rather than sent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only the stored status, which changes only when some instance calls
     * setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless a save is under way, so a
        // write in progress is not flagged; a live expander is cancelled in every case.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
                (this.loader.isPending() || this.loader.isRunning()))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (this.expander != null)
            if (this.expander.isPending() || this.expander.isRunning())
                this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so load,
        // expand and save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so even a rejected request passes through
                // it.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // always sends 0 instead.
                final long maxPlaylistAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECONDS, 86400000L);

                if (playlistFilename == null ||
                        "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(playlistFilename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(playlistFilename,
                        maxPlaylistAgeMillis);

                // Checked after the load, so a cancel arriving during the read ends as
                // CANCELLED_LOADING even if a playlist was read; the expander test means a
                // cancelled earlier expand also ends this load as cancelled.
                if (this.cancelled || ((this.loader != null) &&
                        this.loader.isCancelled()) ||
                        ((this.expander != null) &&
                                this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(playlistFilename, null);

                    return;
                }

                // The status here is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, or still
                // LOADING if the loader stopped after the header.
                if (playlist == null) {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
                            status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
                            playlistFilename);

                    this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
                else {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist becomes current before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets it.
                        setCurrentPlaylist(playlist);

                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean playlistExpanded = false;
                // A local copy keeps the whole expand working on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // All four array ids must be supplied; the default 0 is not a valid resource
                    // id.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // An empty filename turns the save off but a null one does not: with the flag
                    // set, savePlaylist then gets null and ends as ERROR_SAVING.
                    final boolean saveAfterExpanding = !(
                            "".equals(playlistFilename)) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            this.expander = new
                                    Playlist.PlaylistExpander(
                                    sourcePlaylist.id,
                                    sourcePlaylist.name);

                            if (this.expander != null) {
                                final String[] files = res.getStringArray(
                                        filesResId);
                                final String[] titles = res.getStringArray(
                                        titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(
                                                descriptionsResId);
                                final String[] trackTypes =
                                        res.getStringArray(
                                                trackTypesResId);

                                // The expander is seeded with the source's id, name, author,
                                // genre, album and image; the tracks come from the four parallel
                                // arrays.
                                this.expander.author =
                                        sourcePlaylist.author;
                                this.expander.genre =
                                        sourcePlaylist.genre;
                                this.expander.album =
                                        sourcePlaylist.album;
                                this.expander.image =
                                        sourcePlaylist.image;

                                playlist = this.expander.addTracks(files,
                                        titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reached the expander during addTracks or build discards any
                    // built playlist and stops before it can become current or be saved.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                        return;
                    }

                    if (playlist != null) {
                        playlistExpanded = true;

                        setStatus(PlaylistStatus.EXPANDED);

                        // This gets the expanded playlist, which becomes current only below.
                        AudioService.onPlaylistExpanded(playlist);
                    }

                    if (playlistExpanded) {
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                    ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            playlistExpandedIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);

                            this.broadcastManager.sendBroadcast(
                                    playlistExpandedIntent);
                        }

                        // The save runs after the expanded broadcast and reports separately with
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, playlistFilename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current now, possibly one loaded or expanded by an
                // earlier request; with none it ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(
                        EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (this.expander != null)
                    this.expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
