/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each outcome as a broadcast through broadcastManager. Each stage records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * query progress through the static helpers. The last loaded or expanded playlist is kept in a
 * static field that expand and save read, so a load, expand or setLoadedPlaylist call must come
 * first. Cancel requests are caught in onStartCommand and mark the current loader and expander,
 * which onHandleIntent checks after each step.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Both are volatile because onStartCommand and onDestroy mark them cancelled on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Nothing in the class clears this once a cancel sets it, so every later load or expand in the
     * same instance ends in a cancel or error broadcast.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager() {
        super("Audioplayer_1598101205_2776e0eb0f_PlaylistManager");
    }

    /**
     * Static, so it outlives the service instance; written through setLoadedPlaylist by
     * playlistLoaded and playlistExpanded, and read by the expand and save actions.
     */
    private static Playlist loadedPlaylist;

    /**
     * Returns a playlist only when loading completes and the age check passes; staleness, a
     * missing file or an IO error each set their own status before null is returned.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;

        // The loader goes into the field before loading starts so a cancel arriving on the main
        // thread can mark this loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long startTimeMillis = System.currentTimeMillis();

                loader.load(this, playlistFilename);

                // The status stays LOADING here; onHandleIntent then reports a cancel as
                // CANCELLED_LOADING and a failure as a not-loaded broadcast carrying LOADING.
                if (
                    loader.isCancelled() || loader.isFailed()
                       ) {
                    return null;
                }

                // Age is measured from the start of loading back to the loader's timestamp: with
                // the one-day default of 86,400,000 ms, a playlist stamped two days earlier has
                // age 172,800,000 and is STALE.
                long ageMillis = startTimeMillis - loader.timestampMillis;

                // a positive maximum age rejects playlists that are too old or dated in the future
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING with an error broadcast;
     * otherwise the status moves through SAVING to SAVED with a saved broadcast, or to
     * ERROR_SAVING if writing throws.
     */
    private void savePlaylist(Playlist playlist,
                              final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The saving loader replaces any loading loader in the field; a cancel intent still marks
        // it, but onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (final IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(broadcastIntent);
    }

    /**
     * Carries the current status name, so each caller first sets the specific error or cancel
     * status; filename and id are added only when non-null.
     */
    private void broadcastError(String filename,
                                final String playlistIdentifier) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistIdentifier != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
        }
        broadcastManager.a(broadcastIntent);
    }

    private static final String STATUS = "STATUS";

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // saveStatus uses commit, which writes synchronously, so the stored value is current
        // before any broadcast that follows.
        saveStatus(STATUS, status);
    }

    /**
     * These helpers read the stored status rather than the field, so they need no running service
     * and reflect whatever was committed last.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf would throw for a string that is not a
     * constant name, and saveStatus writes only name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(final String status,
                            final PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(status, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent call, so
     * the broadcast helpers can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left running so the save is not marked cancelled; a load's
        // loader that is still running or pending is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))  {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents are handled one at a time in arrival order, so a SAVE queued after a LOAD sees
        // that load's playlist if it succeeded.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is one day; loadIntent passes 0, which turns
                // the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLESECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The check runs even when a playlist came back, so a cancel during loading
                // discards the result; a cancelled expander from an earlier expand also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String)null);
                    return;
                }
                if (playlist != null)  {
                    playlistLoaded(playlist, filename);
                } else {
                    // Reached for a stale, missing or unreadable file, or for a failed loader,
                    // whose status is then still LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.a(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist; with none set it ends at once with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                final Playlist originalPlaylist = loadedPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String originalPlaylistIdentifier = originalPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the save flag is set, an empty filename turns saving off but a missing one
                // does not, because "".equals(null) is false; savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                // a cancellation is reported here and then again below as an expanding error
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so a cancel from the main thread
                        // can reach it.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                                                 originalPlaylist.name);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesAsStrings = resources.getStringArray(trackTypesResId);

                            expander.title = originalPlaylist.title;
                            expander.creator = originalPlaylist.creator;
                            expander.description = originalPlaylist.description;
                            expander.image = originalPlaylist.image;

                            playlist = expander.expand(files,
                                                       titles,
                                                       descriptions,
                                                       trackTypesAsStrings).build();
                        }
                    }
                }

                // A cancel during expansion wins over a built playlist, which is then dropped
                // without being stored or saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistIdentifier);
                    return;
                }

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistIdentifier);
                } else {
                    // AudioService receives the expanded playlist, and playlistExpanded makes
                    // it loaded.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // This replaces the static loaded playlist, so the optional save below and any
                    // later SAVE action write the expanded playlist.
                    playlistExpanded(playlist);

                    // Receivers get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error,
                    // as the status moves from EXPANDED to SAVING and on.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist,
                                     playlistFilename);

                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
          // This runs on the main thread as each intent arrives, so a cancel takes effect while
          // earlier work is still running instead of waiting in the queue.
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
                stopSelf();
            }
        }
        // The cancel intent is passed on too, so it also reaches onHandleIntent, where it does
        // nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The static playlist is set before the broadcast goes out, so a receiver calling
     * getLoadedPlaylist sees the new one.
     */
    private void playlistLoaded(final Playlist playlist,
                                final String filename) {
        if (playlist != null)  {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.a(broadcastIntent);
        }
    }

    /**
     * As with loads, the static playlist is replaced before receivers are told, and only its id is
     * attached.
     */
    private void playlistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.a(broadcastIntent);
        }
    }

    /**
     * getPrefix is a static method, so these initializers can call it even though it is declared
     * further down.
     */
    private static final String ACTION_LOAD   = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE   = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String PREFERENCES_NAME = "com.zendero.btsnonet.Audioplayer_1598101205_2776e0eb0f.PlaylistManager";

    public static String getPrefix() {
        return "com.zendero.btsnonet.Audioplayer_1598101205_2776e0eb0f.PlaylistManager.";
    }

    /**
     * Builds a load request with a maximum age of 0, so the playlist is accepted however old its
     * timestamp is.
     */
    static Intent loadIntent(final Context    context,
                             final String     playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // the extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.zendero.btsnonet.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME    = EXTRA_PREFIX + "FILENAME";
    static final private long ONE_DAY_IN_MILLESECS = 24 * 60 * 60 * 1000L;
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * These carry resource ids of the string arrays read by the expand action, and each defaults
     * to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
}
