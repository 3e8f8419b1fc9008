/*
 * Loads, expands and saves one shared playlist in response to action intents, and handles each
 * intent on the IntentService worker thread one at a time in onHandleIntent. Each step records a
 * status through setStatus, which writes the volatile field and also stores the enum name in
 * shared preferences, so the static helpers such as readStatus and isLoadingOrExpanding can query
 * progress from any context. Outcomes go out as local broadcasts that carry filename, playlist id
 * and status extras. A loaded or expanded playlist is kept in a static field, which EXPAND and
 * SAVE read, so those actions need a prior load or a call to setLoadedPlaylist. Cancel intents are
 * acted on in onStartCommand on the main thread, so they reach the loader and expander while a job
 * is still running.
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

public class Audioplayer_1598101201_4e91101fe9_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance. Load and expand results are written here,
     * expand and save read it as their input, and outside code can set or read it through
     * setLoadedPlaylist and getLoadedPlaylist.
     */
    private static com.zendero.btsnonet.Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while the worker thread is using it. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset for the life of this instance, so every later load or
     * expand handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written. broadcastError and the not-loaded broadcast read
     * it for their STATUS extra, and onDestroy reads it.
     */
    private volatile com.zendero.btsnonet.PlaylistStatus status;

    public Audioplayer_1598101201_4e91101fe9_PlaylistManager()
    {
        // The string passed to super only names the worker thread. The starting UNKNOWN lives only
        // in memory, and preferences stay untouched until the first setStatus.
        super("Audioplayer_1598101201_4e91101fe9_PlaylistManager");
        status = com.zendero.btsnonet.PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
     * check in loadPlaylist, while an intent that lacks the extra gets the one-day default
     * (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1598101201_4e91101fe9_PlaylistManager.class);
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads file s with a new loader and returns the playlist only when the read finishes without
     * cancel or failure and passes the age check. Otherwise it returns null and leaves status at
     * STALE, NOT_FOUND or ERROR_LOADING, or unchanged when the loader itself reports cancelled or
     * failed. Example: with l = 3600000 and a file timestamp two hours old, l2 = 7200000 > l, so
     * the result is STALE and null.
     */
    private com.zendero.btsnonet.Playlist loadPlaylist(java.lang.String s, long l)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader current = loader;
        com.zendero.btsnonet.Playlist playlist = null;
        if (current != null)
        {
            com.zendero.btsnonet.PlaylistStatus failure;
            try
            {
                // The clock is read before the read call, so age is measured from when loading
                // started rather than from when it ended.
                long l1 = System.currentTimeMillis();
                loader.read(this, s);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long l2 = l1 - loader.timestamp;
                    // with a positive max age, files that are too old or dated in the future are stale
                    if (l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(com.zendero.btsnonet.PlaylistStatus.STALE);
                        return playlist;
                    }
                    // FRESH is stored and AudioService is notified before the caller sends the
                    // loaded broadcast.
                    playlist = loader.getPlaylist(this);
                    setStatus(com.zendero.btsnonet.PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                failure = com.zendero.btsnonet.PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                failure = com.zendero.btsnonet.PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks. The successful and stale paths return
            // earlier.
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the status that putStatus stored in the same preferences file and returns UNKNOWN when
     * no STATUS key exists. Any ContextWrapper works, so callers can poll without binding to the
     * service.
     */
    static com.zendero.btsnonet.PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
    {
        com.zendero.btsnonet.PlaylistStatus playliststatus = com.zendero.btsnonet.PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = paramContextWrapper.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager", 0);
        if ((sharedpreferences != null))
        {
            String c = "STATUS";
            boolean bool = sharedpreferences.contains(c);
            if(bool == true)
            {
                String status = sharedpreferences.getString("STATUS", playliststatus.name());
                playliststatus = com.zendero.btsnonet.PlaylistStatus.valueOf(status);
            }
        }
        return playliststatus;
    }

    /**
     * The LOAD, EXPAND, SAVE and CANCEL action strings and the broadcast actions all begin with
     * this prefix.
     */
    public static java.lang.String getActionPrefix()
    {
        return "com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that later EXPAND or SAVE intents work on, without going
     * through LOAD.
     */
    static void setLoadedPlaylist(com.zendero.btsnonet.Playlist paramPlaylist)
    {
        loadedPlaylist = paramPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise it ends in ERROR_SAVING and an
     * error broadcast that carries only the filename. An IOException from write falls through to
     * that same error path.
     */
    private void savePlaylist(com.zendero.btsnonet.Playlist paramPlaylist, java.lang.String paramString)
    {
        if (((paramPlaylist != null) && (paramString != null)) && (!"".equals(paramString)))
        {
            setStatus(com.zendero.btsnonet.PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy can see it. onDestroy leaves the loader
            // alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(paramPlaylist);
            if (loader == null)
                return;
            try
            {
                loader.write(this, paramString);
                setStatus(com.zendero.btsnonet.PlaylistStatus.SAVED);
                // Sent after SAVED is persisted, so a receiver that calls readStatus sees SAVED.
                broadcastSaved(paramString);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(com.zendero.btsnonet.PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, ((java.lang.String) (null)));
    }

    /**
     * Updates the field first and then persists the status, so in-process readers see the change
     * before preference readers do.
     */
    private void setStatus(com.zendero.btsnonet.PlaylistStatus playliststatus)
    {
        status = playliststatus;
        putStatus("STATUS", playliststatus);
    }

    private void broadcastSaved(String paramString) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", paramString);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same preferences file and key as readStatus. Mode 0 is MODE_PRIVATE, and commit
     * writes synchronously on the calling thread.
     */
    private void putStatus(String s, com.zendero.btsnonet.PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager", 0);
        if ((sharedpreferences != null))
        {
            SharedPreferences.Editor obj = sharedpreferences.edit();
            SharedPreferences.Editor editor = null;
            if (obj != editor)
            {
                String name = playliststatus.name();
                obj.putString(s, name);
                obj.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers must call setStatus first. The
     * filename and playlist id extras are left out when they are null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager.broadcast.ERROR");
        String category = Intent.CATEGORY_DEFAULT;
        intent.addCategory(category);
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcastManager.sendBroadcast(intent);
    }

    static com.zendero.btsnonet.Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Like the two helpers below, this answers from the persisted status, which stays in place
     * after the service stops.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return com.zendero.btsnonet.PlaylistStatus.EXPANDING == readStatus(contextwrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        com.zendero.btsnonet.PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean flag;
        if (com.zendero.btsnonet.PlaylistStatus.LOADING == playliststatus)
            flag = true;
        else if (com.zendero.btsnonet.PlaylistStatus.EXPANDING == playliststatus)
            flag = true;
        else
            flag = false;
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        com.zendero.btsnonet.PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean flag;
        if (com.zendero.btsnonet.PlaylistStatus.SAVING == playliststatus)
            flag = true;
        else if (com.zendero.btsnonet.PlaylistStatus.EXPANDING == playliststatus)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * broadcastManager must be set before any broadcast is sent. IntentService runs onCreate
     * before it delivers intents to onHandleIntent.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending loader is cancelled unless a save is in progress, so a save is allowed
     * to finish writing. The expander is cancelled in any status.
     */
    @Override
    public void onDestroy()
    {
        if((com.zendero.btsnonet.PlaylistStatus.SAVING != status) &&
                (loader != null) && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Dispatches on the action. LOAD, EXPAND and SAVE each set an in-progress status first and
     * finish with a status and a broadcast. CANCEL does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            String dialog_id = "com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager.action.LOAD";
            if(dialog_id.equals(action) == true)
            {
                // LOADING is stored before the filename is checked, so an empty filename goes
                // LOADING and then ERROR_LOADING.
                setStatus(com.zendero.btsnonet.PlaylistStatus.LOADING);
                String s = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
                long l = intent.getLongExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if((s != null) && ("".equals(s) == false))
                {
                    com.zendero.btsnonet.Playlist playlist1 = loadPlaylist(s, l);
                    // A cancel can arrive during the read, so the global flag and both workers'
                    // own cancel states are checked before reporting any result.
                    if(!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist1 != null)
                        {
                            onHandle_loaded_playlist(s, playlist1);
                        }
                        else
                        {
                            // A null result that was not cancelled gets PLAYLIST_NOT_LOADED, whose
                            // STATUS extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                            // when the loader reported failure.
                            Intent i = new Intent();
                            i.setAction("com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            String default_cat = Intent.CATEGORY_DEFAULT;
                            i.addCategory(default_cat);
                            i.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", s);
                            LocalBroadcastManager broad = broadcastManager;
                            broad.sendBroadcast(i);
                        }
                        return;
                    }
                    // Cancelled loads report CANCELLED_LOADING even when a playlist was read, and
                    // that playlist is dropped.
                    setStatus(com.zendero.btsnonet.PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s, null);
                    return;
                }
                setStatus(com.zendero.btsnonet.PlaylistStatus.ERROR_LOADING);
                broadcastError(s, null);
            }
            else
            {
                String dialog_id2 = "com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager.action.EXPAND";
                if(dialog_id2.equals(action))
                {
                    setStatus(com.zendero.btsnonet.PlaylistStatus.EXPANDING);
                    // EXPAND works on the static playlist from an earlier load, expand or
                    // setLoadedPlaylist.
                    Playlist playlist = loadedPlaylist;
                    if(playlist != null)
                    {
                        String s4 = playlist.id;
                        boolean saveAfterExpanding = false;
                        // Resource ids of the string arrays that supply the track data. When an
                        // extra is missing, the id defaults to 0.
                        int i = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID", 0);

                        int j = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID", 0);

                        int k = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                        int l = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                        String s6 = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
                        // A null filename passes this check. savePlaylist then rejects it, so the
                        // expand succeeds and the save ends in ERROR_SAVING.
                        if(!"".equals(s6)
                                && intent.getBooleanExtra("com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        {
                            saveAfterExpanding = true;
                        }

                        Playlist playlist2;
                        if(cancelled)
                        {
                            setStatus(com.zendero.btsnonet.PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            playlist2 = null;
                        }
                        else if(playlist != null)
                        {
                            Resources resources = getResources();
                            if(resources != null)
                            {
                                // The expander keeps the id, name, category, caching, description
                                // and prefix of the current playlist. The four resource arrays are
                                // passed to withTracks before build.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if(expander != null)
                                {
                                    String strings_value[] = resources.getStringArray(i);
                                    String strings_value2[] = resources.getStringArray(j);
                                    String strings_value3[] = resources.getStringArray(k);
                                    String strings_value4[] = resources.getStringArray(l);
                                    Playlist.PlaylistExpander playlistexpander = expander;
                                    playlistexpander.category = playlist.category;
                                    playlistexpander.caching = playlist.caching;
                                    playlistexpander.description = playlist.description;
                                    playlistexpander.prefix = playlist.prefix;
                                    playlist2 = playlistexpander.withTracks(strings_value, strings_value2, strings_value3, strings_value4).build();
                                }
                                else
                                    playlist2 = null;
                            }
                            else
                                playlist2 = null;
                        }
                        else
                            playlist2 = null;

                        // Checked after build, because a cancel can arrive while withTracks runs.
                        // A cancelled expand then discards playlist2 and does not replace the
                        // loaded playlist.
                        if((expander != null) && (expander.isCancelled() == true))
                        {
                            setStatus(com.zendero.btsnonet.PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, s4);
                            return;
                        }
                        if(playlist2 != null)
                        {
                            setStatus(com.zendero.btsnonet.PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist2);
                            Intent i2 = new Intent();
                            i2.setAction("com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // that calls getLoadedPlaylist gets the expanded one.
                            loadedPlaylist = playlist2;
                            i2.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            broadcastManager.sendBroadcast(i2);
                            if(saveAfterExpanding)
                            {
                                // The save runs on the same worker call, after the EXPANDED
                                // broadcast, and moves status on to SAVING and then SAVED or
                                // ERROR_SAVING.
                                savePlaylist(playlist2, s6);
                            }
                        }
                        else
                        {
                            setStatus(com.zendero.btsnonet.PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, s4);
                        }
                    }
                    else
                    {
                        // No playlist is loaded, so the error broadcast carries neither a filename
                        // nor an id.
                        setStatus(com.zendero.btsnonet.PlaylistStatus.ERROR_EXPANDING);
                        String s8 = null;
                        broadcastError(s8, s8);
                    }
                }
                else
                {
                    String dialog_id4 = "com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager.action.SAVE";
                    if(dialog_id4.equals(action))
                    {
                        // savePlaylist sets SAVING again itself. A null loaded playlist makes it
                        // report ERROR_SAVING.
                        setStatus(com.zendero.btsnonet.PlaylistStatus.SAVING);
                        Playlist playlist3 = loadedPlaylist;
                        String s9 = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
                        savePlaylist(playlist3, s9);
                    }
                    else
                    {
                        String dialog_id5 = "com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager.action.CANCEL";
                        // cancelling is handled in onStartCommand
                        dialog_id5.equals(action);
                    }
                }
            }
        }
    }

    /**
     * Stores the playlist in the static field before broadcasting PLAYLIST_LOADED, so receivers
     * can fetch it right away.
     */
    private void onHandle_loaded_playlist(String s, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent loadedIntent = new Intent();
            String action_loaded = "com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager.broadcast.PLAYLIST_LOADED";
            loadedIntent.setAction(action_loaded);
            String default_cat = Intent.CATEGORY_DEFAULT;
            loadedIntent.addCategory(default_cat);
            loadedPlaylist = playlist;
            String file_name = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
            loadedIntent.putExtra(file_name, s);
            String playlist_name = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
            loadedIntent.putExtra(playlist_name, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    /**
     * Runs on the main thread as each intent arrives. That lets a cancel mark the loader and
     * expander while a queued job is still running, instead of waiting its turn. The cancel intent
     * is still passed to super and queued, but onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            String cancel_action = "com.zendero.btsnonet.Audioplayer_1598101201_4e91101fe9.PlaylistManager.action.CANCEL";
            if (cancel_action.equals(action)) {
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

        return super.onStartCommand(intent, flags, startId);
    }
}
