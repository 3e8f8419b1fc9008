/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and hands each outcome to the LocalBroadcastManager as a BROADCAST_* intent carrying the
 * file name, playlist id or status. Each step records a PlaylistStatus in the status field and
 * also in private shared preferences under "STATUS", so the static getStatus and isXxx helpers can
 * read progress without a service instance. The static currentPlaylist links the actions: a
 * successful load or expand replaces it, and expand and save read it. ACTION_CANCEL is handled on
 * the main thread in onStartCommand, which cancels the loader and expander while the worker may
 * still be using them.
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

public class Audioplayer_1598101195_90e569525c_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names are built from this prefix, while the extras use a separate,
   * shorter prefix.
   */
  private static final String base = "com.zendero.btsnonet.Audioplayer_1598101195_90e569525c.PlaylistManager";
  public static final String ACTION_LOAD = base + ".action.LOAD";
  public static final String ACTION_SAVE = base + ".action.SAVE";
  public static final String ACTION_EXPAND = base + ".action.EXPAND";
  public static final String ACTION_CANCEL = base + ".action.CANCEL";
  public static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String broadcastBase = base + ".broadcast";
  public static final String BROADCAST_ERROR = broadcastBase + ".ERROR";
  public static final String BROADCAST_PLAYLIST_EXPANDED = broadcastBase + ".PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_LOADED = broadcastBase + ".PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastBase + ".PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = broadcastBase + ".PLAYLIST_SAVED";
  /**
   * These fields are written by onHandleIntent on the worker thread and read or changed by
   * onDestroy and onStartCommand on the main thread, which is why they are volatile.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  /**
   * Static, so it outlives each service instance; LOAD and EXPAND replace it, EXPAND and SAVE read
   * it, and setCurrentPlaylist lets other code supply it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101195_90e569525c_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns the age check off, unlike the 86400000 ms (one day) default that
    // onHandleIntent uses when this extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist or null, and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING; on a
   * cancel it sets no status, and the caller detects the cancel through
   * playlistLoader.isCancelled().
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    PlaylistStatus status;
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) {
      return playlist;
    }
    //
    // Tries loading the playlist from the given file.
    //
    try {
      // The time is taken before the read, so the age is measured from when loading started.
      long now = System.currentTimeMillis();
      playlistLoader.read(this, filename);
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        // Cancelled or error.
        if (!playlistLoader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      long milliseconds = now - playlistLoader.savedTime;
      // Example: with a max age of 86400000 and a file saved 90000000 ms ago, 90000000 > 86400000
      // gives STALE; a saved time in the future gives a negative age, which is STALE as well.
      if (maxAgeMillisecs > 0 && (milliseconds < 0 || milliseconds > maxAgeMillisecs)) {
        setStatus(PlaylistStatus.STALE); // The file is too old.
        return playlist;
      }
      // Current time is not earlier than saved time, and (current time minus saved time) is
      // not more than maxAge, or there is no max age.  Go for the loading.
      //
      playlist = playlistLoader.toPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is handed the playlist before onHandleIntent hands BROADCAST_PLAYLIST_LOADED
      // to the broadcast manager.
      AudioService.onPlaylistLoaded(playlist); // The loaded playlist is passed on to the
                                               // AudioService.
      return playlist;
    } catch (FileNotFoundException x) {
      // This sets only the local status; setStatus below stores it in the field and in
      // preferences.
      status = PlaylistStatus.NOT_FOUND;
    } catch (IOException e) {
      e.printStackTrace();
      status = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(status);
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. The preferences name must match the one in
   * saveStatusToPrefs.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context.getSharedPreferences(
            "com.zendero.btsnonet.Audioplayer_1598101195_90e569525c.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  public static String getActionPrefix() {
    // This equals base followed by a dot, so every ACTION_* and BROADCAST_* name starts with it.
    return "com.zendero.btsnonet.Audioplayer_1598101195_90e569525c.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist (for example, SAVE before any load) or an empty file name fails at once with
    // ERROR_SAVING.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null) {
      return;
    }
    try {
      // Only an IOException from write is caught; on success the status becomes SAVED before the
      // saved intent is handed on.
      playlistLoader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Keeps the field and the stored copy in step, so that error intents and the static getters
   * report the same value.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    saveStatusToPrefs("STATUS", s);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.a(intent);
  }

  private void saveStatusToPrefs(String key, PlaylistStatus value) {
    SharedPreferences prefs =
        getSharedPreferences(
            "com.zendero.btsnonet.Audioplayer_1598101195_90e569525c.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit() writes synchronously, so the status is stored before the intent that follows is
        // handed on.
        editor.commit();
      }
    }
  }

  /**
   * Puts status.name() into the intent, so callers must call setStatus first, as every call site
   * does. The file name and playlist id are added only when they are not null.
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
    broadcastManager.a(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public Audioplayer_1598101195_90e569525c_PlaylistManager() {
    // IntentService uses this name for its worker thread. The status starts as UNKNOWN until the
    // first intent is handled.
    super("Audioplayer_1598101195_90e569525c_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses broadcastManager, so it must be set here, before onHandleIntent
    // runs.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running loader is marked cancelled unless a save is in progress; a starting or running
    // expander is always cancelled.
    if (status != PlaylistStatus.SAVING) { // A save in progress is not cancelled.
      if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isStarting() || playlistExpander.isExpanding())) {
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
    if (ACTION_LOAD.equals(action)) {
      // LOADING is stored first, so isLoadingOrExpanding returns true while the file is read.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // If the max age is zero or less, the age of the file is not checked.  Otherwise, if now
      // minus the saved time is greater than the max age, the file is not loaded.
      //
      final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // The cancel checks come before the null check, so a cancel reports CANCELLED_LOADING
      // through BROADCAST_ERROR rather than BROADCAST_PLAYLIST_NOT_LOADED.
      if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // playlistExpander is set only by EXPAND, so it is non-null here only if an expand ran
      // earlier in this service instance.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist == null) {
        // No playlist could be loaded; the status tells why.
        //
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(i);
        return;
      }
      if (playlist != null) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced only on success, so a failed load keeps the previous
        // playlist for EXPAND and SAVE.
        currentPlaylist = playlist;
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.a(i);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      // EXPAND needs a current playlist from an earlier load or from setCurrentPlaylist.
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // The four resource ids default to 0, and getStringArray throws Resources.NotFoundException
      // for an id that does not exist, so callers must supply all four.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null file name passes the empty check; if the flag is set, savePlaylist then reports
      // ERROR_SAVING.
      boolean saveAfterExpanding =
          !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist expandedPlaylist = null;
      // A cancel that arrived before the expand starts skips the expansion and reports
      // CANCELLED_EXPANDING.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
      } else if (playlist != null) {
        Resources resources = getResources();
        if (resources != null) {
          playlistExpander =
              new Playlist.PlaylistExpander(playlist.id, playlist.title);
          if (playlistExpander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The properties of the source playlist are copied into the expander before
            // calling "expand" below.
            //
            playlistExpander.currentTrack = playlist.currentTrack;
            playlistExpander.repeatMode = playlist.repeatMode;
            playlistExpander.shuffle = playlist.shuffle;
            playlistExpander.position = playlist.position;
            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
          }
        }
      }
      // A cancel during expand() takes priority over a null result.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      // After expanding, the expanded playlist is passed on to the AudioService.
      //
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(expandedPlaylist);
      if (expandedPlaylist != null) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.a(i);
      }
      // The save runs after EXPANDED is stored and the expanded intent is handed on, so the status
      // then moves on to SAVING and SAVED or ERROR_SAVING.
      if (saveAfterExpanding) {
        savePlaylist(expandedPlaylist, filename);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // SAVING is stored even before the arguments are checked; savePlaylist then replaces it with
      // SAVED or ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = getCurrentPlaylist();
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand().
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancelling is handled here right away instead of being queued for onHandleIntent().
      //
      if (ACTION_CANCEL.equals(action)) {
        // These steps run at once on the main thread, while the worker may still be inside read,
        // write or expand. stopSelf leads to onDestroy, which also cancels work.
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed to the superclass, so it is queued and reaches
    // onHandleIntent, which does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
