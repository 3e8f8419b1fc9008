/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, expands the current playlist from resource string arrays, or saves it, and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in SharedPreferences, so other components can read progress through the static helpers. A
 * loaded or expanded playlist is kept in a static field that outlives the service instance, and it
 * is also passed to AudioService. Cancel intents are handled on the main thread in onStartCommand,
 * which marks the running loader or expander.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used by every broadcast; local broadcasts stay inside this app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The constructor sets UNKNOWN here without persisting it; only setStatus writes the copy in
     * preferences that getStatus reads.
     */
    private volatile PlaylistStatus status;
    /**
     * Written on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * once set, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by each load and each save, so during a save it holds a loader that wraps the
     * playlist being written.
     */
    private volatile Playlist.PlaylistLoader loader;


    // Most recently loaded or expanded playlist
    private static Playlist currentPlaylist = null;

    //
    // Intent actions and broadcast actions.
    //
    public static final String ACTION_LOAD =
            "com.example.musicbox.Audioplayer_1598101199_aa4c92f6cf.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.example.musicbox.Audioplayer_1598101199_aa4c92f6cf.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.example.musicbox.Audioplayer_1598101199_aa4c92f6cf.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.example.musicbox.Audioplayer_1598101199_aa4c92f6cf.PlaylistManager.action.CANCEL";

    /**
     * NOT_LOADED and ERROR carry EXTRA_STATUS with the status name, while LOADED, EXPANDED and
     * SAVED carry only a filename, a playlist id, or both.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.example.musicbox.Audioplayer_1598101199_aa4c92f6cf.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.example.musicbox.Audioplayer_1598101199_aa4c92f6cf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.example.musicbox.Audioplayer_1598101199_aa4c92f6cf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.example.musicbox.Audioplayer_1598101199_aa4c92f6cf.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.example.musicbox.Audioplayer_1598101199_aa4c92f6cf.PlaylistManager.broadcast.ERROR";

    //
    // Intent extra keys.
    //
    public static final String EXTRA_STATUS = "com.example.musicbox.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.musicbox.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.example.musicbox.PlaylistManager.extra.FILENAME";
    /**
     * Without this extra a load allows a file up to one day old; zero or a negative value accepts
     * a file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.musicbox.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays that ACTION_EXPAND passes to the expander; a missing
     * extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID= "com.example.musicbox.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID= "com.example.musicbox.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID=
            "com.example.musicbox.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.musicbox.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string; true saves the expanded playlist to
     * that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.musicbox.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1598101199_aa4c92f6cf_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left as it is, so a save in progress is not
        // marked cancelled; in any other status a loader that is still loading or saving is
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread for one intent at a time, in arrival order, so a load, an
        // expand and a save never overlap; a null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the default of one day (86,400,000 ms), a file modified more than a day ago
                // counts as stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                // A missing or empty filename fails at once with ERROR_LOADING, and no load is
                // attempted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }

                // If loading was cancelled, broadcast an error; otherwise
                // broadcast whether the playlist was loaded.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    // A cancelled loader wins over the not-loaded broadcast.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                } else if (playlist != null) {
                    // Otherwise, broadcast playlist loaded intent.
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the source for later ACTION_EXPAND and
                    // ACTION_SAVE intents.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion needs a playlist already stored by a load, an earlier expand or
                // setCurrentPlaylist; with none, the status becomes ERROR_EXPANDING and the error
                // carries neither a filename nor an id.
                Playlist sourcePlaylist = getCurrentPlaylist();
                String sourcePlaylistId = null;

                // Expand the current playlist from resource arrays and optionally save it.
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.playlistId;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename still reads the save flag, because only the empty string is
                    // excluded; savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        save =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.playlistId);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.playlistId, sourcePlaylist.title);
                            if (expander != null) {
                                // Each id must name a string array resource; getStringArray throws
                                // Resources.NotFoundException for an id such as the default 0, and
                                // nothing here catches that exception.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy playlist metadata to the expander.
                                expander.folder = sourcePlaylist.folder;
                                expander.trackList = sourcePlaylist.trackList;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.flags = sourcePlaylist.flags;

                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // If expanding was cancelled, broadcast an error.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        // Otherwise, mark the playlist as expanded.
                        setStatus(PlaylistStatus.EXPANDED);

                        // This receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast that the playlist was successfully expanded.
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later expands start from this expanded playlist instead of the one
                            // that was loaded.
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs on this same thread after the expanded broadcast, so the
                        // stored status ends as SAVED or ERROR_SAVING rather than EXPANDED, and a
                        // second broadcast follows.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load, expand or setCurrentPlaylist stored; a
                // null playlist or an empty filename gives ERROR_SAVING and an error broadcast.
                Playlist playlist = PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so these flags
            // reach a load or expand that is already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, so onDestroy runs and intents still queued are not
                // handled.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass and queued like any other intent;
        // onHandleIntent does nothing with ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a built playlist and sets FRESH only when the file loads and is recent enough;
     * otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
     * at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading starts, so time spent reading the file does not
                // add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader ends up failed or cancelled, no playlist is built and the status
                // stays LOADING. The caller reports a cancelled one as CANCELLED_LOADING.
                if (!loader.isFailed() && !loader.isCancelled()) {
                    long age = now - loader.lastModified;
                    // Example with the default limit of 86,400,000 ms: a file modified 2 hours ago
                    // has an age of 7,200,000 ms and is FRESH, and one modified 2 days ago is
                    // STALE; a modification time in the future gives a negative age and is STALE
                    // unless the limit is zero or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the caller stores it as the
                        // current one and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException extends IOException, so this narrower catch must stay
                // first for a missing file to be reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported before the loader field is replaced.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a cancel intent acts on this save's loader, while
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (loader == null) {
                    return;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the stored copy together, so getStatus and the static status helpers
     * see each change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs("STATUS", this.status);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check, so a load started with this intent builds the
        // playlist however old the file is.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Receivers get the status as its enum name; filename and playlistId are added only when
     * non-null, so a receiver must allow either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    public static String getKeyPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which
        // use a shorter prefix.
        return "com.example.musicbox.Audioplayer_1598101199_aa4c92f6cf.PlaylistManager.";
    }

    /**
     * commit writes synchronously, so the new status is stored before the job moves on; getStatus
     * reads the same preferences file and key.
     */
    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.example.musicbox.Audioplayer_1598101199_aa4c92f6cf.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored; otherwise it returns the last status written,
     * even after the service has stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.example.musicbox.Audioplayer_1598101199_aa4c92f6cf.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Each helper is a single read of the stored status, so any component with a context can call
     * it without reaching the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Shared by service instances and callers; it stays null until a load or expand succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code choose the playlist that the next ACTION_EXPAND or ACTION_SAVE works on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
