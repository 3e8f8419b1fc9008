/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. LOAD reads a file, can reject it as too old, and
 * keeps the result in the static currentPlaylist. EXPAND rebuilds that playlist from four
 * string-array resources and can then save it, and SAVE writes it to a file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static query methods can read
 * progress with only a context. CANCEL is acted on in onStartCommand, before the intent reaches
 * the worker queue.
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

public class Audioplayer_1598101207_149718377f_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.zendero.btsnonet.Audioplayer_1598101207_149718377f.PlaylistManager.";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Used only when a LOAD intent has no max-age extra; createLoadIntent always puts 0, which
     * turns the age test off.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000; // 24 hours
    private static final String EXTRA_PREFIX = "com.zendero.btsnonet.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String PREFS_NAME = "com.zendero.btsnonet.Audioplayer_1598101207_149718377f.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it outlives each service instance. It is set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and it is read by EXPAND and SAVE, which end in ERROR_EXPANDING or
     * ERROR_SAVING while it is null.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * change state that the worker thread is using. During a save, loader holds the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1598101207_149718377f_PlaylistManager() {
        super(Audioplayer_1598101207_149718377f_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101207_149718377f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error; the status left
     * behind tells these apart for the NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return playlist;

        try {
            // The time is taken before reading, so age is measured from the start of the request.
            long now = System.currentTimeMillis();
            
            // Load the playlist
            loader.load(Audioplayer_1598101207_149718377f_PlaylistManager.this, filename);
            
            // If cancelled or failed to load, return no playlist.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            // Example: with the 24-hour default of 86,400,000 ms and a file stamped 25 hours
            // earlier, age is 90,000,000 ms, so the result is STALE. A negative age, from a
            // timestamp later than now, is also STALE. A max age of 0 or less skips the test.
            long age = now - loader.timestamp;

            if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Build the playlist out of the loaded data.
            playlist = loader.toPlaylist(Audioplayer_1598101207_149718377f_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    
    /**
     * Gives UNKNOWN when the key is absent. The stored text must be a PlaylistStatus constant
     * name, because Enum.valueOf throws IllegalArgumentException for any other text.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends at once with ERROR_SAVING. Otherwise a
     * new loader wraps the playlist, and the SAVING status keeps onDestroy from cancelling that
     * loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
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
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.a(broadcastIntent);
    }
    
    /**
     * Sends the current status name so receivers can tell which failure happened; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.a(broadcastIntent);
    }
    
    /**
     * The static readers see only the persisted copy, so every status change must go through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_KEY_STATUS, status);
    }
    
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so any ContextWrapper can call them
     * without the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader cancelled unless a save is in progress, which is left
        // to finish writing; an active expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
            Playlist playlistFromLoad = null;

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            playlistFromLoad = loadPlaylist(filename, maxAgeMillisecs);
            
            // Cancellation is checked after loading and wins over success. A playlist loaded while
            // a CANCEL arrived is dropped, and currentPlaylist keeps its old value.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlistFromLoad != null) {
                if (playlistFromLoad != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlistFromLoad;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistFromLoad.id);
                    broadcaster.a(broadcastIntent);
                }
            } else {
                // Carries the status that loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. A
                // load the loader reports as failed leaves the status at LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.a(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            
            // Needs a prior LOAD or setCurrentPlaylist; with no current playlist, EXPAND ends in
            // ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = playlistToExpand.id;
            
            Playlist playlistAfterExpand = null;
            // Each of the four ids defaults to 0, so the sender must supply all of them;
            // getStringArray is called on each one.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Needs the flag and a filename that is not empty. A null filename still passes this
            // test and then fails in savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            
            if (cancelled)  {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else if (playlistToExpand != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Copies index, position, shuffle and repeat so the expanded playlist
                        // keeps the old playback state.
                        expander.currentIndex = playlistToExpand.currentIndex;
                        expander.currentPosition = playlistToExpand.currentPosition;
                        expander.shuffle = playlistToExpand.shuffle;
                        expander.repeat = playlistToExpand.repeat;
                        playlistAfterExpand = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that reached the expander wins over any result. Otherwise a built playlist
            // becomes EXPANDED, replaces currentPlaylist and is broadcast, and a null result
            // becomes ERROR_EXPANDING.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            } else if (playlistAfterExpand != null) {
                setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(playlistAfterExpand);

                if (playlistAfterExpand != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlistAfterExpand;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistAfterExpand.id);
                    broadcaster.a(broadcastIntent);
                }
                
                // Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED before
                // PLAYLIST_SAVED or the save error.
                if (saveAfterExpanding) {
                    savePlaylist(playlistAfterExpand, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    /**
     * IntentService calls this on the main thread before it queues the intent, so a CANCEL can
     * reach a loader or expander the worker is still using. stopSelf leads to onDestroy, which
     * repeats the cancellation, and the queued CANCEL does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
