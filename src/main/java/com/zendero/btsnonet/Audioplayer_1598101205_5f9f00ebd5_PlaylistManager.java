/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to local-broadcast receivers. Cancel requests are handled at once in
 * onStartCommand on the main thread, which is why the loader, expander and cancelled flag are
 * volatile. Every status change goes through setStatus, which writes it to SharedPreferences so
 * the static isLoading, isSaving, isExpanding and getStatus helpers can read it from any context.
 * The loaded or expanded playlist is kept in a static field, so a later expand or save intent
 * works on whatever the last successful load or expand left there.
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
 * Service that loads, saves and expands playlists.
 * 
 * @see Playlist
 */
public class Audioplayer_1598101205_5f9f00ebd5_PlaylistManager extends IntentService
{
    // Action Prefix
    private static final String keyPrefix = "com.zendero.btsnonet.Audioplayer_1598101205_5f9f00ebd5" + ".PlaylistManager.";
    /**
     * Lets callers build or match the same action and broadcast strings as this service.
     */
    public static String getKeyPrefix() { return keyPrefix; }

    // Prefix of the intent extras
    private static final String extraPrefix = "com.zendero.btsnonet.PlaylistManager.";

    // Name of the SharedPreferences file
    private static final String PREFS_NAME = "com.zendero.btsnonet.Audioplayer_1598101205_5f9f00ebd5.PlaylistManager";
    
    // Intent Actions
    private static final String ACTION_LOAD = keyPrefix + "action.LOAD";
    private static final String ACTION_SAVE = keyPrefix + "action.SAVE";
    private static final String ACTION_EXPAND = keyPrefix + "action.EXPAND";
    /**
     * Intercepted by onStartCommand; when the queued intent later reaches onHandleIntent it does
     * nothing.
     */
    private static final String ACTION_CANCEL = keyPrefix + "action.CANCEL";

    // Intent Action Extras
    private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist. When the extra is
     * absent, onHandleIntent uses one day (1000 * 60 * 60 * 24 = 86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    /**
     * This id and the next three are string-array resource ids read with a default of 0, so an
     * expand intent must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds the name of the status at the time of the error or failed load.
     */
    private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
    
    // Broadcasts when playlist is loaded.
    public static final String BROADCAST_PLAYLIST_LOADED = keyPrefix + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent with the status name and the filename when no playlist came back and the load was not
     * cancelled.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = keyPrefix + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcasts when playlist is expanded.
    public static final String BROADCAST_PLAYLIST_EXPANDED = keyPrefix + "broadcast.PLAYLIST_EXPANDED";
    
	// Broadcasts when playlist is saved.
    public static final String BROADCAST_PLAYLIST_SAVED = keyPrefix + "broadcast.PLAYLIST_SAVED";

    // Broadcasts on error.
    public final static String BROADCAST_ERROR = keyPrefix + "broadcast.ERROR";

    // The LocalBroadcast Manager.
    private LocalBroadcastManager broadcastManager;
    
    // The playlist store object to read from/write to storage.
    private volatile Playlist.PlaylistLoader store;

    // The playlist expander object.
    private volatile Playlist.PlaylistExpander expander;
    
    // The currently loaded playlist.
    private static Playlist currentPlaylist;

    // Whether the playlist loading is cancelled.
    private volatile boolean cancelled;

    // Preference key for saving the manager's status
    private static final String PREF_STATUS = "STATUS";

    // The current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an PlaylistManager
     */
    public Audioplayer_1598101205_5f9f00ebd5_PlaylistManager()
    {
        // The name is used for the IntentService worker thread.
        super("Audioplayer_1598101205_5f9f00ebd5_PlaylistManager");
    }

	/**
	 * Creates an intent for this service to load the playlist from a file.
	 * If no playlist could be loaded, <b>BROADCAST_PLAYLIST_NOT_LOADED</b> is
	 * broadcast. Otherwise <b>BROADCAST_PLAYLIST_LOADED</b> is broadcast with an extra
	 * <b>EXTRA_PLAYLIST_ID</b> containing the id of the loaded playlist.
	 * 
	 * @param context Activity context.
	 * @param filename Filename to be loaded.
	 */
	static Intent createLoadIntent(Context context, String filename)
    {
        
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101205_5f9f00ebd5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The long literal matters: an int extra would not be returned by getLongExtra, which
        // would then fall back to the one-day default. A zero value accepts a file whatever its
        // timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }
	
    /**
     * Saves status to SharedPreferences
     * @param key
     * @param status The key's value
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        // Uses the same file and key that getStatus reads, so the static helpers see what the
        // service writes.
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so another component calling getStatus right after
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns true if the manager is expanding
     * @param context Activity context.
     * @return true if expanding.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the manager is loading
     * @param context Activity context.
     * @return true if loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand can
        // end in a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the manager is saving
     * @param context Activity context.
     * @return true if saving.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status ==  PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the manager's saved status, UNKNOWN if none is saved.
     * @param context Activity context.
     * @return The status
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS))
        {
            String key = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws for a name that matches no PlaylistStatus constant; saveStatus only
            // stores enum names.
            status = PlaylistStatus.valueOf(key);
        }
        return status;
    }
    /**
     * Gets the playlist currently loaded into the service.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Sets playlist.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
	 * Saves an existing playlist to a file.
	 * 
	 * @param playlist Playlist to be saved.
	 * @param filename Filename to be saved as.
	 */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist (for example a save before any load) or a null or empty filename fails
        // without touching the store.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        }
        else
        {
            // While the status is SAVING, onDestroy leaves the store running.
            setStatus(PlaylistStatus.SAVING);

            this.store = new Playlist.PlaylistLoader(playlist);

            if (store == null) return;
            try
            {
                // On success the status becomes SAVED before the broadcast; if save throws
                // IOException it becomes ERROR_SAVING and an error is broadcast instead.
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, (String) null);
            }
        }
    }

    /**
     * Sets the manager's status and saves it.
     * @param status
     */
    private void setStatus(PlaylistStatus status)
    {
        // Updates the field before broadcastError reads it, so callers set the status first and
        // broadcast second.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Broadcasts that the playlist was saved.
     */
    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // The filename is taken from the EXTRA_FILENAME key, so receivers can tell which save
        // finished.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts an error together with the current status.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set just before, such as ERROR_SAVING or CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Loads the playlist from a file. This method should be called on a background thread.
     * @param filename
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        this.store = new Playlist.PlaylistLoader();
        if(store == null) return playlist;

        try
        {
            // The clock is read before loading, and the age is this time minus the timestamp
            // stored in the file.
            long saveAsAge = System.currentTimeMillis();
            store.load(this, filename);

            // If the loader was cancelled or reports an error without throwing, no status is set
            // and null is returned, so the status stays LOADING.
            if(!store.isCancelled() && !store.hasError())
            {
                long playlistAge = saveAsAge - store.timestamp;
                // Example: with a max age of 86,400,000 and a file saved 90,000,000 ms before the
                // read, the age exceeds the limit and the result is STALE with no playlist. A
                // negative age, meaning a timestamp after the read time, is also treated as stale.
                if(maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before this method returns and
                    // before the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                }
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
        return playlist;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper depends on this; IntentService calls onCreate before any
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel processing if we're destroyed, unless saving.
     */
    @Override
    public void onDestroy()
    {
        // Only a pending or running loader is cancelled, and never while saving.
        if(status != PlaylistStatus.SAVING && this.store != null &&
                (this.store.isPending() || this.store.isRunning()))
        {
            this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
	/**
	 * Handles intent. May be called many times if intent keeps queueing.
	 */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so observers see activity
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only to intents that lack the extra;
                // createLoadIntent always sets it to 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                
                if(filename == null || "".equals(filename)) 
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                }
                else
                {
                    final Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // The cancellation check comes before the result check, so a load cancelled
                    // during the run reports CANCELLED_LOADING even if a playlist was read.
                    if(cancelled || (store != null && store.isCancelled()) ||
                       (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    }
                    else if(pl != null)
                    {
                        if(pl != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new one.
                            setCurrentPlaylist(pl);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else // pl == null
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING. It is LOADING when
                        // the loader reported an error without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist current = getCurrentPlaylist();
                // Expanding works on the current playlist, so a load or an earlier expand must
                // have succeeded first.
                if(current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
                else
                {
                    final String currentId = current.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false. With the
                    // flag set, savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist pl = null;
                    // A cancel received earlier skips resource reading and expansion altogether.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, currentId);
                    }
                    else
                    {
                        Resources r = this.getResources();
                        if(r != null)
                        {
                            // The new expander takes the id and name of the current playlist, and
                            // the assignments below copy its description, genre, date and image
                            // URL.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if(expander != null)
                            {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);

                                expander.description = current.description;
                                expander.genre = current.genre;
                                expander.date = current.date;
                                expander.imageUrl = current.imageUrl;
                                pl = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // This runs after expand, so a cancel that arrives mid-expansion wins over any
                    // playlist returned.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, currentId);
                    }
                    else if(pl != null) // send back playlist
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(pl);

                        if(pl != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(pl);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // savePlaylist moves the status through SAVING to SAVED or ERROR_SAVING,
                        // replacing EXPANDED as the last stored status.
                        if(saveAfterExpanding) savePlaylist(pl, filename);
                    }
                    else
                    {
                        // Reached when no playlist came back, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, currentId);
                    }
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again on success, or ERROR_SAVING when there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

	/**
	 * Handles cancellation requests immediately instead of queueing them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as the intent arrives, so the cancel
        // reaches a loader or expander that the worker thread is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(this.store != null) this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null) expander.cancel();
            stopSelf();
        }
        
        // super still queues the cancel intent; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
