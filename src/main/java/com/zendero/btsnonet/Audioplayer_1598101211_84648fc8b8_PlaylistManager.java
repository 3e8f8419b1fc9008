/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field, and records each step's PlaylistStatus both in a
 * field and in shared preferences so the static helpers can report it. A LOAD reads a file through
 * Playlist.PlaylistLoader and keeps the result only if it is recent enough. An EXPAND builds a new
 * playlist with the current one's id and metadata plus tracks from four string-array resources,
 * and may then save it. A SAVE writes the current playlist to a file. Each outcome is packaged as
 * an intent under this class's action prefix and passed to broadcastManager. A CANCEL intent is
 * caught in onStartCommand, before it reaches the queue, and flags the loader or expander.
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

public class Audioplayer_1598101211_84648fc8b8_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by the static getPlaylist and setPlaylist. A
     * LOAD or EXPAND replaces it only on success; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds the last loader created, whether for a load or a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so once it is set, every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1598101211_84648fc8b8_PlaylistManager() {
        super("Audioplayer_1598101211_84648fc8b8_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as accepting a file of any age, unlike the
     * one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager.action.LOAD", null, context, Audioplayer_1598101211_84648fc8b8_PlaylistManager.class);
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the read succeeds and its timestamp is within maxAgeMillis;
     * every other outcome returns null and leaves the reason in status. Example: maxAgeMillis
     * 86400000 and a file written two days earlier give an age of 172800000, so the status becomes
     * STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before the read, so the time the read itself takes is not counted in the
                // age.
                long currentTime = System.currentTimeMillis();
                this.loader.read(this, filename);
                // A cancelled read returns null without touching the status, which stays at the
                // LOADING value the caller set. A failed read sets ERROR_LOADING first.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A timestamp later than currentTime gives a negative age, which fails the range
                // check unless maxAgeMillis is zero or less.
                long age = currentTime - this.loader.timestamp;
                // A max age of zero or less accepts a playlist of any age.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it with
                    // setPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            } catch (FileNotFoundException unused) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the copy written by storeStatus, so any ContextWrapper can call it without a running
     * service; a missing key gives UNKNOWN. Only enum names are stored, so valueOf finds a match.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        String name = PlaylistStatus.UNKNOWN.name();
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", name));
    }

    public static String getPrefix() {
        return "com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is written through a new loader, which replaces the one onDestroy and
     * onStartCommand would flag.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, (String) null);
            }
        }
    }

    /**
     * Keeps the field and the persisted copy in step; broadcastError reads the field, so setStatus
     * must run before it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        storeStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.a(intent);
    }

    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences.Editor edit;
        SharedPreferences sharedPreferences = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager", 0);
        if (sharedPreferences != null && (edit = sharedPreferences.edit()) != null) {
            edit.putString(key, playlistStatus.name());
            // commit writes synchronously, so a getStatus call made after setStatus returns sees
            // the new value.
            edit.commit();
        }
    }

    /**
     * Either argument may be null and is then left out of the intent; the STATUS extra comes from
     * the current field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.a(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this uses the persisted status, so it reports the
     * last step recorded even after the service instance is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for a save is left alone, so a write in progress is not marked cancelled;
        // a loader in a load is marked CANCELLED if it is still pending or running.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        if (intent != null) {
            String action = intent.getAction();
            // Becomes true only in EXPAND, when the filename is not empty and SAVE_AFTER_EXPANDING
            // is true.
            boolean saveAfterExpanding = false;
            if ("com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over the load result, and a playlist read before the flag was
                // seen is dropped. The expander check also catches one left cancelled by an
                // earlier EXPAND in this instance.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String) null);
                } else if (loaded == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.a(notLoadedIntent);
                } else if (loaded != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The playlist becomes current before the intent is passed on, so getPlaylist
                    // already returns it at that point.
                    setPlaylist(loaded);
                    loadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    this.broadcastManager.a(loadedIntent);
                }
            } else if ("com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getPlaylist();
                // EXPAND needs a playlist from an earlier LOAD or EXPAND; without one it fails,
                // and the error carries no filename or id.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                String playlistId = current.id;
                // Each resource id defaults to 0 and goes to getStringArray as is, so an EXPAND
                // intent must carry all four.
                int filesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
                // A missing filename is null, not empty, so it still allows saveAfterExpanding;
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist playlist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, current.id);
                } else if (!(current == null || (resources = getResources()) == null)) {
                    // Kept in the field so onStartCommand and onDestroy can reach it while the
                    // tracks are built.
                    this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.expander;
                        expander.description = current.description;
                        expander.artwork = current.artwork;
                        expander.author = current.author;
                        expander.copyright = current.copyright;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancel that arrives during the build wins over a built playlist, which is then
                // discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before setPlaylist replaces
                    // the current one below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        setPlaylist(playlist);
                        expandedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.a(expandedIntent);
                    }
                    // The save runs on the expanded playlist in the same worker call, after it has
                    // become current; its outcome replaces EXPANDED as the stored status.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            } else if ("com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist either sets SAVING again or replaces it with ERROR_SAVING when
                // there is no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getPlaylist(), intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME"));
            } else {
                "com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, before the intent joins the queue, so it can
        // reach a load or expand the worker is running; the volatile fields let the worker see the
        // change.
        if (intent != null && "com.zendero.btsnonet.Audioplayer_1598101211_84648fc8b8.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent still joins the queue, where onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
