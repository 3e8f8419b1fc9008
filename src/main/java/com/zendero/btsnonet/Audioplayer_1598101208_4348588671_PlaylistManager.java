/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. ACTION_LOAD reads a
 * file through a PlaylistLoader, ACTION_EXPAND builds a new playlist from the current one plus
 * four string-array resources through a PlaylistExpander, and ACTION_SAVE writes the current
 * playlist through a loader. Each status change goes through setStatus, which keeps it in the
 * volatile field and under one key in private SharedPreferences, so the static isLoading,
 * isExpanding and isSaving helpers can read it from any Context. Expand and save work on the
 * static currentPlaylist, so a successful load or setCurrentPlaylist must come first. Cancel
 * intents are handled in onStartCommand on the main thread, which sets flags that the worker
 * checks after each step.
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

/**
 * Background service that loads playlist files, expands the current playlist with the
 * files, titles, descriptions and track types given as resource arrays, and saves it.
 * The status of the last operation is kept in the private preferences and the results
 * are reported through local broadcasts.
 */
public class Audioplayer_1598101208_4348588671_PlaylistManager extends IntentService {

    /**
     * Returned by getActionPrefix; it is the common stem of the broadcast and action prefixes
     * below, without their last segment.
     */
    public static final String PREFIX =
            "com.sampleapps.btsnonet.Audioplayer_1598101208_4348588671.PlaylistManager.";

    /**
     * Result actions, each sent with CATEGORY_DEFAULT: LOADED carries filename and playlist id,
     * NOT_LOADED carries status and filename, EXPANDED carries playlist id, SAVED carries
     * filename, and ERROR carries status plus the filename or id when they are non-null.
     */
    public static final String BROADCAST_ACTION_PREFIX =
            "com.sampleapps.btsnonet.Audioplayer_1598101208_4348588671.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Requests accepted by onHandleIntent; CANCEL takes effect in onStartCommand, before the
     * intent is queued behind a running job.
     */
    public static final String ACTION_PREFIX =
            "com.sampleapps.btsnonet.Audioplayer_1598101208_4348588671.PlaylistManager.action.";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String EXTRA_PREFIX = "com.sampleapps.btsnonet.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * String-array resource ids read with getIntExtra default 0; Resources.getStringArray throws
     * NotFoundException for an id it cannot resolve.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Age limit for a load: 0 or less turns the check off, and a missing extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Preferences file and key that hold the name of the last PlaylistStatus.
     */
    public static final String DEFAULT_SHARED_PREFS_NAME =
            "com.sampleapps.btsnonet.Audioplayer_1598101208_4348588671.PlaylistManager";
    public static final String DEFAULT_PLAYLIST_STATUS = "STATUS";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError and the NOT_LOADED broadcast copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives one service instance: a later start of the service can expand or save
     * what an earlier one loaded.
     */
    private static Playlist currentPlaylist;

    // Loader and expander of the last operation. They are also checked to find out
    // whether that operation was cancelled.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand; once true it stays true for this instance, so each later load or
     * expand it handles is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so the broadcast steps can rely
     * on it being present.
     */
    private LocalBroadcastManager broadcaster;


    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audioplayer_1598101208_4348588671_PlaylistManager() {
        super("Audioplayer_1598101208_4348588671_PlaylistManager");
    }


    /**
     * Returns a new Intent to load the playlist located in the given path.
     *
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 makes the load accept a file of any age, unlike the one-day default used when
        // the extra is missing.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1598101208_4348588671_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     *
     * @param filename indicates the filename to read the playlist.
     * @return the new loaded playlist if able; null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before reading so onStartCommand and onDestroy can cancel this read
        // while it runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before the read, so the file age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.readFile(this, filename);

                // A cancelled or stopped loader yields null and leaves the status as the caller
                // set it (LOADING).
                if (!loader.isCancelled() && !loader.isStopped()) {
                    long lastModifiedAge = now - loader.lastModified;

                    // Example: with a limit of 86,400,000 ms and a file modified 90,000,000 ms
                    // ago, the file is STALE; a negative age (modified in the future) is also
                    // STALE.
                    boolean tooOld = (maxAgeMillis > 0 &&
                            (lastModifiedAge < 0 || lastModifiedAge > maxAgeMillis));

                    if (tooOld) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Updates the field before persisting; commit writes synchronously, so the status is visible
     * to readStatus by the time this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(DEFAULT_PLAYLIST_STATUS, status);
    }


    /**
     * A missing key gives UNKNOWN; valueOf throws IllegalArgumentException for a stored string
     * that is not a constant name, while saveStatus always stores name(), so values written here
     * round-trip.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the status of the last operation from the private preferences.
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(DEFAULT_SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(DEFAULT_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(DEFAULT_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    public static String getActionPrefix() {
        return PREFIX;
    }


    /**
     * Lets other code choose the playlist that expand and save will use without running a load.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1598101208_4348588671_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.a(intent);
    }


    /**
     * A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING with an
     * error broadcast for that filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field; onDestroy leaves it alone while the status is SAVING so a
            // write in progress is not cut short.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(DEFAULT_SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }


    /**
     * Reads the status field, so each caller sets the failure status before calling this.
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

        broadcaster.a(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These helpers read the persisted status, so they report the last status written even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns true if a loading or expanding operation is in progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * True for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Cancels a running or pending load unless a save is in progress; the expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent passes 0 to turn the
                // limit off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails before any loader is made, so the loader field keeps
                // its previous value.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Check if cancelled either by this class or the underlying loader
                    // class.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // The expander field survives from an earlier expand, so a cancelled
                        // expansion also marks this load as cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success; a failed or stale load
                            // keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.a(broadcastIntent);
                        }
                    }
                    else { // go here if loadPlaylist returned null (EG with STALE, NOT_FOUND or ERROR_LOADING)
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.a(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Persisted first so isLoading, isExpanding and isSaving report true while the
                // expansion runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check; savePlaylist then rejects it with
                // ERROR_SAVING after the expansion succeeds.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;

                // Verify if the expand operation is being cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                // Else expand the current playlist
                else {
                    Resources resources = getResources();

                    if (resources != null) {
                        // Each expand gets a new expander keeping the current playlist's id and
                        // folder; its title, description, author and cover are then copied over.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.title = playlist.title;
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.coverImage = playlist.coverImage;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                    .getPlaylist();
                        }
                    }
                }

                // Checked after expanding, so a cancel that arrives during expansion wins over any
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                // Else send successfully expanded notification
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before currentPlaylist is replaced and before the
                    // EXPANDED broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.a(broadcastIntent);
                    }

                    // The save follows the EXPANDED broadcast, moving the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    // Reached when resources are null or the expander produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments pass its checks, or
                // ERROR_SAVING when they do not.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches the loader and
        // expander while a job is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Stop the running load and expansion.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancellation for work
            // still running or pending.
            stopSelf();
        }

        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
