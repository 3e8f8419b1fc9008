/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * by local broadcast. Every step records a status in memory and in shared preferences, so static
 * helpers can read progress without a service instance. The current playlist sits in a static
 * field: a load or expand stores it there, and expand and save read it back, so expand and save
 * need an earlier successful load. A cancel request bypasses the queue in onStartCommand and sets
 * volatile flags that the worker checks after each long step; onDestroy cancels any active loader
 * or expander too.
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

public class Audioplayer_1598101197_5e2ccb9436_PlaylistManager
        extends IntentService {
    private static final String ACTION_PREFIX = "com.zendero.btsnonet.Audioplayer_1598101197_5e2ccb9436.PlaylistManager.";
    private static final String PREFS_NAME = "com.zendero.btsnonet.Audioplayer_1598101197_5e2ccb9436.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101197_5e2ccb9436.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101197_5e2ccb9436.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101197_5e2ccb9436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101197_5e2ccb9436.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101197_5e2ccb9436.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101197_5e2ccb9436.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101197_5e2ccb9436.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101197_5e2ccb9436.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.zendero.btsnonet.Audioplayer_1598101197_5e2ccb9436.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Used only when a load intent lacks the max-age extra; createLoadIntent always supplies 0,
     * and 0 turns the staleness check in loadPlaylist off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This field mirrors the persisted status, and the broadcasts copy its name, so setStatus must
     * run before broadcastError or broadcastPlaylistNotLoaded.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a stopped service instance for as long as the process runs,
     * and every instance shares it.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1598101197_5e2ccb9436_PlaylistManager() {
        super("Audioplayer_1598101197_5e2ccb9436_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key is absent. Only setStatus writes the key, storing an enum name,
     * so valueOf can map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, 0);
        if (null != prefs) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as busy for isLoading and also for isSaving, because an expand can end with
     * a save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader field holds the writer that savePlaylist created, so it is not
        // marked cancelled here; the write runs on to completion.
        if (status != PlaylistStatus.SAVING &&
                null != loader && ((loader.isActive() || loader.isPending())))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (null != expander && (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status goes to LOADING before validation, so a null or empty filename leaves
                // ERROR_LOADING persisted. The error broadcast then carries no filename when it
                // was null.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked only after the load returns. It overrides whatever
                // status loadPlaylist set, even FRESH, and the playlist is neither stored nor
                // broadcast.
                if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers NOT_FOUND, STALE and ERROR_LOADING, and also a loader that
                // reports cancelled or finished; the not-loaded broadcast carries whichever status
                // is current.
                if (loaded == null)
                    broadcastPlaylistNotLoaded(filename);
                else
                    broadcastPlaylistLoaded(loaded, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getLoadedPlaylist();
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured here so the cancel and error broadcasts below can still name
                // the source playlist.
                final String id = playlist.id;
                // A missing resource-id extra defaults to 0, which is passed straight to
                // getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save happens only when the flag is true and the filename is not the empty
                // string. A null filename passes this test, and savePlaylist then reports
                // ERROR_SAVING after the expanded broadcast has gone out.
                final boolean saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (null != playlist) {
                    final Resources resources = getResources();
                    if (null != resources) {
                        // A new expander for each expand is stored in the field, so onStartCommand
                        // and onDestroy can cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionResId);
                            String[] trackTypes = resources.getStringArray(trackTypeResId);
                            // Metadata is copied from the source playlist so the expanded build
                            // keeps its folder, source, author and version.
                            expander.folder = playlist.folder;
                            expander.source = playlist.source;
                            expander.author = playlist.author;
                            expander.version = playlist.version;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand is detected here, before the result is used, so the
                // stored playlist stays the unexpanded one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before the stored playlist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        // broadcastPlaylistExpanded stores the playlist again before sending, so
                        // receivers that call getLoadedPlaylist see the expanded version.
                        setLoadedPlaylist(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                // The save runs in this same worker call, so its SAVED or ERROR_SAVING status
                // replaces EXPANDED before the next queued intent starts.
                if (saveAfterExpanding)
                    savePlaylist(newPlaylist, filename);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is stored statically; with no earlier load, savePlaylist receives
                // null and reports ERROR_SAVING.
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, not behind queued work, so
            // the running load or expand sees the flags at its next check. cancelled stays true
            // for the rest of this instance's life.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued through super, and onHandleIntent lets it pass without
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101197_5e2ccb9436_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the age check, so any existing file is read, however old.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the status is persisted before any broadcast that
        // follows can make a receiver call getStatus.
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before sending, so a receiver that reacts at once finds it
        // through getLoadedPlaylist; the intent itself carries only the filename and id.
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the in-memory field, so callers set the error or cancel status
        // first; the filename and id extras are added only when not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistID)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before load, so the age is measured from the moment of the
            // request, not from when loading ended.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFinished())
                return null;

            final long modifiedMilliSecs = loader.modifiedMillis;
            // Example: now = 10000 and modified = 4000 give age = 6000; with a max of 5000 that is
            // STALE and null is returned. A modification time later than now gives a negative age,
            // which also counts as stale.
            final long age = now - modifiedMilliSecs;
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is set and AudioService is told only after read succeeds; if read throws, the
            // catches below set the status instead.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist and a null or empty filename all fail alike with ERROR_SAVING; the
        // filename goes into the error broadcast only when not null.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The shared loader field is replaced by a writer that wraps the playlist, which is why
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
