/*
 * Runs playlist load, expand and save jobs for an audio player as a background service, publishing
 * each outcome as a broadcast intent and its progress as a status. The LOAD, EXPAND and SAVE
 * actions arrive in onHandleIntent on the service's worker thread, while CANCEL is caught earlier
 * in onStartCommand on the main thread and reaches a running job through volatile fields. LOAD
 * fills the static currentPlaylist, EXPAND needs that playlist and replaces it with an expanded
 * copy, and SAVE writes whatever it holds, so LOAD (or setCurrentPlaylist) must come first. Every
 * status change is also committed to shared preferences so other components can poll it with
 * readStatus.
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
 * Being an IntentService, it handles queued intents one at a time in onHandleIntent, so a later
 * LOAD or EXPAND waits until the current one returns.
 */
public class Audioplayer_1598101205_408f1512ef_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * the worker thread creates it; savePlaylist also reassigns it to a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The in-memory copy of the last status; broadcasts read its name, while readStatus reads the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; the LOAD and EXPAND paths check it to report a cancellation instead
     * of a result.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist survives between intents and service instances and is shared with
     * callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the common prefix that the action and broadcast strings in this class begin with.
     */
    public static String getKeyPrefix() {
        return "com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an active loader unless a save is under way, so destroying the service does not
        // stop a playlist being written.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        boolean isCancel = false;
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is detected here, before queuing, because onHandleIntent would only see it
            // after the running job had finished.
            if ("com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager.action.CANCEL".equals(action)) {
                isCancel = true;
            }
            if (isCancel) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still passed on and queued even after stopSelf, including CANCEL, which
        // onHandleIntent then ignores.
        return super.onStartCommand(intent, i, i2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager.action.LOAD".equals(action)) {
                String stringExtra;
                Playlist loadedPlaylist;
                setStatus(PlaylistStatus.LOADING);
                stringExtra = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent; createLoadIntent always sets
                // 0, which turns the age check in loadPlaylist off.
                long longExtra = intent.getLongExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(stringExtra, longExtra);
                // Cancellation wins over a result: even a successfully loaded playlist is dropped
                // and reported as CANCELLED_LOADING if any cancel flag was set meanwhile.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                } else if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The loaded playlist becomes the source for later EXPAND and SAVE intents;
                    // status was already set to FRESH inside loadPlaylist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", stringExtra);
                    loadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.a(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status set by loadPlaylist travels with the failure, so receivers can
                    // tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    notLoadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.a(notLoadedIntent);
                }
            } else if ("com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager.action.EXPAND".equals(action)) {
                int intExtra;
                int intExtra2;
                int intExtra3;
                int intExtra4;
                String stringExtra;
                Playlist expandedPlaylist;
                Resources resources;
                String[] stringArray;
                String[] stringArray2;
                String[] stringArray3;
                String[] stringArray4;
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on the playlist kept by a previous LOAD or setCurrentPlaylist;
                // without one it fails at once with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String str = playlist.id;
                // The four ids name string-array resources (files, titles, descriptions, track
                // types) and are passed to getStringArray as given, with 0 when an extra is
                // missing.
                intExtra = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID", 0);
                intExtra2 = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID", 0);
                intExtra3 = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                intExtra4 = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                stringExtra = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
                // Saving after expansion needs the boolean extra set and a filename that is not
                // empty; a missing filename still sets the flag, and savePlaylist then reports
                // ERROR_SAVING.
                if (!("".equals(stringExtra) || !intent.getBooleanExtra("com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                    saveAfterExpanding = true;
                }
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                } else if (playlist == null) {
                    expandedPlaylist = null;
                } else {
                    resources = getResources();
                    if (resources != null) {
                        Playlist builtPlaylist;
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            stringArray = resources.getStringArray(intExtra);
                            stringArray2 = resources.getStringArray(intExtra2);
                            stringArray3 = resources.getStringArray(intExtra3);
                            stringArray4 = resources.getStringArray(intExtra4);
                            // The expander starts from the source playlist's id and name and
                            // copies its title, artwork, description and author, so only the track
                            // list comes from resources.
                            this.expander.title = playlist.title;
                            this.expander.artwork = playlist.artwork;
                            this.expander.description = playlist.description;
                            this.expander.author = playlist.author;
                            builtPlaylist = this.expander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                        } else {
                            builtPlaylist = null;
                        }
                        expandedPlaylist = builtPlaylist;
                    } else {
                        expandedPlaylist = null;
                    }
                }
                // Checked after building so that a cancel arriving mid-expansion discards the
                // result, reported with the source playlist's id.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, str);
                } else if (expandedPlaylist != null) {
                    // On success AudioService is told first, then currentPlaylist is replaced and
                    // the broadcast is passed on; any save comes after, so listeners see EXPANDED
                    // before SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.a(expandedIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, stringExtra);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, str);
                }
            } else if ("com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment, expanded or not;
                // savePlaylist reports ERROR_SAVING if it or the filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME"));
            } else if ("com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    public Audioplayer_1598101205_408f1512ef_PlaylistManager() {
        super("Audioplayer_1598101205_408f1512ef_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for this service with a max age of 0, so playlists loaded through it
     * are never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent("com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager.action.LOAD", null, context, Audioplayer_1598101205_408f1512ef_PlaylistManager.class);
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", str);
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null after setting a status that says why: STALE, NOT_FOUND
     * or ERROR_LOADING, or none when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String str, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, str);
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                return playlist;
            }
            // Example: maxAgeMillis 1000 and a timestamp 5000 ms before now give age 5000, which
            // exceeds the limit, so the result is STALE and null; a timestamp in the future gives
            // a negative age, which is also rejected.
            long age = currentTimeMillis - this.loader.timestamp;
            // A positive max age rejects playlists older than it.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // The playlist is built only after the age check passes, and AudioService hears of it
            // before the caller does.
            playlist = this.loader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status other components see; UNKNOWN when nothing has been stored, and
     * Enum.valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Writes the playlist to the given file through a loader wrapping it, ending in SAVED with a
     * PLAYLIST_SAVED broadcast or in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared loader while status is SAVING is what lets onDestroy skip
        // cancelling it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, str);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(str);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(str, null);
                return;
            }
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // Each change is committed synchronously, so a readStatus call right after sees the new
        // value.
        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String str, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, playlistStatus.name());
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", str);
        this.broadcastManager.a(intent);
    }

    /**
     * The error broadcast always carries the current status name; filename and playlist id are
     * added only when non-null, so EXPAND errors carry just the id and LOAD or SAVE errors just
     * the filename.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.Audioplayer_1598101205_408f1512ef.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", this.status.name());
        if (str != null) {
            intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        this.broadcastManager.a(intent);
    }
}
