/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. onHandleIntent dispatches by
 * action to loadPlaylist, savePlaylist, or a Playlist.PlaylistExpander that turns the current
 * collapsed playlist into a full one from string-array resources. The static currentPlaylist is
 * shared state: a successful load or expand replaces it, and expand and save read it. Every status
 * change goes through setStatus, which also writes it to private SharedPreferences so getStatus
 * and the is* helpers can query it from any ContextWrapper. Cancellation arrives through
 * onStartCommand and reaches the worker through volatile fields.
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

public class Audioplayer_1598101195_3ece292700_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
        "com.zendero.btsnonet.Audioplayer_1598101195_3ece292700.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file that holds the last status under
     * PREFERENCE_STATUS; getStatus and saveStatus must both use it.
     */
    private static final String PREFERENCES_NAME =
        "com.zendero.btsnonet.Audioplayer_1598101195_3ece292700.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.zendero.btsnonet.PlaylistManager.extra.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives each service instance: IntentService stops once its queue is empty,
     * and a later expand or save must still find the playlist that a load or expand stored here.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread. loader is reused for both
     * reading and writing, so it refers to whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; the broadcasts read it for EXTRA_STATUS, and
     * onDestroy uses it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and never cleared in this class, so every later load or expand handled
     * by the same instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit intent aimed at this service. A max age of 0 turns off the staleness
     * check in loadPlaylist, whereas an intent without the extra gets the one-day default of
     * 86400000 ms in onHandleIntent.
     */
    static Intent createLoadIntent(
        Context context,
        String filename) {

        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audioplayer_1598101195_3ece292700_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the same text as ACTION_PREFIX, written out rather than referenced.
     */
    public static String getKeyPrefix() {
        return "com.zendero.btsnonet.Audioplayer_1598101195_3ece292700.PlaylistManager.";
    }

    /**
     * Reads the status stored by setStatus, so it reflects the last state even after the service
     * has stopped. It returns UNKNOWN when the preferences or the key are missing; a stored name
     * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(PREFERENCE_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(
                    preferences.getString(PREFERENCE_STATUS, playlistStatus.name()));
            }
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return
            (playlistStatus == PlaylistStatus.LOADING) ||
            (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Both helpers include EXPANDING; an expand with EXTRA_SAVE_AFTER_EXPANDING set goes on to
     * save, and savePlaylist then moves the status to SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return
            (playlistStatus == PlaylistStatus.SAVING) ||
            (playlistStatus == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1598101195_3ece292700_PlaylistManager() {
        // The name string labels the IntentService worker thread.
        super("Audioplayer_1598101195_3ece292700_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing (status SAVING) is left to finish. Otherwise a pending or
        // running read is marked CANCELLED by setting its state field directly, and a pending or
        // running expander is cancelled.
        if (
            (status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (
            (expander != null) &&
            (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId) {

        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the running job.
        if (
            (intent != null) &&
            (ACTION_CANCEL.equals(intent.getAction()))) {

            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf asks the system to stop the service, which leads to onDestroy. The cancel
            // intent is still passed to super and queued, and onHandleIntent ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();

            // Load: the status goes to LOADING, then loadPlaylist may set FRESH, STALE, NOT_FOUND
            // or ERROR_LOADING, and the branches below turn that into a broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day when the extra is absent; createLoadIntent always puts 0,
                // which disables the check.
                final long maxAgeMillisecs =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty name fails early with ERROR_LOADING; broadcastError omits
                // EXTRA_FILENAME when the name is null.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so even a playlist that was read
                    // is reported as CANCELLED_LOADING. The expander test also catches an expand
                    // cancelled earlier on this instance, because the field is kept after its job
                    // ends.
                    if (
                        (cancelled) ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled()))) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);

                    } else {
                        // broadcastLoaded also stores the playlist as currentPlaylist, so a later
                        // expand works on it.
                        broadcastLoaded(filename, playlist);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand: the four resource ids name string arrays of files, titles, descriptions
                // and track types that the expander adds as tracks. Each id defaults to 0 when
                // missing, and getStringArray throws Resources.NotFoundException for an id that
                // does not exist.
                int filesId;
                int titlesId;
                int descriptionsId;
                int trackTypesId;
                String filename;
                boolean saveAfterExpanding;

                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared static once, so the rest of this branch works on a single
                // reference.
                final Playlist collapsedPlaylist = currentPlaylist;

                // Without a loaded playlist there is nothing to expand; the error broadcast
                // carries neither a filename nor a playlist id.
                if (collapsedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                final String playlistId = collapsedPlaylist.id;
                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                saveAfterExpanding =
                    ("".equals(filename)) ?
                    false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point skips building the expander and reports
                // CANCELLED_EXPANDING with the playlist id.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, collapsedPlaylist.id);

                } else if (collapsedPlaylist == null) {
                    playlist = null;

                } else {
                    Resources res = getResources();

                    if (res == null) {
                        playlist = null;

                    } else {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while addTracks runs on the worker thread.
                        expander =
                            new Playlist.PlaylistExpander(
                                collapsedPlaylist.id,
                                collapsedPlaylist.name);

                        if (expander == null) {
                            playlist = null;

                        } else {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypesStr =
                                res.getStringArray(trackTypesId);

                            // Index, shuffle, position and repeat are copied from the collapsed
                            // playlist, so the expanded playlist keeps its playback state.
                            expander.
                                currentIndex = collapsedPlaylist.currentIndex;
                            expander.
                                shuffle = collapsedPlaylist.shuffle;
                            expander.
                                currentPosition = collapsedPlaylist.currentPosition;
                            expander.
                                repeat = collapsedPlaylist.repeat;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypesStr).build();
                        }
                    }
                }

                // Checked before the result, so a cancel during addTracks discards the built
                // playlist and reports CANCELLED_EXPANDING.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                // On success the status becomes EXPANDED first, then AudioService is told, then
                // the broadcast replaces currentPlaylist, so a later ACTION_SAVE writes the
                // expanded playlist.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);

                    if (saveAfterExpanding) {
                        // Runs synchronously on this worker thread; its SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save: writes whatever currentPlaylist holds. If nothing has been loaded or
                // expanded yet, savePlaylist reports ERROR_SAVING.
                String filename;

                setStatus(PlaylistStatus.SAVING);

                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    /**
     * Opens the file through a new PlaylistLoader kept in the loader field, checks the stored
     * timestamp against maxAgeMillisecs, and only then reads the tracks. It returns null when the
     * open was cancelled or failed, when the data is stale, or on an exception; the status set
     * here tells these apart, except that a cancelled or failed open leaves it at LOADING.
     */
    private Playlist loadPlaylist(
        String filename,
        long maxAgeMillisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // now is taken before open, so the time spent opening does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example under the one-day limit: a timestamp one hour old gives an age of
                    // 3600000, within 86400000, so the tracks are read. A timestamp in the future
                    // gives a negative age and counts as stale.
                    long age = now - loader.timestamp;

                    // a maximum age of zero or less disables the staleness check
                    if (
                        (maxAgeMillisecs > 0) &&
                        ((age < 0) || (age > maxAgeMillisecs))) {

                        setStatus(PlaylistStatus.STALE);
                        playlist = null;

                    } else {
                        // Tracks are read only for fresh data, and AudioService is notified before
                        // the caller broadcasts the load.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }


            } catch (FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND. FileNotFoundException must be
                // caught before IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to filename through a PlaylistLoader built around it, then broadcasts
     * SAVED or an error. Replacing the loader field while the status is SAVING means onDestroy
     * lets the write finish.
     */
    private void savePlaylist(
        Playlist playlist,
        String filename) {

        if (
            (playlist == null) ||
            (filename == null) ||
            ("".equals(filename))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Lets other components read or replace the playlist that expand and save act on. Setting null
     * makes the next expand fail with ERROR_EXPANDING and the next save with ERROR_SAVING.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so the status is stored before the next step or broadcast, and
     * getStatus called elsewhere sees it at once.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
            getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the volatile field and the stored preference
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }

    /**
     * EXTRA_STATUS carries the status at the moment the broadcast is built, so setStatus must be
     * called first, as every caller does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends nothing for a null playlist. currentPlaylist is set before the broadcast is sent, so
     * the new playlist is in place when it goes out.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Works like broadcastLoaded but without a filename; the id lets receivers match the expanded
     * playlist.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Carries only the filename; receivers can read the stored status through getStatus.
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
