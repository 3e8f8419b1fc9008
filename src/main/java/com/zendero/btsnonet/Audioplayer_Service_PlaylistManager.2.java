/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each with a local broadcast carrying a filename, a playlist id or a status. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so the static is*
 * helpers can report progress from outside the service. The static loadedPlaylist links the
 * actions: LOAD and EXPAND store into it, and EXPAND and SAVE read from it. CANCEL is handled on
 * the main thread in onStartCommand by flagging the loader and expander, which onHandleIntent
 * checks once a load or an expansion returns.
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

public class Audioplayer_Service_PlaylistManager extends IntentService {
  public static final String BCAST_ERROR = "com.examplevendor.btsnonet.Audioplayer_1598101202_a7e3089969" +
    ".PlaylistManager.broadcast.ERROR";

  public static final String BCAST_PLAYLIST_SAVED = "com.examplevendor.btsnonet.Audioplayer_1598101202_a7e3089969" +
    ".PlaylistManager.broadcast.PLAYLIST_SAVED";

  public static final String BCAST_PLAYLIST_LOADED = "com.examplevendor.btsnonet.Audioplayer_1598101202_a7e3089969" + 
    ".PlaylistManager.broadcast.PLAYLIST_LOADED";

  public static final String BCAST_PLAYLIST_NOT_LOADED = "com.examplevendor.btsnonet.Audioplayer_1598101202_a7e3089969"
    + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  public static final String BCAST_PLAYLIST_EXPANDED = "com.examplevendor.btsnonet.Audioplayer_1598101202_a7e3089969"
    + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  public static final String EXTRA_FILENAME = "com.examplevendor.btsnonet.PlaylistManager.extra.FILENAME";

  public static final String EXTRA_FILES_RES_ID = "com.examplevendor.btsnonet.PlaylistManager.extra.FILES_RES_ID";

  public static final String EXTRA_TITLES_RES_ID = "com.examplevendor.btsnonet.PlaylistManager.extra.TITLES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.examplevendor.btsnonet.PlaylistManager.extra." +
    "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.examplevendor.btsnonet.PlaylistManager.extra." +
    "TRACK_TYPES_RES_ID";

  public static final String EXTRA_PLAYLIST_ID = "com.examplevendor.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.examplevendor.btsnonet.PlaylistManager.extra." +
    "SAVE_AFTER_EXPANDING";

  public static final String EXTRA_STATUS = "com.examplevendor.btsnonet.PlaylistManager.extra.STATUS";

  public static final String EXTRA_MAX_AGE_MILLISECS = "com.examplevendor.btsnonet.PlaylistManager.extra.MAX_AGE_" +
    "MILLISECS";

  public static final String ACTION_LOAD = "com.examplevendor.btsnonet.Audioplayer_1598101202_a7e3089969.PlaylistManager." +
    "action.LOAD";

  public static final String ACTION_SAVE = "com.examplevendor.btsnonet.Audioplayer_1598101202_a7e3089969.PlaylistManager." +
    "action.SAVE";

  public static final String ACTION_EXPAND = "com.examplevendor.btsnonet.Audioplayer_1598101202_a7e3089969.PlaylistManager." +
      "action.EXPAND";

  static final String ACTION_CANCEL = "com.examplevendor.btsnonet.Audioplayer_1598101202_a7e3089969.PlaylistManager." +
    "action.CANCEL";

  private static final String PREFS_NAME = "com.examplevendor.btsnonet.Audioplayer_1598101202_a7e3089969.PlaylistManager";

  /**
   * Volatile because the worker thread writes it, while onDestroy and broadcastError read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Written on the worker thread and cancelled from the main thread in onStartCommand and
   * onDestroy, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Once set by a CANCEL intent, this stays true for the rest of this service instance, and every
   * later LOAD or EXPAND it handles takes the cancelled path.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives each service instance: LOAD and EXPAND overwrite it, and EXPAND and
   * SAVE use it as their input.
   */
  private static Playlist loadedPlaylist;

  public Audioplayer_Service_PlaylistManager() {
    super("Audioplayer_1598101202_a7e3089969_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
   * onHandleIntent falls back to 86400000 ms, which is one day.
   */
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_Service_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  /**
   * Loads a saved playlist from local storage
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist ret = null;
    this.loader = new Playlist.PlaylistLoader();
    if(this.loader == null) {
      return null;
    }

    try {
      // The time is taken before open, so a slow open does not add to the measured age.
      long now = System.currentTimeMillis();
      this.loader.open(this, filename);
      // Returns null and sets ERROR_LOADING, so the NOT_LOADED broadcast that follows carries
      // ERROR_LOADING.
      if(this.loader.isCancelled() || this.loader.isFailed()) {
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      // A negative age means the saved timestamp lies in the future, and that is treated as stale
      // too. Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms in the past, the age
      // is 90000000, so the status becomes STALE and null is returned.
      long age = now - this.loader.timestamp;
      if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
        this.setStatus(PlaylistStatus.STALE);
        return null;
      }
      ret = this.loader.read(this);
      this.setStatus(PlaylistStatus.FRESH);

      // Status is set to FRESH before this call, so code reached from it already sees FRESH.
      AudioService.onPlaylistLoaded(ret);

    } catch (FileNotFoundException fnfex) {
      // A missing file gets its own NOT_FOUND status, which the NOT_LOADED broadcast passes on in
      // EXTRA_STATUS.
      this.setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      this.setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return ret;
  }

  /**
   * Reads the status saved in preferences, not the in-memory field, so callers outside a live
   * service instance can still query it. It returns UNKNOWN when no key is stored, and valueOf
   * throws IllegalArgumentException if the stored text matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(prefs != null && prefs.contains("STATUS")) {
      ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return ret;
  }

  public static String getPrefsName() {
    return PREFS_NAME;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }


  private void savePlaylist(Playlist playlist, String filename) {

    // A null playlist, or a null or empty filename, skips the save and falls through to
    // ERROR_SAVING.
    if(playlist != null && filename != null && !"".equals(filename)) {
      this.setStatus(PlaylistStatus.SAVING);

      // The field is replaced with a loader that wraps this playlist. onDestroy leaves it alone
      // while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if(this.loader == null)
        return;

      try {
        this.loader.save(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        this.broadcastSaved(filename);
        // This return keeps a successful save from reaching the error status below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached on invalid input or an IOException. The error broadcast carries ERROR_SAVING and the
    // filename, which may be null.
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus st) {
    this.status = st;
    // The persisted copy feeds getStatus and the is* helpers, and the field feeds EXTRA_STATUS in
    // the broadcasts.
    this.storeStatus("STATUS", st);
  }

  /**
   * Broadcasts BCAST_PLAYLIST_SAVED
   */
  private void broadcastSaved(String filename) {
    Intent bcast = new Intent();
    bcast.setAction(BCAST_PLAYLIST_SAVED);
    bcast.addCategory(Intent.CATEGORY_DEFAULT);
    bcast.putExtra(EXTRA_FILENAME, filename);
    this.localBroadcastManager.a(bcast);
  }

  /**
   * Stores the status under the given preference key.
   */
  private void storeStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is on disk before the caller goes on to
        // broadcast.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts BCAST_ERROR
   */
  private void broadcastError(String filename, String playlistId) {
    Intent bcast = new Intent();
    bcast.setAction(BCAST_ERROR);
    bcast.addCategory(Intent.CATEGORY_DEFAULT);

    // The status is read from the field, so callers must call setStatus before calling this
    // method.
    bcast.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      bcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) {
      bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.localBroadcastManager.a(bcast);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus st = getStatus(ctx);
    return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus st = getStatus(ctx);
    return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
  }

  public void onCreate() {
    super.onCreate();
    // Every broadcast method uses this manager, so none of them may run before onCreate.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy() {
    // A running or pending loader is marked cancelled, but not during a save, so that a write in
    // progress is not flagged.
    if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    Playlist playlist = null;

    if(intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
        this.setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, the default age limit is one day (86400000 ms).
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if(filename != null && !"".equals(filename)) {
          playlist = this.loadPlaylist(filename, maxAgeMillis);
        } else {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
          return;
        }

        // Cancellation takes priority over the result: even a playlist that was read successfully
        // is dropped, and CANCELLED_LOADING is reported.
        if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(filename, null);
          return;
        }

        if(playlist != null) {
          if(playlist != null) {
            Intent bcast = new Intent();
            bcast.setAction(BCAST_PLAYLIST_LOADED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast, so receivers that call
            // getLoadedPlaylist get this playlist.
            loadedPlaylist = playlist;
            bcast.putExtra(EXTRA_FILENAME, filename);
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.localBroadcastManager.a(bcast);
          }
        } else {
          Intent bcast = new Intent();
          bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
          bcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Here the status is STALE, NOT_FOUND or ERROR_LOADING, depending on how loadPlaylist
          // returned null.
          bcast.putExtra(EXTRA_STATUS, this.status.name());
          bcast.putExtra(EXTRA_FILENAME, filename);
          this.localBroadcastManager.a(bcast);
        }

        return;
      } else if (ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist the last LOAD or EXPAND left in the static field.
        final Playlist source = Audioplayer_Service_PlaylistManager.loadedPlaylist;
        if (source == null) {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
          return;
        }
        String[] files = null;
        String[] titles = null;
        String[] descriptions = null;
        String[] trackTypes = null;
        String playlistId = source.id;
        // Each resource id defaults to 0 when its extra is absent and is then passed straight to
        // getStringArray.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this check, so with the flag set, savePlaylist later rejects it
        // and reports ERROR_SAVING.
        final boolean needSave = !"".equals(saveToFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (this.cancelled) {
          // Expansion cancelled
          playlist = null;
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, source.id);
        } else if (source != null) {
          Resources res = this.getResources();
          if (res != null) {
            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
            if (this.expander != null) {
              files = res.getStringArray(filesResId);
              titles = res.getStringArray(titlesResId);
              descriptions = res.getStringArray(descrsResId);
              trackTypes = res.getStringArray(trackTypesResId);
              
              Playlist.PlaylistExpander exp = this.expander;
              // Description, category, author and artwork are copied from the source playlist. Id
              // and name were already passed to the constructor.
              exp.description = source.description;
              exp.category = source.category;
              exp.author = source.author;
              exp.artwork = source.artwork;
              playlist = exp.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // An expander cancelled during expand discards its result, even when build returned a
        // playlist.
        if(this.expander != null && this.expander.isCancelled()) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, playlistId);
          return;
        }

        if (playlist != null) {
          // EXPANDED is set before AudioService and the receivers are told. A following save then
          // replaces it with SAVING and SAVED or ERROR_SAVING.
          this.setStatus(PlaylistStatus.EXPANDED);
          // Receives the expanded playlist.
          AudioService.onPlaylistExpanded(playlist);

          // Broadcasting expansion complete
          if(playlist != null) {
            Intent bcast = new Intent();
            bcast.setAction(BCAST_PLAYLIST_EXPANDED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one, so a later EXPAND or SAVE works on
            // the expanded version.
            loadedPlaylist = playlist;
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.localBroadcastManager.a(bcast);
          }

          if(needSave) {
            this.savePlaylist(playlist, saveToFile);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, playlistId);
        }
        
        return;
      } else if (ACTION_SAVE.equals(action)) {
        this.setStatus(PlaylistStatus.SAVING);

        // SAVE writes whatever playlist the last LOAD or EXPAND stored. If none is stored, it
        // fails with ERROR_SAVING.
        playlist = Audioplayer_Service_PlaylistManager.loadedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        this.savePlaylist(playlist, filename);

        return;
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
        ;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
    // only gets to it after the queued work, so cancellation reaches a loader or expander that is
    // still running.
    if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;
      if(this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if(this.expander != null) {
        this.expander.cancel();
      }
      this.stopSelf();
    }

    // The CANCEL intent is still passed to super, which queues it for onHandleIntent, where it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
