/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which keeps
 * the status in a field and also commits it to shared preferences, so the static status helpers
 * can read it from any context without an instance. The loaded or expanded playlist is kept in a
 * static field that EXPAND reads as its source and SAVE writes out, so both need an earlier LOAD
 * or EXPAND in the same process. CANCEL is caught in onStartCommand on the main thread, where it
 * flags the running loader or expander while the worker is still busy.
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

public class Audioplayer_1598101200_de5d779090_PlaylistManager extends IntentService {

    /**
     * All action and broadcast names start with this prefix; the extra keys use a different prefix
     * and do not.
     */
    private static final String ACTION_PREFIX = "com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager.";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; here it is set only after a successful LOAD or
     * EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * The loader and expander of the current request, replaced on each request; they are kept in
     * fields so that cancellation from the main thread can reach them.
     */
    private volatile com.zendero.btsnonet.Playlist.PlaylistLoader playlistFile;
    private LocalBroadcastManager broadcastManager;
    private volatile com.zendero.btsnonet.Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1598101200_de5d779090_PlaylistManager() {
        super("Audioplayer_1598101200_de5d779090_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist because that check only applies when the age is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1598101200_de5d779090_PlaylistManager.class);
        loadIntent.putExtra("com.sampledev.btsnonet.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.sampledev.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return loadIntent;
    }

    /**
     * Loads the file and, if the loader was neither cancelled nor failed, checks its age, builds
     * the playlist, marks it FRESH and notifies AudioService. Returns null when the file is stale,
     * cancelled, failed, missing or unreadable; a cancelled or failed load that throws nothing
     * leaves the status as it was, which is LOADING when called from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new com.zendero.btsnonet.Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }

        Playlist playlist = null;
        PlaylistStatus newStatus;
        try {
            // Taken before the load, so time spent reading the file does not count toward the
            // playlist's age.
            long currentMillis = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                long diffMillis = (currentMillis - playlistFile.savedAtMillis);
                // A save time in the future, which gives a negative difference, is also stale.
                // Example with the default of 86400000 ms: saved at 0 and now at 90000000 gives
                // 90000000 > 86400000, so the result is STALE and null.
                if (maxAgeMillis > 0l && (diffMillis < 0l || diffMillis > maxAgeMillis)) {
                    // Playlist is stale, do not use it.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        }
        catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);
        return playlist;
    }

    /**
     * Reads the status that setStatus committed and returns UNKNOWN when nothing has been stored
     * yet; the stored text goes through PlaylistStatus.valueOf, so it must be the name of one of
     * its constants.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader and ends either in SAVED with a PLAYLIST_SAVED
     * broadcast, or in ERROR_SAVING with an error broadcast for a null playlist, a null or empty
     * filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Bail out.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new com.zendero.btsnonet.Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            // Pass through and broadcast error.
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so that the field and the stored copy read by the
     * static helpers stay in step; broadcastError reads the field, so callers set the status
     * before broadcasting.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager.broadcast.PLAYLIST_SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.sampledev.btsnonet.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.a(resultIntent);
    }

    /**
     * commit writes synchronously, so another component that reads the status right after this
     * already sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                "com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString(key, value.name());
            editor.commit();
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; the filename
     * and the source playlist id are added only when not null, so EXPAND errors carry the source
     * id when there is one and LOAD and SAVE errors carry the filename.
     */
    private void broadcastError(String filename, String expandedSource) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.sampledev.btsnonet.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra("com.sampledev.btsnonet.PlaylistManager.extra.FILENAME", filename);
        }
        if (expandedSource != null) {
            resultIntent.putExtra("com.sampledev.btsnonet.PlaylistManager.extra.PLAYLIST_ID", expandedSource);
        }
        broadcastManager.a(resultIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they reflect the last status stored by any instance,
     * not only by a running one.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load or save still in progress unless the status is SAVING, so destroying the
     * service mid-save does not cut off the write; a running or pending expander is always
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading()|| playlistFile.isSaving())) {
            // If the service is destroyed, cancel the operation still in progress.
            playlistFile.state = com.zendero.btsnonet.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.sampledev.btsnonet.PlaylistManager.extra.FILENAME");
            // Without this extra the max age defaults to 86400000 ms, which is 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.sampledev.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked before the result, so a playlist that finished loading just
            // as CANCEL arrived is dropped and never becomes current.
            if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast goes out, so a receiver
                    // that calls getCurrentPlaylist gets it.
                    setCurrentPlaylist(playlist);
                    resultIntent.putExtra("com.sampledev.btsnonet.PlaylistManager.extra.FILENAME", filename);
                    resultIntent.putExtra("com.sampledev.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.a(resultIntent);
                }
            } else {
                Intent resultIntent = new Intent();
                resultIntent.setAction("com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here can be, for example, STALE, NOT_FOUND or ERROR_LOADING, or it
                // can still be LOADING when the loader failed without throwing.
                resultIntent.putExtra("com.sampledev.btsnonet.PlaylistManager.extra.STATUS", status.name());
                resultIntent.putExtra("com.sampledev.btsnonet.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.a(resultIntent);
            }
            return;
        }
        if ("com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // EXPAND builds on the playlist from an earlier LOAD or EXPAND; with none, it fails at
            // once and the error carries no filename or id.
            Playlist source = getCurrentPlaylist();
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String sourceId = source.id;
            // All four extras must name string-array resources; a missing extra defaults to 0,
            // which is never a valid resource id.
            int filePatternResourceId = intent.getIntExtra("com.sampledev.btsnonet.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra("com.sampledev.btsnonet.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResourceId = intent.getIntExtra("com.sampledev.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra("com.sampledev.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.sampledev.btsnonet.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // The save flag is read only when the filename is not empty, but a null filename still
            // passes this test; savePlaylist then ends in ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra("com.sampledev.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else if (source != null) {
                Resources r = getResources();
                if (r != null) {
                    playlistExpander = new com.zendero.btsnonet.Playlist.PlaylistExpander(
                            source.id, source.title);
                    if (playlistExpander != null) {
                        String[] filePatterns = r.getStringArray(filePatternResourceId);
                        String[] titles = r.getStringArray(titlesResourceId);
                        String[] descriptions = r.getStringArray(descriptionsResourceId);
                        String[] trackTypes = r.getStringArray(trackTypesResourceId);
                        // The expander takes the source id and title in its constructor and the
                        // rest of the source's metadata through these fields, all set before
                        // expand runs.
                        com.zendero.btsnonet.Playlist.PlaylistExpander expanderRef =
                                playlistExpander;
                        expanderRef.author = source.author;
                        expanderRef.category = source.category;
                        expanderRef.description = source.description;
                        expanderRef.imageUrl = source.imageUrl;

                        playlist =
                                expanderRef.expand(filePatterns, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }
            // The error uses sourceId, which was saved before expansion, because playlist can be
            // null here.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourceId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the playlist before the broadcast and before any save, so it
                // keeps the playlist even if the save that follows fails.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    resultIntent.putExtra("com.sampledev.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.a(resultIntent);
                }

                // A failed save after a good expansion moves the status from EXPANDED to
                // ERROR_SAVING and sends an error broadcast after the PLAYLIST_EXPANDED one.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourceId);
            }
            return;
        }

        if ("com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever the static current playlist is, no matter which request or caller
            // last set it; savePlaylist then sets SAVING again or goes straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra("com.sampledev.btsnonet.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        }

        // onStartCommand has already flagged the work, and this queued copy only reaches the
        // worker after that.
        if ("com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier request; every intent, CANCEL
        // included, is still passed on to the queue.
        if (intent != null) {
            if ("com.sampledev.btsnonet.Audioplayer_1598101200_de5d779090.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Sets the flag and also marks the loader and expander directly so the running
                // step can notice; stopSelf then asks the service to stop, and onDestroy cancels
                // again if work is still active.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = com.zendero.btsnonet.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
