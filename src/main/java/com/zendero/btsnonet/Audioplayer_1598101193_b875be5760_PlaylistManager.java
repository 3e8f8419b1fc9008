/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the action of each incoming intent. Every step records its PlaylistStatus
 * both in a field and in SharedPreferences, so other components can poll it through readStatus and
 * the is* helpers. Each outcome goes out as a local broadcast carrying the filename, the playlist
 * id or the status. The static currentPlaylist is shared state: successful loads and expansions
 * replace it, expansion builds from it, and SAVE writes it. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which sets flags on the loader and expander that the worker
 * checks.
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

public class Audioplayer_1598101193_b875be5760_PlaylistManager
  extends IntentService
{
  /**
   * Last status passed to setStatus; volatile because onDestroy on the main thread reads it while
   * the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent in onStartCommand and cleared nowhere in this class, so once true
   * every later LOAD in this instance is reported as cancelled, and expansion stops before
   * building.
   */
  private volatile boolean cancelled;
  /**
   * Loader of the load or save in progress, kept in a field so onStartCommand and onDestroy can
   * mark it CANCELLED from another thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so it outlives a single service instance: loads and expansions set it, expansion
   * copies its metadata and SAVE writes it out.
   */
  private static Playlist currentPlaylist;

  /**
   * Builds a LOAD intent for this service. A max age of 0 turns off the staleness check in
   * loadPlaylist, so the file is read whatever its timestamp; an intent without that extra gets
   * 86400000 ms instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent ret = new Intent("com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager.action.LOAD", null, context, Audioplayer_1598101193_b875be5760_PlaylistManager.class);
    ret.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
    ret.putExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return ret;
  }

  /**
   * Opens the file, compares its age with maxAge and reads it only when it is new enough, then
   * passes the result to AudioService. Stale, missing, failed and cancelled loads return null, and
   * status holds the reason.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist ret = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) try {
        long now = System.currentTimeMillis();

        this.loader.open(this, filename);

        // A cancelled or failed open returns null. A failed open sets ERROR_LOADING, and a
        // cancelled one is reported by onHandleIntent.
        if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
          if (this.loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        // Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge, so
        // the status becomes STALE and nothing is read. A negative age, from a timestamp in the
        // future, also counts as stale.
        long age = now - this.loader.timestamp;
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
          setStatus(PlaylistStatus.STALE);
        } else {
          ret = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(ret);
        }
      }
      catch (FileNotFoundException fnf)
      {
        // A missing file becomes NOT_FOUND rather than an error, and onHandleIntent then sends
        // PLAYLIST_NOT_LOADED with that status.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return ret;
  }

  /**
   * Builds a new playlist from four resource string arrays, keeping the id, name and metadata of
   * currentPlaylist. There must be a current playlist, or the result is ERROR_EXPANDING with no
   * id. On success it notifies AudioService, broadcasts PLAYLIST_EXPANDED and, if asked, saves to
   * filename.
   */
  private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filename, boolean saveAfterExpanding)
  {
    Playlist ret = null;
    setStatus(PlaylistStatus.EXPANDING);
    Playlist current = currentPlaylist;
    if (current != null) {
      String playlistId = current.id;
      // A cancel that arrived before expansion started stops it here, before any resources are
      // read.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, current.id);
        return ret;
      }
      else if (current != null) {
        Resources resources = getResources();
        if (resources != null) {
          this.expander = new Playlist.PlaylistExpander(current.id, current.name);

          if (this.expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);

            String[] trackTypesStrings = resources.getStringArray(trackTypesResId);

            this.expander.description = current.description;
            this.expander.artwork = current.artwork;
            this.expander.author = current.author;
            this.expander.category = current.category;

            // build() returning null falls through to ERROR_EXPANDING below.
            ret = this.expander.addTracks(files, titles, descriptions, trackTypesStrings).build();
          }
        }
      }
      // onStartCommand or onDestroy can cancel the expander while addTracks runs, so its flag is
      // checked after building and wins over a non-null result.
      boolean cancelledMidway = (this.expander != null) && (this.expander.isCancelled());
      if (cancelledMidway) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if (ret != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(ret);
        broadcastExpanded(ret);
        // Saving comes after EXPANDED is broadcast, so the stored status then moves on to SAVING
        // and then SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(ret, filename); 
      } else { setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId); }

    }
    else
    {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
    }
    return ret;
  }

  /**
   * Writes the playlist through a PlaylistLoader built from it, stored in the field so a cancel
   * can reach it. A null playlist or a null or empty filename fails at once with ERROR_SAVING; for
   * example, a SAVE with no current playlist yields an error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader != null)
      try {
        this.loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
  }

  /**
   * Common prefix of this service's action and broadcast names; the extras use a different,
   * shorter prefix.
   */
  public static String getPrefix() {
    return "com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager.";
  }

  /**
   * commit writes synchronously, so the stored status is visible to readers as soon as setStatus
   * returns.
   */
  private void storeStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager", 
      0);

    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(key, value.name());
        ed.commit();
      }
    }
  }

  /**
   * Reads the status stored by setStatus and returns UNKNOWN when none has been stored yet. The
   * name is mapped back with valueOf, so it must match a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager", 
      0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      String aName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

      ret = PlaylistStatus.valueOf(aName);
    }
    return ret;
  }

  /**
   * Counts EXPANDING as loading as well.
   */
  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Also true while EXPANDING, so a caller sees an expansion as both loading and saving.
   */
  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist aPlaylist) {
    currentPlaylist = aPlaylist;
  }

  public Audioplayer_1598101193_b875be5760_PlaylistManager()
  {
    super("Audioplayer_1598101193_b875be5760_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every result is sent through this broadcaster, so it must exist before any intent is
    // handled.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * On shutdown a running load or save is marked CANCELLED unless status is SAVING, which leaves a
   * save in progress running; a starting or running expansion is cancelled.
   */
  @Override
  public void onDestroy() {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isStarting()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time in arrival order. LOAD and SAVE set their
   * in-progress status here, while EXPAND sets EXPANDING inside expandPlaylist.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      String filename;
      Playlist ret;
      if ("com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");

        long aMaxAge = intent.getLongExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((filename != null) && (!"".equals(filename))) {
          ret = loadPlaylist(filename, aMaxAge);
          // A cancel can arrive on the main thread while loadPlaylist runs, so all three cancel
          // signals are checked after it returns and override any playlist that was read.
          boolean interrupted = (this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()));

          if (interrupted) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (ret != null) {
            broadcastLoaded(filename, ret);
          } else
            broadcastNotLoaded(filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager.action.EXPAND".equals(action)) {
        int filesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
        // A null filename still passes this check; with SAVE_AFTER_EXPANDING true, savePlaylist
        // then reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding);
      }
      else if ("com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // cancelling is handled in onStartCommand
        "com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  /**
   * Runs on the main thread, so a CANCEL reaches the work in progress at once instead of waiting
   * in the queue. The intent is still passed to super, which queues it for onHandleIntent, where
   * it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager.action.CANCEL".equals(action)) {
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

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Every status change goes through here, so the field and the stored copy stay in step.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    storeStatus("STATUS", status);
  }

  /**
   * Also makes the loaded playlist the current one, so a later SAVE or EXPAND works on it.
   */
  private void broadcastLoaded(String filename, Playlist playlist)
  {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction("com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager.broadcast.PLAYLIST_LOADED");

      intent.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = playlist;
      intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);

      intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

      this.broadcaster.sendBroadcast(intent);
    }
  }

  /**
   * Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
   */
  private void broadcastNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

    intent.addCategory("android.intent.category.DEFAULT");

    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", this.status.name());

    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);

    this.broadcaster.sendBroadcast(intent);
  }

  private void broadcastExpanded(Playlist playlist)
  {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction("com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      intent.addCategory("android.intent.category.DEFAULT");

      // The expanded playlist replaces the current one only after AudioService.onPlaylistExpanded
      // has been given it.
      currentPlaylist = playlist;

      intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

      this.broadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager.broadcast.PLAYLIST_SAVED");

    intent.addCategory("android.intent.category.DEFAULT");

    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);

    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * Filename and playlist id are optional and each is added only when non-null; the current status
   * tells the receiver which step failed.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.zendero.btsnonet.Audioplayer_1598101193_b875be5760.PlaylistManager.broadcast.ERROR");

    intent.addCategory("android.intent.category.DEFAULT");

    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", this.status.name());

    if (filename != null)
      intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);

    if (playlistId != null) {
      intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcaster.sendBroadcast(intent);
  }
}
