/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file. Results are kept in the static currentPlaylist, which other classes read and
 * replace through the static accessors. Outcomes are reported as intents carrying filename,
 * playlist id or status extras. Each status change is stored in the instance field and committed
 * to a private SharedPreferences file, so the static is* helpers can query progress from any
 * ContextWrapper. CANCEL is acted on in onStartCommand on the main thread, setting volatile flags
 * that the worker checks after loading or expanding.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zendero.btsnonet.Playlist.PlaylistExpander;
import com.zendero.btsnonet.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598101210_da9353681a_PlaylistManager extends IntentService {

    /**
     * Returns the common start of the action and broadcast strings used in this class.
     */
    public static String getPrefix() {
        return "com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager.";
    }

    /**
     * Static so the loaded or expanded playlist outlives each service instance, since an
     * IntentService stops itself once its queue drains; EXPAND and SAVE both start from this
     * value.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset, so any later LOAD or EXPAND handled by this same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader so CANCEL or onDestroy can mark it cancelled mid-run;
     * savePlaylist also stores its write loader here.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * The max-age extra is 86400000L * 0 = 0, and loadPlaylist treats a max age of zero or less as
     * no limit, so playlists loaded through this intent are never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent("com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager.action.LOAD", null, context, Audioplayer_1598101210_da9353681a_PlaylistManager.class);
        serviceIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME",
                filename);
        serviceIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L * 0);
        return serviceIntent;
    }

    public Audioplayer_1598101210_da9353681a_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1598101210_da9353681a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while a save is under way, so a loader created by savePlaylist
        // keeps its state; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // even while onHandleIntent is busy; the CANCEL intent is still queued and reaches
        // onHandleIntent as a no-op.
        if (intent != null && "com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding reports true while the read
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
                // The 86400000 ms (24 hour) default applies only when the extra is absent;
                // createLoadIntent always sets it to 0.
                final long maxAgeInMillis = intent.getLongExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // Both null and the empty string end here with ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                // Cancellation is checked after the read and wins over whatever loadPlaylist
                // returned, so a playlist read before the cancel is dropped and currentPlaylist
                // stays unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The status extra carries the reason set inside loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell them apart.
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
                    outIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.a(outIntent);
                } else {
                    if (playlist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success and before the intent is
                        // passed on, so a receiver calling getCurrentPlaylist sees the new
                        // playlist; status stays FRESH as set in loadPlaylist.
                        currentPlaylist = playlist;
                        outIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
                        outIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.a(outIntent);
                    }
                }
            } else if ("com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND starts from the static currentPlaylist, so a successful LOAD or a
                // setCurrentPlaylist call must come first, otherwise this ends in ERROR_EXPANDING.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured before expansion so error intents name the base playlist even when
                // expansion fails.
                final String mPlaylistId = basePlaylist.id;
                // The four resource ids default to 0 when absent and are resolved with
                // getStringArray below.
                final int resIdTrackFiles = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID",
                        0);
                final int resIdTrackTitles = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                final int resIdTrackDescs = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                final int resIdTrackTypes = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                final String filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
                // Saving is requested only when the flag is set and the filename is not the empty
                // string; a missing (null) filename passes this test and is then rejected by
                // savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
                // A cancel that arrived before this point skips reading resources entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                } else if (basePlaylist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // A new expander per request, stored in the field so onStartCommand or
                        // onDestroy can cancel it while expand runs.
                        expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            String[] trackFiles = res.getStringArray(resIdTrackFiles);
                            String[] trackTitles = res.getStringArray(resIdTrackTitles);
                            String[] trackDescs = res.getStringArray(resIdTrackDescs);
                            String[] trackTypes = res.getStringArray(resIdTrackTypes);
                            // Carry the base playlist's attributes over to the expanded one
                            expander.author =
                                    basePlaylist.author;
                            expander.artwork =
                                    basePlaylist.artwork;
                            expander.description =
                                    basePlaylist.description;
                            expander.genre =
                                    basePlaylist.genre;
                            playlist = expander.expand(trackFiles,
                                    trackTitles, trackDescs, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before success, so a playlist finished after a cancel is
                // discarded and currentPlaylist keeps the base playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, mPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist. currentPlaylist is replaced by it only
                    // afterwards.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here a later EXPAND starts from the expanded playlist and a SAVE
                        // writes it.
                        currentPlaylist = playlist;
                        outIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.a(outIntent);
                    }

                    // The save runs after the EXPANDED intent; savePlaylist then moves the stored
                    // status to SAVING and SAVED or ERROR_SAVING, so EXPANDED is not the final
                    // stored status.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, mPlaylistId);
                }
            } else if ("com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is committed before the write so onDestroy leaves the write loader alone;
                // with no currentPlaylist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Reads the file with a new PlaylistLoader and accepts it only if not cancelled or failed and
     * not older than maxAgeInMillis; otherwise returns null with the reason in status, except a
     * cancel, which leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist result = null;
        PlaylistLoader loader = this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    result = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAgeInMillis 86400000 and a timestamp 90000000 ms before
                    // now, age 90000000 exceeds the limit and the playlist is STALE; a timestamp
                    // after now gives a negative age and is STALE too.
                    final long age = now - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeInMillis > 0 && (age < 0L || age > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only an accepted playlist is converted and handed to
                        // AudioService.onPlaylistLoaded, which happens before onHandleIntent
                        // stores it in currentPlaylist.
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it and reports PLAYLIST_SAVED; invalid
     * input or an IOException ends in ERROR_SAVING with an error intent carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        PlaylistLoader loader = this.loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below, which is reached only when the
                // write threw.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status committed by setStatus, returning UNKNOWN when none was ever written; the
     * stored string comes from PlaylistStatus.name(), so valueOf maps it back to the same
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper service) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = service.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusStr = preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components set the base playlist that EXPAND and SAVE work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper service) {
        // Uses the persisted status rather than the instance field, so it works from any component
        // even when no service instance is running.
        PlaylistStatus status = getStatus(service);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field that outgoing intents report and persists it; commit() writes
     * synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so setStatus must be called before this for the
     * intent to carry the right reason; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String mPlaylistId) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            outIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        }
        if (mPlaylistId != null) {
            outIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", mPlaylistId);
        }
        broadcaster.a(outIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101210_da9353681a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The saved intent carries only the filename, not the playlist id.
        outIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
        broadcaster.a(outIntent);
    }
}
