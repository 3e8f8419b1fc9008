/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load intent reads
 * a file through Playlist.PlaylistLoader and publishes the result in the static playlist field. An
 * expand intent builds a larger playlist from that one plus four string-array resources, and can
 * then save it. A save intent writes the static playlist to a file. Every step records a
 * PlaylistStatus in the volatile status field and in private SharedPreferences, so the static
 * query helpers can read progress from any ContextWrapper. Outcomes go out as local broadcasts,
 * and cancel intents are acted on in onStartCommand before they are queued.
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

/**
 * An {@link IntentService} subclass for working with playlists in the background. Loads, expands and saves playlists.
 */
public class Audioplayer_Core_PlaylistManager extends IntentService
    {
    /**
     * Actions accepted by onHandleIntent, which compares them with equals, so an intent with any
     * other action does nothing.
     */
    private static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101196_631ac19ae7.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101196_631ac19ae7.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101196_631ac19ae7.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101196_631ac19ae7.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Actions of the local broadcasts sent back to listeners; ERROR and PLAYLIST_NOT_LOADED
     * broadcasts carry the current status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101196_631ac19ae7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101196_631ac19ae7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101196_631ac19ae7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101196_631ac19ae7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.zendero.btsnonet.Audioplayer_1598101196_631ac19ae7.PlaylistManager.broadcast.ERROR";
    protected static final String KEY_PREFIX = "com.zendero.btsnonet.Audioplayer_1598101196_631ac19ae7.PlaylistManager.";
    /**
     * Private preferences file holding the latest status under KEY_STATUS; it lets static callers
     * read the status without a reference to the running service.
     */
    private static final String PREFS_NAME = "com.zendero.btsnonet.Audioplayer_1598101196_631ac19ae7.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Created in onCreate, which runs before any intent is handled, so every broadcast method can
     * rely on it being set.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, which is why they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; load and expand handling check it after their
     * work has finished.
     */
    private volatile boolean cancelled;
    /**
     * Resource ids of the four string arrays read during expansion; an id left out of the intent
     * defaults to 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by all instances and read through getPlaylist. Successful load and expand handling
     * replace it before broadcasting, and setPlaylist can replace it from outside.
     */
    private static Playlist playlist;

    /**
     * The max age is stored as 0, so loadPlaylist accepts a file of any age. Without this extra,
     * onHandleIntent would fall back to its one-day default.
     */
    static Intent createLoadIntent(final Context context, final String filename)
        {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Core_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
        }

    /**
     * Returns null in every failure case and records the reason through setStatus. If the loader
     * reports cancellation without failure, the status is left at LOADING; onHandleIntent then
     * detects the cancellation and records it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
        {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
            {
            try
                {
                // The current time is taken before the load, so time spent loading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                    {
                    // For example, with maxAgeMillis 86400000 and a timestamp 3600000 ms before
                    // now, age is 3600000 and the playlist is fresh. A timestamp in the future
                    // gives a negative age, which is treated as stale.
                    final long age = now - playlistLoader.timestamp;
                    if ((maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)))
                        {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                        }

                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent stores the playlist in
                    // the static field and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    }
                else if (playlistLoader.hasFailed())
                    {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            catch (FileNotFoundException e)
                {
                setStatus(PlaylistStatus.NOT_FOUND);
                }
            catch (IOException e)
                {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        return playlist;
        }

    /**
     * Returns UNKNOWN when the key has never been written. A stored text that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
        {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS))
            {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        return playlistStatus;
        }

    public static String getKeyPrefix()
        {
        return KEY_PREFIX;
        }

    static void setPlaylist(Playlist play)
        {
        playlist = play;
        }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. A write that throws IOException ends the same way. On
     * success the status moves SAVING, then SAVED, and a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
        {
        boolean saved = true;

        if (playlist == null || filename == null || "".equals(filename))
            {
            saved = false;
            }
        else
            {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                {
                return;
                }
            try
                {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                }
            catch (IOException e)
                {
                saved = false;
                e.printStackTrace();
                }
            }
        if (!saved)
            {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            }
        }

    /**
     * Keeps the in-memory field and the stored copy in step. broadcastError reads the field, so
     * each error path calls this first.
     */
    private void setStatus(PlaylistStatus playlistStatus)
        {
        this.status = playlistStatus;
        putStatus(KEY_STATUS, playlistStatus);
        }

    private void broadcastPlaylistSaved(String filename)
        {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
        }

    private void putStatus(final String key, final PlaylistStatus playlistStatus)
        {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null)
            {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
                {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // this returns already sees the new value.
                editor.commit();
                }
            }
        }

    /**
     * The status name comes from the field, not a parameter. Filename and playlist id are added
     * only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId)
        {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            }
        if (playlistId != null)
            {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
        broadcaster.sendBroadcast(broadcastIntent);
        }

    static Playlist getPlaylist()
        {
        return playlist;
        }

    static boolean isExpanding(ContextWrapper wrapper)
        {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
        }

    /**
     * These helpers read the stored status rather than the service field, so they answer from any
     * component even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
        {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
        {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }

    public Audioplayer_Core_PlaylistManager()
        {
        super("Audioplayer_1598101196_631ac19ae7_PlaylistManager");
        }

    @Override
    public void onCreate()
        {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        }

    @Override
    public void onDestroy()
        {
        // A loader that is pending or running is cancelled by writing its state directly, unless a
        // save is under way. This leaves an in-progress save to finish. The expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            {
            expander.cancel();
            }
        super.onDestroy();
        }

    @Override
    protected void onHandleIntent(Intent intent)
        {
        if (intent != null)
            {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
                {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;

                if (filename == null || "".equals(filename))
                    {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                    }
                else
                    {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    }
                // Cancellation is checked after loading and wins over a result: a playlist built
                // just before a cancel is dropped, and no LOADED broadcast is sent.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                    }
                else if (playlist != null)
                    {
                    if (playlist != null)
                        {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so a receiver that calls
                        // getPlaylist gets this playlist.
                        Audioplayer_Core_PlaylistManager.playlist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                else
                    {
                    // Reached when loadPlaylist returned null without cancellation. The status
                    // sent is then STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            else if (ACTION_EXPAND.equals(action))
                {
                // Expansion works on the playlist held in the static field, so a load must have
                // succeeded first. Without one, the else branch at the end reports ERROR_EXPANDING
                // with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist localPlaylist = Audioplayer_Core_PlaylistManager.playlist;
                if (localPlaylist != null)
                    {
                    final String playlistId = localPlaylist.id;
                    // The caller must supply all four ids. A missing extra yields 0, which no
                    // resource uses, so getStringArray would throw Resources.NotFoundException.
                    final int filesResTypeId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResTypeId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResTypeId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving requires both the flag and a filename that is not empty. A null
                    // filename still passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources resources;
                    if (cancelled)
                        {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                        }
                    else if (localPlaylist == null || (resources = getResources()) == null || (expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name)) == null)
                        {
                        // leave playlist = null
                        }
                    else
                        {
                        final String[] audioItemFilenames = resources.getStringArray(filesResTypeId);
                        final String[] titles = resources.getStringArray(titlesResTypeId);
                        final String[] descriptions = resources.getStringArray(descriptionsResTypeId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResTypeId);

                        // Expand the playlist.
                        expander.description = localPlaylist.description;
                        // Metadata is copied from the loaded playlist, so the expanded playlist
                        // keeps the same description, notes, author and tags.
                        expander.notes = localPlaylist.notes;
                        expander.author = localPlaylist.author;
                        expander.tags = localPlaylist.tags;
                        playlist = expander.addItems(audioItemFilenames, titles, descriptions, trackTypes).build();
                        }

                    // Cancellation by the expander is checked before success, so a playlist that
                    // was built but then cancelled is discarded and the static field is left
                    // unchanged.
                    if (expander != null && expander.isCancelled())
                        {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                        }
                    else if (playlist != null)
                        {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expansion before the static field is replaced
                        // and before the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        }
                    else
                        {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                        }

                    if (playlist != null)
                        {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_Core_PlaylistManager.playlist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        }

                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVED or ERROR_SAVING.
                    if (save)
                        {
                        savePlaylist(playlist, filename);
                        }
                    }
                else
                    {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                    }
                }
            else if (ACTION_SAVE.equals(action))
                {
                // This saves whatever the static field holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_Core_PlaylistManager.playlist, intent.getStringExtra(EXTRA_FILENAME));
                }
            else if (ACTION_CANCEL.equals(action))
                {
                // cancellation is handled in onStartCommand
                }
            }
        }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        // This runs on the main thread while the worker may be busy with an earlier intent.
        // Setting the flag and cancelling the current loader and expander lets that work see the
        // cancel when its checks run. stopSelf then leads to onDestroy, which cancels again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            {
            cancelled = true;
            if (playlistLoader != null)
                {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            if (expander != null)
                {
                expander.cancel();
                }
            stopSelf();
            }
        // super queues the intent, so the cancel intent also reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
        }
    }
