/*
 * Runs playlist loading, expanding and saving as queued background work on the service's worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action to loadPlaylist, the expander, or savePlaylist. Every stage is recorded through
 * setStatus, which keeps the volatile field and also persists the enum name to shared preferences,
 * so the static helpers such as isLoadingOrExpanding can read it from any context. The loaded or
 * expanded playlist is kept in a static field shared with other classes. Cancel requests are
 * handled in onStartCommand as they arrive: it sets the cancelled flag, marks the current loader
 * and expander cancelled, and stops the service.
 */
package com.zendero.btsnonet;

import static com.zendero.btsnonet.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zendero.btsnonet.Playlist.PlaylistExpander;
import com.zendero.btsnonet.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598101193_2df3a08381_PlaylistManager extends IntentService {
    private static final String TAG = "Audioplayer_1598101193_2df3a08381_PlaylistManager";
    private static final String PREFS_NAME = "com.zendero.btsnonet.Audioplayer_1598101193_2df3a08381.PlaylistManager";
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile PlaylistLoader fileLoader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance. It is set after a successful load or
     * expand, and the expand and save actions read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast helper sends through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Shared prefix for all action and broadcast names. The extras use their own fixed prefix
     * instead.
     */
    private static String actionPrefix = "com.zendero.btsnonet.Audioplayer_1598101193_2df3a08381.PlaylistManager.";
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * IntentService needs a name for its worker thread; TAG is used.
     */
    public Audioplayer_1598101193_2df3a08381_PlaylistManager() {
        super(TAG);
    }

    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit. An
     * ACTION_LOAD intent without this extra instead gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101193_2df3a08381_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file to get its timestamp, checks that against maxAgeMillis, and only then reads
     * it. A playlist is returned only on the FRESH path; otherwise the result is null and status
     * holds the reason (STALE, NOT_FOUND or ERROR_LOADING). A cancelled loader that has not failed
     * sets no status here, and the caller detects it through fileLoader.isCancelled().
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled in the middle of a load.
        fileLoader = new PlaylistLoader();

        if (fileLoader == null) {
            return null;
        }

        try {
            // Taken before open, so the age runs from the file's timestamp to the start of this
            // load.
            long timeOfLoading = System.currentTimeMillis();
            /*
             * Determine the file's timestamp before loading it.
             */
            fileLoader.open(this, filename);

            if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                /*
                 * Compute the age.
                 */
                long ageMillis = timeOfLoading - fileLoader.timestamp;
                // A maxAgeMillis of 0 or less skips the check. Example: with maxAgeMillis 86400000
                // and a timestamp 3600000 ms before loading, the age is 3600000, so the file is
                // read. A timestamp later than timeOfLoading gives a negative age and is also
                // treated as stale.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                /*
                 * The playlist file is too old.
                 */
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = fileLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent runs its
                    // cancellation check and sends the loaded broadcast.
                    AudioService.playlistLoaded(playlist);
                }
            }
            else if (fileLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get the distinct NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status so code outside the service can see the last stage recorded,
     * returning UNKNOWN when nothing has been stored yet. The stored string is the enum name
     * written by saveStatus and is turned back into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Lets other classes install the playlist that the expand and save actions will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without a playlist id. Otherwise status moves to SAVING. Success then gives SAVED plus a
     * saved broadcast; an IOException gives ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Held in the shared fileLoader field. onDestroy checks for status SAVING before
        // cancelling this loader, so a write in progress is not cancelled there.
        fileLoader = new PlaylistLoader(playlist);

        if (fileLoader == null) {
            return;
        }

        try {
            fileLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every stage change goes through here, so the in-memory value and the persisted copy read by
     * getStatus stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously rather than in the background as apply() would.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name so a receiver can tell which stage failed.
     * The filename and playlist id are added only when they are not null.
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last stage any run of the
     * service recorded, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        /*
         * Get the local broadcast manager used for this service's broadcasts.
         */
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * Cancel any loading (but not saving) or expanding.
         */
        if (status != SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isOpening() || fileLoader.isReading()) {
                    fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isReading() || expander.isExpanding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. ACTION_CANCEL also arrives here but needs
     * no work, since onStartCommand already acted on it when it was delivered.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // LOADING has already been persisted, so a missing filename still leaves a
                // recorded failure, ERROR_LOADING, before the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                /*
                 * Load the playlist file.
                 */
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                /*
                 * Report if loading or expanding was cancelled.
                 */
                if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Checked after loadPlaylist returns, so a load cancelled partway through is
                    // reported as CANCELLED_LOADING even when a playlist was read.
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored in the static field before broadcasting, so a receiver can fetch
                        // the playlist through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                    return;
                }

                // Reached when no playlist came back and nothing was cancelled. EXTRA_STATUS
                // carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
            else if (ACTION_EXPAND.equals(action)) {
                String playlistId;
                Playlist expandedPlaylist = null;
                setStatus(EXPANDING);

                /*
                 * Expand the current playlist using the specified resource arrays.
                 */
                Playlist currentPlaylist = getCurrentPlaylist();
                // This local hides the static field. Without a current playlist there is nothing
                // to expand, so an error is broadcast with no filename or id.
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Missing resource ids default to 0.
                int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypes_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;
                // An empty filename turns saving off, whatever EXTRA_SAVE_AFTER_EXPANDING says.
                if (!"".equals(saveFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                /*
                 * Report if expanding was cancelled.
                 */
                if (cancelled) {
                    // Checked once, before expanding. A cancel that arrives during expand is
                    // picked up through expander.isCancelled() below.
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }
                else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A new expander for each request, stored in the field so onStartCommand
                        // and onDestroy can cancel it.
                        expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            final String[] fileResIdArray = resources.getStringArray(files_id);
                            final String[] titleResIdArray = resources.getStringArray(titles_id);
                            final String[] descResIdArray = resources.getStringArray(descriptions_id);
                            final String[] trackTypeResIdArray = resources.getStringArray(trackTypes_id);

                            // The expander copies folder, flags, mode and options from the current
                            // playlist, so the expanded playlist keeps those settings while its
                            // content comes from the four resource arrays.
                            expander.folder = currentPlaylist.folder;
                            expander.flags = currentPlaylist.flags;
                            expander.mode = currentPlaylist.mode;
                            expander.options = currentPlaylist.options;
                            expandedPlaylist = expander.expand(fileResIdArray, titleResIdArray, descResIdArray, trackTypeResIdArray).build();
                        }
                    }
                }

                // Cancellation takes precedence even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    /*
                     * Expanding was cancelled.
                     */
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    // AudioService is notified first. Then the static playlist is replaced and the
                    // expanded broadcast is sent. Only after that does the optional save run; it
                    // sends its own saved or error broadcast and moves status on from EXPANDED.
                    setStatus(EXPANDED);
                    /*
                     * Notify the AudioService.
                     */
                    AudioService.playlistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent intentExpanded = new Intent();
                        intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1598101193_2df3a08381_PlaylistManager.currentPlaylist = expandedPlaylist;
                        intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(intentExpanded);
                    }

                    /*
                     * If requested, save the expanded playlist.
                     */
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist may overwrite SAVING with ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Runs on the main thread as each intent is delivered, before it is queued. This lets a cancel
     * take effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                /*
                 * Cancel the loading or expanding in progress.
                 */
                cancelled = true;

                // Applies to the loader whether it is reading or writing, unlike onDestroy, which
                // spares saves.
                if (fileLoader != null) {
                    fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                /*
                 * Stop the service.
                 */
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
