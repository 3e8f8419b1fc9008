/*
 * Runs as a background intent service that loads, expands and saves playlists one request at a
 * time, and records each stage in a status value that is both kept in memory and written to shared
 * preferences. onHandleIntent handles LOAD, EXPAND and SAVE on the worker thread. onStartCommand
 * runs on the main thread, so a CANCEL can reach the job already in progress through the shared
 * cancelled flag and the loader and expander fields. A successful load or expand replaces the
 * static current playlist, notifies AudioService and sends a local broadcast. EXPAND and SAVE act
 * on that current playlist, so a load or setCurrentPlaylist must come first.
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

public class Audioplayer_1598101195_84a38864ca_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it to false, so once set it marks every later LOAD or EXPAND in this instance
     * as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the job in progress so that CANCEL and onDestroy can reach it; savePlaylist also
     * stores its saving loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN; setStatus keeps it in step with the copy in preferences, and the
     * broadcasts read it from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1598101195_84a38864ca_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1598101195_84a38864ca_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper sends through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a load that is pending or running is stopped by
        // marking its state as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending()) {
                expander.cancel();
            } else if (expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
                // With no extra the maximum age is 86400000 ms, which is 24 hours;
                // createLoadIntent passes 0, which accepts a file of any age.
                long maxAgeMillis = intent.getLongExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An empty or missing name fails at once, and the error broadcast carries
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // The result is reported only if no cancel was seen. Otherwise
                    // CANCELLED_LOADING replaces whatever status loadPlaylist set. A null result
                    // sends PLAYLIST_NOT_LOADED with the status from loadPlaylist; for example, a
                    // two-day-old file under the default age limit is reported as STALE.
                    if (!this.cancelled && (this.loader == null || !loader.isCancelled()) && (this.expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current playlist; without one the error broadcast has neither
                // a filename nor an ID.
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist != null) {
                    String playlistID = unexpandedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // All four resource IDs default to 0, so callers must supply each one; each is
                    // resolved with getStringArray below.
                    int filesResID = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResID = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
                    // An empty filename turns the save off; a null filename passes this check, and
                    // savePlaylist later rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This catches a cancel that arrived before expansion began; the check on the
                    // expander after expansion catches one that arrived during it.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is built from the ID and name only, so the remaining
                            // details have to be copied onto it by hand.
                            this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (this.expander != null) {
                                // carry the playlist's details over to the expanded playlist
                                this.expander.description = unexpandedPlaylist.description;
                                this.expander.category = unexpandedPlaylist.category;
                                this.expander.author = unexpandedPlaylist.author;
                                this.expander.image = unexpandedPlaylist.image;
                                // The four arrays are handed over together, one per kind of track
                                // data.
                                expandedPlaylist = this.expander.expand(res.getStringArray(filesResID),
                                        res.getStringArray(titlesResID),
                                        res.getStringArray(descriptionsResID),
                                        res.getStringArray(typesResID)
                                ).getPlaylist();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion is reported as
                    // cancelled even if it produced a playlist.
                    if (this.expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expansion before any receiver does, and the
                        // broadcast then makes the expanded playlist current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(unexpandedPlaylist, expandedPlaylist);
                        if (saveAfterExpanding) {
                            // The status moves from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING, and the save sends its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist handles a null current playlist or an empty filename by reporting
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME"));
            } else if ("com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here, before it is queued, because the worker thread would reach
            // it only after the current job had finished.
            if ("com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // The service is told to stop; onDestroy then cancels any loader or expander that
                // is still active.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager.action.LOAD", null, context, Audioplayer_1598101195_84a38864ca_PlaylistManager.class);
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist skip the age check.
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null unless the load completes without cancellation or failure and passes the age
     * check; the status it sets explains a null result.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist cachedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // load began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long ageInMillis = now - this.loader.timestamp;
                    // Example: with a limit of 86400000 and a file stamped one hour earlier, the
                    // age is 3600000, so the playlist is FRESH. A timestamp later than now gives a
                    // negative age and is STALE, unless the limit is 0 or less.
                    if (maxAgeMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeMillis)) {
                        cachedPlaylist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only AudioService is told here; currentPlaylist changes later, when
                        // broadcastPlaylistLoaded runs.
                        AudioService.onPlaylistLoaded(cachedPlaylist);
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
        return cachedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy leaves this loader alone, so a save is not
            // interrupted.
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the in-memory and stored values stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE; the file name is the one getPrefsName returns and getStatus
        // reads.
        SharedPreferences prefs = this.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager", 0);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        // The enum name is stored, and getStatus turns it back into the enum with valueOf.
        editor.putString(key, status.name());
        // commit writes synchronously, so getStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Updating the current playlist here means that only a successful load broadcast replaces
        // it on the LOAD path.
        currentPlaylist = playlist;
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist unexpandedPlaylist, Playlist expandedPlaylist) {
        if (unexpandedPlaylist == null || expandedPlaylist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so the status carries the reason for the error;
        // the filename and ID are added only when known.
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager", 0);
        // A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        return (prefs != null && prefs.contains("STATUS")) ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // These checks read the stored status, so callers need no reference to a running service.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getPrefsName() {
        return "com.zendero.btsnonet.Audioplayer_1598101195_84a38864ca.PlaylistManager";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets callers supply the playlist that a later EXPAND or SAVE will act on.
        currentPlaylist = playlist;
    }
}
