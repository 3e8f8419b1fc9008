/*
 * Runs playlist work on a background thread as an IntentService: load, expand and save requests
 * arrive as intents, onHandleIntent handles them one at a time, and each outcome is put in an
 * intent carrying the file name, playlist id or status and handed to the local broadcast manager.
 * Each step records a PlaylistStatus both in the volatile field and in shared preferences, so the
 * static helpers can query progress without a service instance. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later expand and save requests read, so unless
 * setCurrentPlaylist was called, a load must succeed before an expand or save has anything to work
 * on. Cancel intents are caught in onStartCommand on the main thread, which marks the running
 * loader or expander while onHandleIntent is still busy.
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

public class Audioplayer_1598101196_4e345288ef_PlaylistManager extends IntentService {

    /**
     * loader and expander hold the job in progress so that onStartCommand and onDestroy, which run
     * on the main thread, can cancel it; volatile makes the worker thread's assignments visible
     * there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; it is read for the error and not-loaded intents
     * and to keep a save from being cancelled in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and not cleared anywhere here, so it stays true for the rest of this
     * instance's life; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so it outlives the service instance, which an IntentService stops once its queue is
     * empty; it holds the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    private static final String PREFIX = "com.sampledev.btsnonet.Audioplayer_1598101196_4e345288ef.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.sampledev.btsnonet.PlaylistManager.";

    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String STATUS_NAME = "STATUS";

    /**
     * Drops the trailing dot of PREFIX to name the preferences file that getStatus and storeStatus
     * share.
     */
    static final String PREFERENCES_NAME = PREFIX.substring(0, PREFIX.length() - 1);

    public static String getPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1598101196_4e345288ef_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audioplayer_1598101196_4e345288ef_PlaylistManager() {
        super("Audioplayer_1598101196_4e345288ef_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so any ContextWrapper can call it; returns
     * UNKNOWN when nothing is stored yet, and the stored text must be an enum constant name,
     * otherwise valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_NAME)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Each of these predicates does one fresh read of the stored status; EXPANDING makes both
     * isLoadingOrExpanding and isSavingOrExpanding true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so this load accepts a playlist of
     * any age; an intent without the extra gets the one-day default in onHandleIntent instead.
     */
    static Intent buildLoadIntent(Context context, String filePath) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1598101196_4e345288ef_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filePath);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Uses localBroadcastManager, which is set in onCreate, so this must not run before onCreate.
     */
    private void broadcastPlaylistSaved(String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
        localBroadcastManager.a(broadcastIntent);
    }

    /**
     * Carries the status at the moment of failure so receivers can tell which step failed; a null
     * path or id is left out of the intent.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.a(broadcastIntent);
    }

    /**
     * Updates the field first, then persists it; commit writes synchronously on the worker thread,
     * so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_NAME, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the file only when the loader neither failed nor was cancelled and the timestamp fits
     * maxAge; otherwise it returns null and leaves status as STALE, NOT_FOUND, ERROR_LOADING, or
     * unchanged.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist result = null;

        // Stored in the field before opening, so a cancel intent arriving during open or read can
        // reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long before = System.currentTimeMillis();
                loader.open(this, filePath);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAge 86,400,000 and a timestamp three hours before "before", loadTime
                    // is 10,800,000 and the playlist is read; a timestamp one minute in the future
                    // gives -60,000 and STALE.
                    long loadTime = before - loader.timestamp;
                    // A positive maxAge rejects playlists that are too old or dated in the future
                    if ((maxAge <= 0) || ((loadTime >= 0) && (loadTime <= maxAge))) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent stores the playlist in
                        // currentPlaylist and sends the loaded intent.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist or a null or empty path, like an IOException, ends in ERROR_SAVING and an
     * error intent with the path; success ends in SAVED and the saved intent.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        boolean savedPlaylist = false;
        if ((playlist != null) && (filePath != null) && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the shared loader field, so an ACTION_CANCEL in onStartCommand still marks
            // this save as cancelled, although onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                savedPlaylist = true;

                broadcastPlaylistSaved(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!savedPlaylist) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All result intents go through this manager, so it must exist before any intent is
        // handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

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
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still started or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All requests run on the IntentService's single worker thread, so they never overlap and
        // each sees the currentPlaylist left by the one before.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filePath != null) && !"".equals(filePath)) {
                    Playlist playlist = loadPlaylist(filePath, maxAge);
                    // Cancellation wins over a result: even a playlist that loaded is dropped and
                    // reported as CANCELLED_LOADING.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before the intent is handed over, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.a(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Status here is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                        // or still LOADING when the loader reported failure without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                        localBroadcastManager.a(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the shared playlist; when there is none, the request ends in
                // ERROR_EXPANDING and an error intent with neither id nor path.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id must name a string array; a missing extra yields 0, which
                    // getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylist = false;
                    // Only an empty path turns saving off; a null path lets the flag through, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filePath)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist2 = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field so a cancel can reach the expansion while it
                            // runs; the new playlist keeps the id, title and metadata of the
                            // source.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.copyright = playlist.copyright;
                                playlist2 = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards
                    // playlist2 even when one was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist2);

                        if (playlist2 != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist2;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                            localBroadcastManager.a(broadcastIntent);
                        }
                        // Saving comes after the expanded intent, so receivers get EXPANDED first
                        // and then SAVED or an error.
                        if (savePlaylist) {
                            savePlaylist(playlist2, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // Skipping the loader while status is SAVING keeps a write in progress from being marked
        // cancelled when the service stops.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

}
