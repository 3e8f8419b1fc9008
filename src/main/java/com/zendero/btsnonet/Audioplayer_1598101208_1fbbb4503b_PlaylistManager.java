/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a local broadcast. Progress and results are recorded as a
 * PlaylistStatus in the status field and in private SharedPreferences, so the static helpers can
 * read the current phase from any context without a service instance. The latest loaded or
 * expanded playlist lives in a static field shared by all instances. A load or expand fills it and
 * a save writes it out, so an expand needs a load or setLoadedPlaylist to have run first. A cancel
 * request is caught in onStartCommand on the main thread, so it can mark the running loader or
 * expander cancelled while the worker is still busy.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a worker thread and
 * reports the results through local broadcasts.
 */
public class Audioplayer_1598101208_1fbbb4503b_PlaylistManager extends IntentService {
    /**
     * Shared prefix of every action and broadcast name below; getActionPrefix returns the same
     * text.
     */
    private static final String ACTION_BASE = "com.zendero.btsnonet.Audioplayer_1598101208_1fbbb4503b.PlaylistManager.";

    /**
     * LOAD, EXPAND and SAVE requests are queued and handled in order by onHandleIntent, while
     * CANCEL takes effect in onStartCommand before the queue reaches it.
     */
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Longest age the saved playlist file may have for a load to use it; a value of 0 or less
     * disables the check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    /**
     * Resource IDs of the four string arrays (files, titles, descriptions, track types) that an
     * expand hands to the expander; each defaults to 0 when the extra is missing.
     */
    public static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; the expanded playlist is then
     * saved under that name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name in not-loaded and error broadcasts, so receivers can tell,
     * for example, STALE from NOT_FOUND.
     */
    public static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so they reach receivers in this app's
     * process only.
     */
    public static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    /**
     * Set in onCreate; every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    // The loaded playlist

    private static Playlist loadedPlaylist;

    // Worker objects of the latest load/save and of the latest expansion

    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both worker references are volatile because the main thread reads them in onStartCommand and
     * onDestroy to cancel work that the worker thread created; each load or save replaces loader,
     * and each expand replaces expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared in this class, so a load that finishes while
     * it is true is reported as CANCELLED_LOADING instead of its result.
     */
    private volatile boolean cancelled;

    /**
     * Last value written by setStatus; the broadcast helpers copy its name into EXTRA_STATUS, and
     * onDestroy checks it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the private preferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFS_TAG = "com.zendero.btsnonet.Audioplayer_1598101208_1fbbb4503b.PlaylistManager";

    public static final String STATUS_KEY = "STATUS";

    /**
     * Builds an explicit LOAD request aimed at this service, carrying the file name to read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1598101208_1fbbb4503b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the age check, so a saved copy is always loaded.

        intent.putExtra(Audioplayer_1598101208_1fbbb4503b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the saved playlist through a new PlaylistLoader and returns null when the file is too
     * old, missing or unreadable, or when the loader is cancelled or failed after prepare. The
     * loader is stored in the field before any work, so a cancel from the main thread can reach it
     * during prepare or load. On success the status becomes FRESH and AudioService is told before
     * the caller broadcasts.
     */
    private Playlist loadPlaylist(String playlistFilename, long loadLocalIfNewerThanMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long beginMilliSecs = System.currentTimeMillis();
                loader.prepare(this, playlistFilename);

                if (!loader.isCancelled() && !loader.isFailed()) {

                    // Skip the saved copy when it is older than the allowed age (or dated in the
                    // future); an age limit of 0 or less turns this check off.

                    long playlistAgeMilliSecs = beginMilliSecs - loader.lastModified;

                    // Example: with a limit of 86400000 and lastModified 90000000 ms before
                    // beginMilliSecs, the age is 90000000, which is above the limit, so STALE is
                    // stored and null returned.
                    if (loadLocalIfNewerThanMilliSecs > 0 &&
                            (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > loadLocalIfNewerThanMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Reached only when the age check passes or is disabled.
                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass and the reverse order does not compile; a missing file is recorded
                // as NOT_FOUND without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public Audioplayer_1598101208_1fbbb4503b_PlaylistManager() {
        super("Audioplayer_1598101208_1fbbb4503b_PlaylistManager");
    }

    /**
     * Reads the persisted status and gives UNKNOWN when nothing has been stored yet; any
     * ContextWrapper works, so activities can query the phase without a running service. valueOf
     * throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the same text as ACTION_BASE; the two must stay equal for this prefix to match the
     * action and broadcast names built from ACTION_BASE.
     */
    public static String getActionPrefix() {
        return "com.zendero.btsnonet.Audioplayer_1598101208_1fbbb4503b.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that a later ACTION_SAVE writes out or an ACTION_EXPAND
     * expands; the field is static, so the value outlives each service instance.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. A null playlist or a null or
     * empty filename ends with ERROR_SAVING and an error broadcast before any file work.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the write so that onDestroy, which skips cancelling while SAVING, lets the
        // save finish.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Sent only after save returned without throwing; an IOException leads instead to
            // ERROR_SAVING and BROADCAST_ERROR with the filename.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the value with commit(), so a readStatus call on another
     * thread sees the new phase once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Publishes loadedPlaylist before sending, so a receiver calling getLoadedPlaylist gets the
     * playlist named by EXTRA_PLAYLIST_ID; a null playlist sends nothing.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Reports a load that produced no playlist; EXTRA_STATUS carries whatever status loadPlaylist
     * left, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Replaces loadedPlaylist with the expanded playlist before sending, so a following
     * ACTION_SAVE writes the expanded version; a null playlist sends nothing.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Stores the enum name as a string, which readStatus turns back with valueOf; commit() writes
     * synchronously on the calling thread, which is the worker thread for the calls made from
     * onHandleIntent.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status is read when the intent is built, so callers set the matching error status first;
     * filename and playlistId are added only when non-null.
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

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the shared playlist last stored by a load, an expand or setLoadedPlaylist; it stays
     * null until one of these has run in this process.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any pending worker tasks, but let a save in progress finish.

        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Only a loader that is still pending or running is marked; a finished one is left as
            // it is.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // This runs on a worker thread.

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service; there is nothing to do
        // then.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Stored before the filename is checked, so isLoadingOrExpanding reports busy as soon
            // as the request starts.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from createLoadIntent carry 0, which turns the age check off; a LOAD intent
            // without the extra uses 86400000.
            final long localVersionAgeInMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, localVersionAgeInMillis);

            // The result is reported only if nothing was cancelled: the flag, the loader, or an
            // expander left from an earlier expand in this instance can each turn it into
            // CANCELLED_LOADING with an error broadcast.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    broadcastLoaded(playlist, filename);
                } else {
                    broadcastNotLoaded(filename);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied into a local so the whole expansion works on one playlist, even if another
            // thread replaces the static field meanwhile.
            Playlist sourcePlaylist = loadedPlaylist;

            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = sourcePlaylist.id;

            final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An empty filename turns saving off; a null filename still lets the flag through, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = ("".equals(filename)) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;

            // A cancel that arrived before this expand began stops it before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // Stored in the field before the arrays are read, so a cancel request can call
                    // cancel() on it while expand() runs.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                            sourcePlaylist.name);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesArrayResId);
                        String[] titles = resources.getStringArray(titlesArrayResId);
                        String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                        String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                        // The expander gets the source's id and name through its constructor and
                        // the other metadata here; the track data comes from the four arrays.
                        expander.title = sourcePlaylist.title;
                        expander.imageUrl = sourcePlaylist.imageUrl;
                        expander.description = sourcePlaylist.description;
                        expander.author = sourcePlaylist.author;

                        playlist = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // A cancel during expand() takes precedence over any playlist it produced, so that
            // playlist is neither published nor saved.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService, the broadcast and loadedPlaylist all get the expanded one.
                AudioService.onPlaylistExpanded(playlist);

                broadcastExpanded(playlist);

                // Saving runs after the broadcast, so the status moves from EXPANDED to SAVING,
                // then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist the static field currently holds, whether it came from a
            // load, an expand or setLoadedPlaylist; savePlaylist handles a null playlist or
            // filename.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    // If the startup intent is a request to cancel, set the cancelled instance variable immediately

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the request is delivered, unlike onHandleIntent,
        // which would see it only after the queued work; the flag and the cancel calls reach the
        // worker through the volatile fields.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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
