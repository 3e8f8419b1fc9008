/*
 * Handles playlist load, expand, save and cancel requests one at a time on the IntentService
 * worker thread, and reports each outcome through in-process broadcasts and a status name kept in
 * private shared preferences. onHandleIntent dispatches by action: loading and saving go through a
 * Playlist.PlaylistLoader, and expansion builds a new playlist with a Playlist.PlaylistExpander
 * from four string-array resources. The static currentPlaylist is shared state: a successful load
 * or expansion replaces it, and expand and save read it. Cancel requests are caught in
 * onStartCommand, which sets volatile flags and loader or expander states that the worker checks
 * once its work returns.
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

public class Audioplayer_1598101198_83b2f00e6b_PlaylistManager extends IntentService {
    /**
     * Serves both as the shared preferences file name and as the base of every action and
     * broadcast name built from NAME_PREFIX.
     */
    private static final String PREFS_NAME = "com.zendero.btsnonet.Audioplayer_1598101198_83b2f00e6b.PlaylistManager";

    private static final String NAME_PREFIX = PREFS_NAME + ".";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.zendero.btsnonet.PlaylistManager.";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; this is the maximum age used when a load intent carries
     * no max-age extra.
     */
    private static final long MSECS_IN_DAY = 86400000L;

    /**
     * Actions handled by onHandleIntent; CANCEL is also acted on in onStartCommand before it
     * reaches the worker queue.
     */
    private static final String ACTION_LOAD = NAME_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = NAME_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = NAME_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = NAME_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions go through LocalBroadcastManager, so only receivers in this process get
     * them; receivers can build these names from getNamePrefix().
     */
    private static final String PL_LOADED = NAME_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String PL_NOT_LOADED = NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PL_EXPANDED = NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String PL_SAVED = NAME_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ERROR = NAME_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Maximum age in milliseconds that a stored playlist may have; 0 or a negative value accepts a
     * file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Holds PlaylistStatus.name() of the status current when the broadcast was built.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRAPL_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Resource ids of the files, titles, descriptions and track-types string arrays; each is read
     * with default 0, so an expand intent must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACKTYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences key under which readStatus and putStatus keep the status name.
     */
    private static final String STATUS_MSG = "STATUS";

    /**
     * In-memory copy of the last status set by this instance; broadcasts report its name and
     * onDestroy checks it. It is volatile because the worker writes it and onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    /**
     * Static, so it outlives a single service instance and can be read by other classes in the
     * package through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Replaced on every load and every save, so a cancel or onDestroy acts on whichever loader was
     * created last; volatile because the worker assigns it while the main thread reads it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    
    /**
     * Set in onCreate, which the framework calls before any intent reaches onStartCommand or
     * onHandleIntent.
     */
    private
    LocalBroadcastManager broadcaster
            = null;

    

    /**
     * Set only by a cancel request and never cleared here, so later load and expand requests
     * handled by the same instance also take their cancelled branches.
     */
    private volatile boolean cancelled = false;

    
    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public Audioplayer_1598101198_83b2f00e6b_PlaylistManager() {
        super("Audioplayer_1598101198_83b2f00e6b_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster
                = LocalBroadcastManager.getInstance(this);
    }

    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    
    /**
     * Puts 0 as the max age, so loadPlaylist accepts the file whatever its timestamp; a load
     * intent without this extra defaults to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load_intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1598101198_83b2f00e6b_PlaylistManager.class);
        load_intent.putExtra(EXTRA_FILENAME, filename);
        load_intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return load_intent;
    }

    
    /**
     * Opens the file to read its timestamp and reads the playlist only if it is fresh enough. It
     * returns null when the loader is cancelled or failed, the file is stale, missing, or an
     * IOException occurs. On success it also passes the playlist to AudioService.playlistLoaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        PlaylistStatus s;
        long now;
        if (loader != null) {
            try {
                now = System.currentTimeMillis();
                loader.open(this, filename);

                
                // After a cancelled or failed open the method returns null without changing
                // status, so status stays LOADING unless onHandleIntent sets it later.
                if (!loader.isCancelled()
                    && !loader.isFailed()) {
                    // Example: maxAgeMillis 86,400,000 and a file saved two hours ago give age
                    // 7,200,000, which is in range, so the playlist is read and marked FRESH. A
                    // timestamp later than now gives a negative age, so the file is STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0
                        || (age >= 0
                            && age <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return playlist;

            } catch (FileNotFoundException e) {
                s = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                s = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(s);
        }
        return playlist;
    }

    /**
     * These checks read the persisted status rather than the field, so any component with a
     * ContextWrapper can call them without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING;
    }

    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus v = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (p != null) {
            if (p.contains(STATUS_MSG)) {
                v
                        = PlaylistStatus.valueOf(
                        p.getString(STATUS_MSG,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return v;
    }

    
    /**
     * Keeps the field and the preferences value in step; broadcastError reads the field, so
     * callers set the status before they broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_MSG, status);
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
                        MSECS_IN_DAY);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                        // Cancellation is checked before the result, so a playlist that was read
                        // but then cancelled is reported as CANCELLED_LOADING and is not made
                        // current.
                        playlist = loadPlaylist(filename, max_age_millis);
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast_intent
                                    = new Intent();
                            broadcast_intent.setAction(
                                    PL_LOADED);
                            broadcast_intent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            broadcast_intent.putExtra(
                                    EXTRAPL_ID, playlist
                                            .id);
                            broadcaster.sendBroadcast(broadcast_intent);
                        }
                    } else {
                        Intent broadcast_intent
                                = new Intent();
                        broadcast_intent.setAction(
                                PL_NOT_LOADED);
                        broadcast_intent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The status here is what loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader reported failure.
                        broadcast_intent.putExtra(EXTRA_STATUS,
                                status.name());
                        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast_intent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                Playlist pl = getCurrentPlaylist();
                Playlist new_pl = null;
                String pl_id = null;
                // Expansion needs a current playlist; without one the error broadcast carries
                // neither a filename nor an id.
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename,pl_id);
                } else {
                    pl_id = pl.id;
                    new_pl = null;
                    // The files array becomes filenames and the titles array becomes langs;
                    // addTracks gets them in that order, followed by descriptions and track types.
                    int langs_array_res = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titles_array_res = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descs_array_res = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracktypes_array_res
                            = intent.getIntExtra(
                            EXTRA_TRACKTYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save_after_expanding = false;
                    // A null filename also passes this check, and savePlaylist then reports
                    // ERROR_SAVING after the expansion.
                    if (!"".equals(filename)) {
                        save_after_expanding
                                = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point skips building the playlist
                    // completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                pl_id);
                    } else if (pl != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander starts from the current playlist's id and name, and
                            // description, author, language and tags are copied onto it before
                            // tracks are added.
                            expander
                                    = new Playlist.PlaylistExpander(pl
                                    .id,
                                    pl.name);
                            if (expander != null) {
                                String[] filenames
                                        = r.getStringArray(
                                        langs_array_res);
                                String[] langs
                                        = r.getStringArray(
                                        titles_array_res);
                                String[] desc
                                        = r.getStringArray(
                                        descs_array_res);
                                String[] tracktypes
                                        = r.getStringArray(
                                        tracktypes_array_res);

                                expander.description = pl
                                        .description;
                                expander.author = pl
                                        .author;
                                expander.language = pl
                                        .language;
                                expander.tags = pl
                                        .tags;

                                new_pl = expander
                                        .addTracks(
                                        filenames,
                                        langs,
                                        desc,
                                        tracktypes)
                                        .build();

                            }
                        }
                    }

                    

                    // A cancel that arrives while addTracks or build runs is detected here, and
                    // the result is dropped even if new_pl was built.
                    if (expander != null
                            && expander
                            .isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                pl_id);

                    } else if (new_pl != null) {
                        // Order: status EXPANDED, then AudioService is notified, then
                        // currentPlaylist is replaced and broadcast, then the optional save, which
                        // moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives new_pl, the expanded playlist.
                        AudioService.playlistExpanded(new_pl);
                        
                        if (new_pl != null) {
                            Intent broadcast_intent
                                    = new Intent();
                            broadcast_intent.setAction(
                                    PL_EXPANDED);
                            broadcast_intent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            currentPlaylist = new_pl;
                            broadcast_intent.putExtra(
                                    EXTRAPL_ID,
                                    new_pl
                                            .id);
                            broadcaster
                                    .sendBroadcast(broadcast_intent);
                        }
                        
                        if (save_after_expanding) {
                            savePlaylist(new_pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pl_id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getCurrentPlaylist returns; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    

    @Override
    public void onDestroy() {

        

        // A loader in use for a save is not cancelled on destroy, so an interrupted service does
        // not abandon a write partway through.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isStarting()
                || loader.isRunning())) {
            loader.state
                    = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander
                .isStarting()
                || expander
                .isRunning())) {
            expander
                    .cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each request arrives, so a cancel takes effect while the worker
     * is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                
                cancelled = true;
                if (loader != null) {
                    loader.state
                            = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super and queued, and onHandleIntent
                // ignores it when it comes up.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }

    
    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING; otherwise it writes
     * through a new loader and broadcasts PL_SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel during the save targets this loader and
            // onDestroy sees status SAVING and leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

        }
    }

    
    /**
     * Filename and playlist id are added only when they are non-null, so receivers must handle
     * either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast_error_intent = new Intent();
        broadcast_error_intent.setAction(ERROR);
        broadcast_error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_error_intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast_error_intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast_error_intent
                    .putExtra(EXTRAPL_ID, playlistId);
        }
        broadcaster
                .sendBroadcast(broadcast_error_intent);
    }

    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PL_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    
    /**
     * commit() writes synchronously, so a readStatus call that follows setStatus sees the new
     * value.
     */
    private void putStatus(String key, PlaylistStatus new_val) {
        SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putString(key, new_val.name());
                
                ed.commit();
            }
        }
    }

    
    /**
     * Exposes the action and broadcast prefix so receivers can match names such as the loaded and
     * error broadcasts.
     */
    public static String getNamePrefix() {
        return NAME_PREFIX;
    }
}
