/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once on the main thread in onStartCommand. Each request
 * records its progress as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the is... helpers. Outcomes
 * are reported as intents with the BROADCAST_ACTION_* actions carrying a file name, playlist id or
 * status, while the playlist itself is kept in a static field and handed to AudioService.
 * Expanding works on the playlist left by an earlier load or setCurrentPlaylist, so one of those
 * must come first.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that persistStatus writes and readStatus reads, so the
     * status can be read from outside this service instance.
     */
    private static final String PREFERENCE_NAME = "com.zendero.btsnonet.Audioplayer_1598101203_cad87f0fca.PlaylistManager";

    /**
     * Keys for extras on request and result intents; the four *_RES_ID extras hold resource IDs of
     * string arrays and are read only by the expand action.
     */
    private static final String EXTRA_FILES_RES_ID
        = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
        = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME
        = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID
        = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS
        = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS
        = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Request actions matched in onHandleIntent; ACTION_CANCEL is instead acted on in
     * onStartCommand before the intent reaches the queue.
     */
    private static final String ACTION_LOAD
        = "com.zendero.btsnonet.Audioplayer_1598101203_cad87f0fca.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
        = "com.zendero.btsnonet.Audioplayer_1598101203_cad87f0fca.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
        = "com.zendero.btsnonet.Audioplayer_1598101203_cad87f0fca.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
        = "com.zendero.btsnonet.Audioplayer_1598101203_cad87f0fca.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ACTION_PREFIX
        = "com.zendero.btsnonet.Audioplayer_1598101203_cad87f0fca.PlaylistManager.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED
        = "com.zendero.btsnonet.Audioplayer_1598101203_cad87f0fca.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
        = "com.zendero.btsnonet.Audioplayer_1598101203_cad87f0fca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
        = "com.zendero.btsnonet.Audioplayer_1598101203_cad87f0fca.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED
        = "com.zendero.btsnonet.Audioplayer_1598101203_cad87f0fca.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR
        = "com.zendero.btsnonet.Audioplayer_1598101203_cad87f0fca.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so the loaded or expanded playlist stays available after this service instance is
     * destroyed; load and expand write it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread replaces these per request, while onStartCommand and
     * onDestroy read them on the main thread to cancel the running work.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status set through setStatus; sendErrorBroadcast and the
     * not-loaded broadcast report it, so it must be set before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; load checks it after reading the file and expand checks it before
     * starting.
     */
    private volatile boolean cancelled;

    public AudioplayerPlaylistManager() {
        // The name given to super names the worker thread.
        super("Audioplayer_1598101203_cad87f0fca_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // broadcaster is set here, so the sending code works only after onCreate, which runs
        // before any onHandleIntent.
        super.onCreate();

        // Get a Local Broadcast Manager that can be used to send and receive broadcasts
        // that are restricted to this app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone; only a load or parse still in progress is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading the playlist if needed.
            if (playlistStore != null
                && (playlistStore.isLoading() || playlistStore.isParsing())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel expanding the playlist if needed.
        if (playlistExpander != null
            && (playlistExpander.isCounting() || playlistExpander.isExpanding())) {
            // The expander is cancelled whether counting or expanding; onHandleIntent then sees
            // isCancelled and reports CANCELLED_EXPANDING.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Creates and returns an intent that can be used to start this service
     * and tell it to load a {@link Playlist} from the given file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit component makes the intent start this service, and ACTION_LOAD routes it to
        // the load branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);

        // Tell it to only load a saved playlist file, even if it's stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable or cancelled. If the loader reports
     * cancellation, no status is set here; a reported error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader per call replaces the field, so a later cancel or onDestroy targets this
        // load.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is taken before reading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();

                // Read the saved playlist file.
                playlistStore.load(this, fileName);

                // A cancelled loader without an error takes neither branch; onHandleIntent's
                // cancel check then sets CANCELLED_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    // Example with the default limit of 86,400,000 ms: a file saved 25 hours ago
                    // has an age of 90,000,000 ms, over the limit, so STALE and a null result; a
                    // negative age, from a saved time ahead of now, is also stale.
                    long ageMillis = now - playlistStore.savedTimeMillis;
                    // Has the file grown stale?
                    final boolean stale = (maxAgeMillis > 0
                        && (ageMillis < 0 || ageMillis > maxAgeMillis));

                    if (!stale) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND, which the not-loaded broadcast then carries as
                // its status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status stored by setStatus, so it works from any component with a context; UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCE_NAME,
            MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(s);
        }

        return result;
    }

    /**
     * Returns the prefix shared by the names of this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return BROADCAST_ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later expand or save works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts whether that succeeded.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;

        // A null playlist, or a null or empty name, skips the save and falls through to
        // ERROR_SAVING below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Built from the playlist so it can write it out; it replaces any loader left from an
            // earlier load.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            // Just return if the playlist store wasn't created to prevent a null pointer
            // exception.
            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, fileName);
                // SAVED is stored before the broadcast, so a receiver calling readStatus sees the
                // final status.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
                saved = true;
            } catch (IOException e) {
                // An IOException leaves saved false, so the code below sets ERROR_SAVING.
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is set first because sendErrorBroadcast copies the current status into
            // the intent.
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * Every status change goes through here, updating the field and the preferences together so
     * readStatus and this service agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.a(i);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Each of the two extras is added only when non-null, so receivers must allow for a missing
     * file name or playlist id.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.a(i);
    }

    /**
     * Null until a load, expand or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they reflect the last status set even when this
     * service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Only LOADING or EXPANDING counts; FRESH, STALE, SAVED and error statuses do not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so a load, expand and save
     * never overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persist the status so that other components can query it.
                setStatus(PlaylistStatus.LOADING);

                // With no max-age extra the limit is 24 hours, 86,400,000 ms; createLoadIntent
                // always sends 0.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of 0 or less accepts a saved file of any age.
                final long maxAgeMillsec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000);

                Playlist playlist = null;

                // A missing or empty name fails at once with ERROR_LOADING, without creating a
                // loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMillsec);
                    // A cancel seen on the flag, the loader or the expander replaces whatever
                    // status loadPlaylist set with CANCELLED_LOADING.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled()
                        || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                        return;
                    }
                }

                if (playlist != null) {
                    currentPlaylist = playlist;

                    // Notify any listeners that the playlist has been loaded.
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, fileName);
                        // The broadcast carries only the file name and id; the playlist itself can
                        // be read through getCurrentPlaylist.
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.a(i);
                    }
                } else {
                    // The not-loaded broadcast carries the status loadPlaylist set, such as STALE
                    // or NOT_FOUND, so receivers can tell why nothing was loaded.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, fileName);

                    broadcaster.a(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;

                // Expanding needs a current playlist; without one it ends with ERROR_EXPANDING and
                // an error broadcast with neither extra.
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // The intent carries the resource IDs of the string arrays that
                    // describe the tracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving follows only when the extra asks for it and the name is not empty; a
                    // missing name still passes, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is checked once, before expanding; a cancel arriving later is seen
                    // through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        sendErrorBroadcast(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while it runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.name);

                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // Carry the current playlist's settings over to the expander.
                                playlistExpander.shuffle = currentPlaylist.shuffle;
                                playlistExpander.repeat = currentPlaylist.repeat;
                                playlistExpander.auxiliaryTypes = currentPlaylist.auxiliaryTypes;
                                playlistExpander.auxiliaryNames = currentPlaylist.auxiliaryNames;

                                playlist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .toPlaylist();
                            }
                        }
                    }

                    // Expanding may have been cancelled in the meantime.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {
                        // On success the status becomes EXPANDED before AudioService,
                        // currentPlaylist and the broadcast are updated.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        // currentPlaylist is replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.a(i);
                        }

                        // Saving comes after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // A null result without cancellation, for example when getResources
                        // returned null, ends as ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist ends as ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }

        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onHandleIntent reads this flag on the worker thread, and the field is volatile so
            // the write is seen there.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state
                    = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf asks the service to stop, which leads to onDestroy and its own cancel
            // checks.
            stopSelf();
        }

        // The cancel intent still goes to super and is queued, and onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
