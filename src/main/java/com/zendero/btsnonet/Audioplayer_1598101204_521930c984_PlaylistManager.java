/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one intent at a time, and reports each outcome as a local broadcast. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static is... helpers without binding to the service. A static
 * current playlist links the actions: a load or expansion sets it, and expand and save act on
 * whatever a prior load, expansion or setCurrentPlaylist left there. Cancellation arrives through
 * onStartCommand on the main thread and sets volatile flags that onHandleIntent checks before or
 * after the work.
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
 * An {@link IntentService} that loads, expands and saves playlists in the background
 * and reports the outcome through local broadcasts.
 */
public class Audioplayer_1598101204_521930c984_PlaylistManager extends IntentService {
    /**
     * Action strings for the intents this service accepts; each starts with the prefix returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101204_521930c984.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101204_521930c984.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101204_521930c984.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101204_521930c984.PlaylistManager.action.CANCEL";
    /**
     * Local broadcast actions sent back to the app; they share the same prefix as the actions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101204_521930c984.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101204_521930c984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101204_521930c984.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101204_521930c984.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.zendero.btsnonet.Audioplayer_1598101204_521930c984.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under KEY_STATUS.
     */
    private static final String PLAYLIST_MANAGER = "com.zendero.btsnonet.Audioplayer_1598101204_521930c984.PlaylistManager";

    /**
     * Keys for extras on incoming intents and outgoing broadcasts; the broadcasts reuse
     * EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS.
     */
    private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, which is why it is volatile.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written by setStatus; broadcasts report its name, while
     * other components read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current loader or writer; savePlaylist replaces it with one wrapping the playlist being
     * saved, which is why onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander for an EXPAND intent; it keeps its value after the expansion ends, and the LOAD
     * branch also checks it for cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1598101204_521930c984_PlaylistManager() {
        super("Audioplayer_1598101204_521930c984_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status was ever saved; the stored string must be a PlaylistStatus
     * constant name, as saveStatus writes it, because valueOf throws IllegalArgumentException for
     * any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Prefix of every action and broadcast string, letting receivers recognise this service's
     * broadcasts; the extra keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.zendero.btsnonet.Audioplayer_1598101204_521930c984.PlaylistManager.";
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus of any service
     * instance, even after it stopped; EXPANDING counts both as saving-or-expanding and as
     * loading.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates an intent that can be used to load a playlist with the playlist manager service.
     */
    static Intent createLoadIntent(Context context, String filepath) {
        // An intent built without this helper and lacking the max-age extra gets the one-day
        // default from onHandleIntent instead of the 0 set below.
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101204_521930c984_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filepath);
        // 0 disables the age check
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel an unfinished load or expansion before the service goes away.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            // Skipped while SAVING, because savePlaylist then holds a writer in playlistFile and
            // that writer is not marked cancelled.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time; each branch other than CANCEL
     * sets a starting status, does the work, then sets a final status and reports the outcome by
     * local broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filepath = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or absent path fails at once with ERROR_LOADING; broadcastError then
                // omits the filename extra when the path is null.
                if (filepath == null || "".equals(filepath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                } else {
                    Playlist playlist = loadPlaylist(filepath, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read; a loader cancelled during
                    // readHeader returns null with status still LOADING and is caught here.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filepath, null);
                    } else if (playlist != null) {
                        handlePlaylistLoaded(playlist, filepath);
                    } else {
                        // The playlist is null here after STALE, NOT_FOUND or ERROR_LOADING, and
                        // handlePlaylistNotLoaded passes that status on.
                        handlePlaylistNotLoaded(filepath);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist; if nothing set it,
                // ERROR_EXPANDING is reported with neither filename nor id.
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                // Each of the four IDs must name a string-array resource, as getStringArray throws
                // Resources.NotFoundException otherwise; 0 is the default when an extra is absent.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the save extra is true and the filename is not empty; a
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                Playlist playlist = null;

                Resources res;
                // The cancel flag is tested once before any work; a cancel arriving during expand
                // is seen through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if ((res = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(source.id, source.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        // Id and name go through the constructor and the other metadata through
                        // fields, all taken from the source playlist.
                        expander.description = source.description;
                        expander.author = source.author;
                        expander.artwork = source.artwork;
                        expander.created = source.created;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                    }
                }

                // Cancellation wins over a null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING; both error broadcasts carry the
                // source playlist id.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before handlePlaylistExpanded replaces currentPlaylist
                    // and broadcasts, and the save below writes the expanded playlist, not the
                    // source.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        handlePlaylistExpanded(playlist);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and does the rest; it saves whatever is current
                // when the intent is handled, which may differ from when it was sent.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is what lets CANCEL reach work
     * already running on the worker thread; the CANCEL intent still goes to super and is queued,
     * where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the header first and the body only if the header is fresh enough; it returns null on
     * cancel, failure, staleness or a file not found, leaving the reason in status, and only the
     * FRESH path informs AudioService.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            if (playlistFile != null) {
                // now is taken before readHeader, so time spent reading the header does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                playlistFile.readHeader(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                final long age = now - playlistFile.timestamp;
                // With the one-day default, maxAge is 86400000; a header stamped 90000000 ms ago
                // gives age 90000000 > maxAge and STALE, and a timestamp ahead of now gives a
                // negative age, also STALE; with maxAge 0 the test is skipped and the body is
                // read.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a file not
            // found gets NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
     * playlist in a new loader stored in playlistFile, writes it and reports SAVED or ERROR_SAVING
     * by broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field used in broadcasts and the preference read by the static helpers together,
     * so broadcasts and polling agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call after
                // this returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * currentPlaylist is set before broadcasting, so a receiver calling getCurrentPlaylist sees
     * the new playlist.
     */
    private void handlePlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * EXTRA_STATUS carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
     */
    private void handlePlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void handlePlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Status is always included; filename and playlist id only when not null, so receivers must
     * handle either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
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
}
