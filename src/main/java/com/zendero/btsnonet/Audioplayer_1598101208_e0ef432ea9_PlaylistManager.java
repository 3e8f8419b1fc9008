/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread. Each
 * step's PlaylistStatus is stored in shared preferences, so other components can query it through
 * the static getStatus helpers. Results go out through broadcastManager.a as PLAYLIST_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_NOT_LOADED or ERROR intents. The working playlist
 * lives in the static currentPlaylist: a load fills it, an expand reads and replaces it, and a
 * save writes it out. Cancellation arrives through onStartCommand, which flags the running loader
 * or expander directly, and onHandleIntent checks those flags after each step.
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

public class Audioplayer_1598101208_e0ef432ea9_PlaylistManager extends IntentService {
    /**
     * Prefix of every action and broadcast string here, and also the SharedPreferences file name
     * through PREFS_NAME.
     */
    private static final String ACTION_BASE =
            "com.zendero.btsnonet.Audioplayer_1598101208_e0ef432ea9.PlaylistManager";

    /** Intent broadcasted when a playlist has finished loading into memory. */
    public static final String PLAYLIST_LOADED =
            ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
    /** Intent broadcasted when a playlist is saved to a file. */
    public static final String PLAYLIST_SAVED =
            ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
    /** Intent broadcasted when a playlist could not be loaded. */
    public static final String PLAYLIST_NOT_LOADED =
            ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    /** Intent broadcasted when a playlist has been expanded. */
    public static final String PLAYLIST_EXPANDED =
            ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";

    /** Intent broadcasted if an error is encountered loading playlists, saving playlists,
     * or expanding playlists */
    public static final String ERROR = ACTION_BASE + ".broadcast.ERROR";

    /** Intent action string to load a playlist. Requires an extra string, FILENAME,
     * containing the name of the playlist file. */
    public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    /**
     * Private, unlike the other actions; onHandleIntent handles it by expanding currentPlaylist
     * with the string arrays named by the *_RES_ID extras.
     */
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    /** Intent action string to save a playlist. Requires an extra string, FILENAME,
     * containing the name of the file. It will write the current
     * playlist to this file name. */
    public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    /**
     * Acted on in onStartCommand rather than onHandleIntent, so it takes effect while an earlier
     * request is still running.
     */
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    private static final String EXTRA_ = "com.zendero.btsnonet.PlaylistManager.extra.";
    /** Intent extra indicating the status of the PlaylistManager (the name of a PlaylistStatus)*/
    public static final String EXTRA_STATUS = EXTRA_ + "STATUS";
    /** Intent extra indicating the playlist file name */
    public static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
    /** Intent extra indicating the maximum age of a playlist file in milliseconds */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
    /** Intent extra indicating the id of a playlist */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";

    // The below extras are used by the playlist expanders

    /** Intent extra indicating the resource ID of the file array. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
    /** Intent extra indicating the resource ID of the titles array. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
    /** Intent extra indicating the resource ID of the descriptions array. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_ + "DESCRIPTIONS_RES_ID";
    /** Intent extra indicating the resource ID of the track types array. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";
    /** Intent extra indicating whether to save the expanded playlist after it has been expanded */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";

    /**
     * Status is stored under this name so the static getStatus helpers can read it from any
     * ContextWrapper, not only from this service instance.
     */
    private static final String PREFS_NAME = ACTION_BASE;
    // Key for the preference indicating the status of the playlist
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast in this class is passed to its a method.
     */
    private android.support.v4.content.c broadcastManager;

    /**
     * Set by a CANCEL intent on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the most recent load or save; onStartCommand and onDestroy mark it CANCELLED from
     * outside the worker thread, and savePlaylist replaces it with a loader wrapping the playlist
     * to write.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so the playlist outlives a single service instance; a load sets it, an expand
     * replaces it with the expanded result, and a save writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private volatile PlaylistStatus status;

    /**
     * Updates both the in-memory copy, which broadcast extras use, and the stored copy that
     * getStatus reads; commit writes synchronously on the calling worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writePreference(PREF_KEY_STATUS, status);
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // Reached only when a value was stored; writePreference stores name(), so valueOf
            // finds the matching constant, and UNKNOWN is returned when nothing was stored yet.
            status = Enum.valueOf(PlaylistStatus.class, prefs.getString(
                    PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @SuppressWarnings("SameParameterValue")
    private void writePreference(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, value.name());
                e.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING also counts as loading, and isSaving reports it too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("unused")
    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so an existing file is
     * read however old it is; without this extra onHandleIntent would use its 86400000 ms default.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1598101208_e0ef432ea9_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return i;
    }

    @SuppressWarnings("unused")
    public Audioplayer_1598101208_e0ef432ea9_PlaylistManager() {
        super("Audioplayer_1598101208_e0ef432ea9_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored value is left as it was until
        // the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.c.a(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is writing, so it is not marked cancelled; otherwise a running
        // or pending loader or expander is cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onHandleIntent handles one intent at a time on a worker thread, so a CANCEL queued
            // behind a long load would only arrive after it finished; it is acted on here on the
            // main thread instead.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still passed on, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent rawCommand) {
        if (rawCommand != null) {
            String action = rawCommand.getAction();
            // A missing or empty filename gives ERROR_LOADING. Otherwise cancellation wins over
            // any result, a loaded playlist becomes currentPlaylist and is announced with its id,
            // and a null result is announced as PLAYLIST_NOT_LOADED. That broadcast carries the
            // status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
            // loader failed without throwing.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = rawCommand.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, which is 24 hours, when the extra is absent;
                // createLoadIntent supplies 0 instead.
                long maxAgeMs = rawCommand.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Checked after loadPlaylist returns, so a cancel that lands during the read
                    // discards even a playlist that was read successfully.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent(PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.a(i);
                        }
                    }
                    else {
                        final Intent i = new Intent(PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.a(i);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // The expand path reads currentPlaylist once, so a missing source playlist ends at
                // once in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each id defaults to 0 when its extra is missing; the matching string arrays
                    // must exist as resources for getStringArray to return them.
                    int filesArrayResId =
                            rawCommand.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId =
                            rawCommand.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId =
                            rawCommand.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId =
                            rawCommand.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = rawCommand.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so savePlaylist later rejects it and
                    // reports ERROR_SAVING; an empty filename turns the save off even when the
                    // extra is true.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    rawCommand.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion started skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesArrayResId);
                                String[] titles = res.getStringArray(titlesArrayResId);
                                String[] descriptions = res.getStringArray(
                                        descriptionsArrayResId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The expander starts from the source playlist's own track lists,
                                // takes the resource arrays through expand, and build then
                                // produces a new Playlist.
                                expander.files = sourcePlaylist.files;
                                expander.titles = sourcePlaylist.titles;
                                expander.descriptions = sourcePlaylist.descriptions;
                                expander.trackTypes = sourcePlaylist.trackTypes;
                                expandedPlaylist = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after expand, since onStartCommand may cancel the expander
                    // while it runs; cancellation takes precedence over any result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Status becomes EXPANDED here, but an optional save that follows moves it
                        // on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.markExpanded(sourcePlaylist);
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent(PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before any save, and the broadcast
                            // carries the expanded playlist's id, not the source's.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.a(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = rawCommand.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // No-op - It should be handled via onStartCommand - see method above
            }
        }
    }

    /**
     * Returns the read playlist only when the file opens, the loader is neither cancelled nor
     * failed, and the file is fresh enough; every other outcome returns null and leaves the reason
     * in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before begin, so time spent opening the file does not add to
                // the measured age.
                long now = System.currentTimeMillis();
                playlistFile.begin(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long fileAge = now - playlistFile.timestamp;
                    // The age check applies only for a positive limit. Example: with a limit of
                    // 86400000 and a file 172800000 ms old, fileAge 172800000 > 86400000 gives
                    // STALE and nothing is read; a timestamp in the future gives a negative age
                    // and is also STALE.
                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // A fresh playlist is also handed to AudioService before it is returned.
                        AudioService.setPlaylist(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @SuppressWarnings("ConstantConditions")
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistFile with a loader wrapping the playlist; while status is SAVING,
            // onDestroy does not cancel it.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(intent);
    }

    /**
     * Reads status while building the intent, so callers set the status first; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.a(intent);
    }
}
