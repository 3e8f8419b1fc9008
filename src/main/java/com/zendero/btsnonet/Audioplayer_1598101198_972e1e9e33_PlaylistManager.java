/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Every status change goes both into a volatile field and into
 * SharedPreferences, so other components can query progress through readStatus and its helpers
 * without binding to the service. The static currentPlaylist links the actions: load and expand
 * store their result there when they broadcast, and expand and save read their input from it.
 * Cancellation arrives through onStartCommand on the main thread, which flips the cancelled flag
 * and cancels the loader or expander that the worker thread checks afterwards.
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

public class Audioplayer_1598101198_972e1e9e33_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFERENCES_NAME = "com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Shared by every instance and by static callers; the broadcast methods set it before sending,
     * so a receiver calling getCurrentPlaylist sees the new playlist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read by the worker, hence volatile; it is
     * only ever set to true.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save and reached from onStartCommand and onDestroy on the main
     * thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set; the error and not-loaded broadcasts copy its name into EXTRA_STATUS, so it
     * must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public static String getKeyPrefix() {
        return "com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Mode 0 is MODE_PRIVATE. Returns UNKNOWN when the preferences or the key are absent; a stored
     * string that names no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
        if (settings != null && settings.contains(STATUS)) {
            String stringValue = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stringValue);
        }

        return status;
    }

    /**
     * Like the two helpers below, reads the persisted status on every call rather than the
     * instance field, so it works from callers that hold no reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1598101198_972e1e9e33_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Sets the maximum age to 0, which turns off the age check in loadPlaylist; an intent without
     * this extra gets the one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audioplayer_1598101198_972e1e9e33_PlaylistManager.class
        );

        result.putExtra(
            EXTRA_FILENAME,
            filename
        );

        result.putExtra(
            EXTRA_MAX_AGE_MILLISECS,
            0L
        );

        return result;
    }

    public Audioplayer_1598101198_972e1e9e33_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1598101198_972e1e9e33_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because every broadcast method relies on it, and onCreate runs before any
        // intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone, so destroying the service does not
        // cancel a write in progress; a running load is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is tested before the result, so a cancelled load reports
                    // CANCELLED_LOADING through an error broadcast even when a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // The status sent here tells why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader failed or was cancelled without throwing.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist was last loaded, expanded or set; with
                // none, the last branch reports ERROR_EXPANDING with neither filename nor id.
                final Playlist source = getCurrentPlaylist();

                String playlistId;
                Resources resources;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;

                if (source != null) {
                    playlistId = source.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and the later savePlaylist call then
                    // rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false
                    );

                    playlist = null;

                    // A cancel that came in before this point skips building entirely and reports
                    // CANCELLED_EXPANDING with the source id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                            null,
                            source.id
                        );
                    }
                    else {
                        resources = getResources();

                        if (resources != null) {
                            // The expander starts from the source's id and title and takes over
                            // its artist, genre, album and artwork, then adds four parallel string
                            // arrays read from the resource ids in the intent.
                            expander = new Playlist.PlaylistExpander(
                                source.id,
                                source.title
                            );

                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.artist = source.artist;
                                expander.genre = source.genre;
                                expander.album = source.album;
                                expander.artwork = source.artwork;
                                playlist = expander.addTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                                ).build();
                            }
                        }
                    }

                    // Checked before the result, so an expander cancelled from the main thread
                    // mid-build reports CANCELLED_EXPANDING whatever build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                            null,
                            playlistId
                        );
                    }
                    else if (playlist != null) {
                        // Order matters: AudioService is told first, the broadcast then stores the
                        // playlist as current, and only then is the optional save run, which moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(
                            null,
                            playlistId
                        );
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                        null,
                        null
                    );
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist; a null playlist or filename ends as ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only the worker thread calls this, so the synchronous write in persistStatus does not block
     * the main thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    /**
     * Returns the playlist only when it was read and is fresh enough, and otherwise null, with the
     * reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus status = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Time is taken before reading so the age counts from when the load began.
                // Example: maxAge 86400000 and a timestamp two hours old give age 7200000, so
                // FRESH; a timestamp in the future gives a negative age, so STALE.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;

                    // a positive maxAge rejects files older than it
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null) {
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Sets SAVING again even when the caller already did, because the expand path calls this
     * straight after EXPANDED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(
                filename,
                null
            );
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with a writer while status is SAVING is what makes onDestroy leave
            // this write running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(
                        this,
                        filename
                    );
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast carries only the filename, not the playlist id.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(
                        filename,
                        null
                    );
                }
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1598101198_972e1e9e33_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status explains the failure, since this broadcast carries no playlist id.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1598101198_972e1e9e33_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when known, so receivers must handle either extra
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Mode 0 is MODE_PRIVATE, the same file readStatus reads. commit writes synchronously, so the
     * value is on disk before setStatus returns.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
