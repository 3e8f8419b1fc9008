/*
 * Runs playlist work on an IntentService worker thread, one request at a time, choosing the work
 * by intent action: LOAD reads a playlist file, EXPAND builds a full playlist from string-array
 * resources, and SAVE writes the playlist to a file. The playlist passes between requests through
 * the static lastPlaylist. LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out, so
 * EXPAND and SAVE report errors unless a LOAD or setLastPlaylist came first. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, and the static is/getStatus helpers
 * read it from there. Results go out as local broadcasts. CANCEL is handled on the main thread in
 * onStartCommand, which flags the flag field, the loader and the expander so the worker can
 * notice.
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

public class PlaylistManager extends IntentService {
    /**
     * The instance writer storeStatus and the static reader getStatus must use this file name and
     * PREFS_STATUS_KEY, or readers fall back to UNKNOWN.
     */
    private static final String PREFS_NAME = "com.zendero.btsnonet.Audioplayer_1598101197_c40c9de48d.PlaylistManager";

    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here sets it back to false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each EXPAND request and kept in a field so onStartCommand and onDestroy can
     * cancel a build in progress.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so it outlives this service instance and carries the playlist from one request to
     * the next.
     */
    private static Playlist lastPlaylist;

    /**
     * In-memory copy of the status, reported in ERROR and PLAYLIST_NOT_LOADED broadcasts; the
     * persisted copy is what the static helpers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager() {
        super("Audioplayer_1598101197_c40c9de48d_PlaylistManager");
    }

    /**
     * Sends the current status name so receivers can tell which failure happened; the filename and
     * id are attached only when non-null, e.g. EXPAND failures pass a null filename and the
     * playlist id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.Audioplayer_1598101197_c40c9de48d.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.Audioplayer_1598101197_c40c9de48d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so any readable file is
     * accepted; an intent without this extra gets a one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.zendero.btsnonet.Audioplayer_1598101197_c40c9de48d.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, staleness, read failure or a missing file, setting the
     * matching status except on cancellation, which the caller detects itself; on success it
     * converts the data, sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist fromUri = null;
        if (this.loader != null) {
            try {
                // The time is taken before reading, so age is measured from the start of the
                // request, not from after the I/O.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (this.loader.isCancelled()) {
                    return fromUri;
                }
                if (!this.loader.hasFailed()) {
                    long age = currentTimeMillis - this.loader.timestamp;
                    // Example: maxAgeMillis 86,400,000 with a timestamp 90,000,000 ms old gives an
                    // age over the limit, so the status is STALE; a negative age (a timestamp in
                    // the future) is stale too, and maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return fromUri;
                    }

                    fromUri = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(fromUri);

                    return fromUri;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return fromUri;
    }

    /**
     * Rejects a null playlist or a null or empty filename. Otherwise it wraps the playlist in a
     * new loader held in the field, writes it, and broadcasts PLAYLIST_SAVED on success or ERROR
     * with ERROR_SAVING on an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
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
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step; commit writes synchronously, so on the
     * worker thread the status is on disk before the next step runs.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_STATUS_KEY, status);
    }

    private void storeStatus(final String key, final PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Shared start of the action and broadcast strings used here, e.g. this prefix plus
     * "action.LOAD" gives the LOAD action.
     */
    public static String getActionPrefix() {
        return "com.zendero.btsnonet.Audioplayer_1598101197_c40c9de48d.PlaylistManager.";
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent; setStatus stores name(), which valueOf maps back to
     * the constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so the answer reflects the last
     * status written even after the service instance has ended.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets a caller provide the playlist for EXPAND or SAVE without a LOAD request.
     */
    static void setLastPlaylist(final Playlist lastPlaylist) {
        PlaylistManager.lastPlaylist = lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a write in progress is not
        // marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        String iAction = intent.getAction();
        if ("com.zendero.btsnonet.Audioplayer_1598101197_c40c9de48d.PlaylistManager.action.LOAD".equals(iAction)) {
            // LOADING is set before the filename is checked, so a rejected request still moves
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
            // Default age limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
            long expiringMillisecs = intent.getLongExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, expiringMillisecs);
            // Catches a CANCEL that arrived during the read, through the flag or the state that
            // onStartCommand put on the loader or expander.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101197_c40c9de48d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The playlist is stored before the broadcast is sent, so receivers calling
                    // getLastPlaylist on PLAYLIST_LOADED see the new one.
                    PlaylistManager.lastPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101197_c40c9de48d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // The status (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why no playlist
                // came back.
                broadcastIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ("com.zendero.btsnonet.Audioplayer_1598101197_c40c9de48d.PlaylistManager.action.EXPAND".equals(iAction)) {
            Playlist unexpandedPlaylist = null;
            boolean saveExpanded = false;
            Playlist expandedPlaylist = null;
            setStatus(PlaylistStatus.EXPANDING);
            unexpandedPlaylist = PlaylistManager.getLastPlaylist();
            if (unexpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept so the cancellation and error broadcasts below can name the playlist.
            String playlistId3 = null;
            playlistId3 = unexpandedPlaylist.id;
            // Each id must name a string-array resource; Resources.getStringArray throws
            // NotFoundException for an id, including the default 0, that names no array.
            int filesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra("com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                saveExpanded = true;
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
            } else {

                if (unexpandedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Title, description, author, artwork and source come from the playlist
                        // already held; the tracks come only from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                        // Expand the playlist
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] types = res.getStringArray(typesResId);
                            expander.description = unexpandedPlaylist.description;
                            expander.author = unexpandedPlaylist.author;
                            expander.artwork = unexpandedPlaylist.artwork;
                            expander.source = unexpandedPlaylist.source;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
            }

            // A cancellation during the build is reported before any result is used.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId3);
                return;
            }


            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101197_c40c9de48d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // Replacing the stored playlist means a later SAVE writes the expanded
                    // version.
                    PlaylistManager.lastPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the EXPANDED broadcast, so the status goes EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveExpanded) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId3);
            }
        } else if ("com.zendero.btsnonet.Audioplayer_1598101197_c40c9de48d.PlaylistManager.action.SAVE".equals(iAction)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = PlaylistManager.getLastPlaylist();
            String filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.zendero.btsnonet.Audioplayer_1598101197_c40c9de48d.PlaylistManager.action.CANCEL".equals(iAction)) {
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect right away instead of waiting behind the current work; the intent is still passed
        // to super and later reaches onHandleIntent.
        if (intent != null && "com.zendero.btsnonet.Audioplayer_1598101197_c40c9de48d.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
