/*
 * Background service that loads, expands and saves one playlist, handling queued intents one at a
 * time on the IntentService worker thread. The latest playlist sits in a static field, so it
 * outlives each service instance, which stops itself once its queue is empty. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, which the static isX
 * helpers read without a running instance. Results go out as local broadcasts carrying the
 * filename, playlist id or status. EXPAND and SAVE work on currentPlaylist, so a LOAD or
 * setCurrentPlaylist must come first; CANCEL is applied in onStartCommand on the main thread.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Service_PlaylistManager extends IntentService {

    /**
     * ACTION_LOAD is private, so callers build load intents through createLoadIntent.
     */
    private static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101198_f79333b65e.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101198_f79333b65e.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101198_f79333b65e.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101198_f79333b65e.PlaylistManager.action.CANCEL";


    public static final String PLAYLIST_LOADED_BROADCAST =
            "com.zendero.btsnonet.Audioplayer_1598101198_f79333b65e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.zendero.btsnonet.Audioplayer_1598101198_f79333b65e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.zendero.btsnonet.Audioplayer_1598101198_f79333b65e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            "com.zendero.btsnonet.Audioplayer_1598101198_f79333b65e.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ERROR_BROADCAST =
            "com.zendero.btsnonet.Audioplayer_1598101198_f79333b65e.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME =
            "com.zendero.btsnonet.Audioplayer_1598101198_f79333b65e.PlaylistManager";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getPrefix does not cover
     * them.
     */
    public static final String PLAYLIST_ID_EXTRA =
            "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";  // used in broadcasts to get the playlist which was loaded etc

    public static final String FILENAME_EXTRA =
            "com.zendero.btsnonet.PlaylistManager.extra.FILENAME"; // use for input info by the intent handler

    /**
     * Only createLoadIntent sets this, to 0; a load intent without it falls back to one day in
     * onHandleIntent.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA =
            "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS"; // use for input info by the intent handler

    public static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // use for input info by the intent handler


    /**
     * These four resource-id extras default to 0 in onHandleIntent when absent.
     */
    private static final String TITLES_RES_ID_EXTRA =
            "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";  // use for input info by the intent handler
    private static final String FILES_RES_ID_EXTRA =
            "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";// use for input info by the intent handler
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";// use for input info by the intent handler
    private static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String STATUS_EXTRA =
            "com.zendero.btsnonet.PlaylistManager.extra.STATUS";

    /**
     * Key under PREFS_NAME holding the status enum's name(), which loadStatus turns back with
     * valueOf.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Every ACTION_ and broadcast string starts with this prefix, so appending "action." or
     * "broadcast." plus the suffix rebuilds even the private names.
     */
    public static String getPrefix() {
        return ("com.zendero.btsnonet.Audioplayer_1598101198_f79333b65e.PlaylistManager.");
    }

    private LocalBroadcastManager broadcaster;


    public Audioplayer_Service_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audioplayer_1598101198_f79333b65e_PlaylistManager");
    }

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; setStatus is its only writer.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so that EXPAND or SAVE handled by a later service instance still sees the playlist an
     * earlier instance loaded.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Reused by savePlaylist, so after a save it holds the saving loader rather than the last
     * loading one.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never reset, so every later intent in this instance sees it.
     */
    private volatile boolean cancelled = false;

    /*
        Load


     */

    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // 0 disables the age check
        return (loadIntent);

    }

    /**
     * Reads the persisted status, so it works from any component without a service instance. It
     * returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audioplayer_Service_PlaylistManager.STATUS_PREF_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(Audioplayer_Service_PlaylistManager.STATUS_PREF_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // Cancel is handled here because onHandleIntent would only reach it after the running
            // intent finished. The volatile flags set here are what the worker thread checks.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the intent, and CANCEL's branch in onHandleIntent does
        // nothing if it gets there.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its loader running when the service is destroyed; an active
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isStarted()) ||
                        (loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {

            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }

        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A missing extra means a one-day limit, while createLoadIntent's 0 turns the
                // check off.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename skips loading and ends as ERROR_LOADING, with an error
                // broadcast.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // the cancel is not kept and the status becomes CANCELLED_LOADING.
                    // loadPlaylist may already have passed it to AudioService.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed or
                            // cancelled load keeps the previous one.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(FILENAME_EXTRA, filename);

                            playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING. ERROR_LOADING also covers a loader that reported
                        // failure without throwing.
                        playlistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                        playlistNotLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }


            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Missing resource ids default to 0 here.
                    int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    boolean saveToFilename = false;
                    // A null filename still passes this test, so the save flag is read and
                    // savePlaylist then rejects the null with ERROR_SAVING. An empty filename
                    // never saves.
                    if (!"".equals(filename)) {
                        saveToFilename = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander per request carries over shuffle, track index,
                            // repeat and position from the current playlist.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.shuffle = currentPlaylist.shuffle;
                                expander.trackIndex = currentPlaylist.trackIndex;
                                expander.repeat = currentPlaylist.repeat;
                                expander.trackPosition = currentPlaylist.trackPosition;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // The expander may be cancelled mid-run by onStartCommand or onDestroy; that
                    // takes priority over any result it returned.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist; currentPlaylist is
                        // replaced only below.
                        AudioService.playlistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcaster.sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs inside this same intent, after the expanded broadcast, so
                        // the status moves from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveToFilename) {
                            savePlaylist(expandedPlaylist, filename);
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
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A null currentPlaylist or a missing or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }


    /*
        Playlist loading


    */

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long timestamp = 0L;
        Playlist loadedPlaylist = null;
        long ageMillisecs = 0;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from when loading began.
                timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader is recorded here as ERROR_LOADING; onHandleIntent then sees
                // isCancelled and overwrites it with CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    loadedPlaylist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // With maxAge 86,400,000 (one day) and a file 90,000,000 ms old, age exceeds
                    // the limit: the status is STALE and null is returned. A file time in the
                    // future gives a negative age and is also STALE; maxAge 0 skips the check.
                    ageMillisecs = timestamp - loader.fileTime;
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh result is turned into a Playlist and handed to
                        // AudioService.
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(loadedPlaylist);

                    }
                }

            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (loadedPlaylist);
    }


    /**
     * commit writes synchronously, so a loadStatus call right after sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; broadcasts read the field and the static
     * helpers read the preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(Audioplayer_Service_PlaylistManager.STATUS_PREF_KEY, status);
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * These helpers read the stored status, not the field, so they reflect whatever the last
     * setStatus wrote, even from another component.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus pStatus = loadStatus(context);
        return ((pStatus == PlaylistStatus.LOADING) || (pStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus pStatus = loadStatus(context);
        return ((pStatus == PlaylistStatus.SAVING) || (pStatus == PlaylistStatus.EXPANDING));
    }

    /*
        Playlist Saving
    */
    private void savePlaylist(Playlist playlist, String filename) {
        // Every rejection is recorded as ERROR_SAVING and broadcast, and nothing is written.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;

        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader means onDestroy finds this saving loader, and with status SAVING it
        // leaves it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                // SAVED and its broadcast follow only when save returns without throwing.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

        }
    }

    /**
     * The status extra is read from the field, so the caller must call setStatus first, as each
     * call site here does. A null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorNotificationIntent = new Intent();
        errorNotificationIntent.setAction(ERROR_BROADCAST);
        errorNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorNotificationIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            errorNotificationIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errorNotificationIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(errorNotificationIntent);

    }

    /**
     * Unlike the error broadcast, this carries only the filename and no status.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(playlistSavedIntent);


    }


}
