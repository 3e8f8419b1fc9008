/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The active playlist lives in a static field that other classes read and replace through
 * getPlaylist and setPlaylist. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so static helpers can query progress without a service instance. Results go out as
 * local broadcasts carrying the file name, playlist id or status. LOAD reads a file into
 * currentPlaylist, EXPAND builds a new playlist from the current one plus four string-array
 * resources and may then save it, and SAVE writes currentPlaylist to a file; CANCEL is caught in
 * onStartCommand on the main thread, setting flags the worker checks after its blocking calls
 * return.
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

public class Audioplayer_1598101201_25e2e52399_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance of the service; replaced only after a successful load or expansion or
   * through setPlaylist, and used as the source for EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread to cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent and not reset within this instance, so later LOAD requests it handles
   * end as CANCELLED_LOADING even when the file was read.
   */
  private volatile boolean cancelled;

  public Audioplayer_1598101201_25e2e52399_PlaylistManager()
  {
    super("Audioplayer_1598101201_25e2e52399_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with a maximum age of 0, which makes loadPlaylist skip the staleness
   * check; an intent without the extra instead gets the one-day default read in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.zendero.btsnonet.Audioplayer_1598101201_25e2e52399.PlaylistManager.action.LOAD", null, context, Audioplayer_1598101201_25e2e52399_PlaylistManager.class);
    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist or null. Failing paths set STALE, NOT_FOUND or ERROR_LOADING;
   * success sets FRESH and passes the playlist to AudioService before onHandleIntent publishes it.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      try
      {
        // Taken before the blocking load, so the age is measured from when the request started.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        // Only a loader that reports neither cancelled nor finished goes on to the age check and
        // read; otherwise null is returned with the status left at the LOADING set by the caller.
        if ((!loader.isCancelled()) && (!loader.isFinished()))
        {
          // Example: with maxAge 86400000 and a loadTime 172800000 ms before now, age exceeds
          // maxAge, the status becomes STALE and null is returned.
          long age = now - loader.loadTime;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status last committed by setStatus, so any component with a context can check
   * progress; UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101201_25e2e52399.PlaylistManager", 0);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Writes the playlist through a fresh loader and broadcasts PLAYLIST_SAVED on success; a null
   * playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.zendero.btsnonet.Audioplayer_1598101201_25e2e52399.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The error broadcast always carries the current status name, so receivers learn from it which
   * step failed; the file name and playlist id are added only when known.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.zendero.btsnonet.Audioplayer_1598101201_25e2e52399.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void savePreference(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101201_25e2e52399.PlaylistManager", 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit blocks until the value is written to storage, which here happens on the worker
        // thread.
        editor.commit();
      }
    }
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Every status change goes through here, so the field used in broadcasts and the stored value
   * read by the static queries stay the same.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    status = playlistStatus;
    savePreference("STATUS", playlistStatus);
  }

  public static String getActionPrefix()
  {
    return "com.zendero.btsnonet.Audioplayer_1598101201_25e2e52399.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is left to finish; otherwise a loader still loading or saving is marked
    // cancelled by setting its state directly, and a running expander is cancelled.
    if ( (status != PlaylistStatus.SAVING) && (loader != null) && ( (loader.isLoading()) || (loader.isSaving()) ) )
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ( (expander != null) && ( (expander.isExpanding()) || (expander.isRunning()) ) )
      expander.cancel();
    super.onDestroy();
  }

  /**
   * IntentService calls this on its single worker thread, one intent at a time in arrival order,
   * so a request queued behind an EXPAND sees the playlist it produced.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.zendero.btsnonet.Audioplayer_1598101201_25e2e52399.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
      // Without the extra, playlists older than 86400000 ms (one day) are treated as stale.
      long maxAge = intent.getLongExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Checked after loading because a CANCEL may arrive on the main thread while the load
      // blocks; a cancelled request reports CANCELLED_LOADING even if a playlist was read.
      boolean loadCancelled = cancelled
          || ((loader != null) && (loader.isCancelled()))
          || ((expander != null) && (expander.isCancelled()));
      if (loadCancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101201_25e2e52399.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // The static playlist is replaced before the broadcast goes out, so receivers calling
          // getPlaylist see the new one.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // The status extra carries whichever of STALE, NOT_FOUND, ERROR_LOADING or LOADING
      // loadPlaylist left behind.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101201_25e2e52399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
      notLoadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.zendero.btsnonet.Audioplayer_1598101201_25e2e52399.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      boolean saveAfterExpanding = false;
      // All four resource ids default to 0, so callers must supply real string-array ids, since
      // each is passed to getStringArray.
      int filesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
      // Saving afterwards needs the flag; a missing file name still passes this check and then
      // ends in ERROR_SAVING inside savePlaylist.
      if ( (!"".equals(fileName)) && (intent.getBooleanExtra("com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) )
        saveAfterExpanding = true;
      Playlist expandedPlaylist = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expander keeps the source's id and path and copies its title, description, author
          // and artwork; the four resource arrays are what expand receives.
          this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.path);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.title = sourcePlaylist.title;
            this.expander.description = sourcePlaylist.description;
            this.expander.author = sourcePlaylist.author;
            this.expander.artwork = sourcePlaylist.artwork;
            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked before the null test so that a cancellation during expand reports
      // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // Receives the expanded playlist, and is called before currentPlaylist is replaced.
      AudioService.onPlaylistExpanded(expandedPlaylist);
      if (expandedPlaylist != null)
      {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101201_25e2e52399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        // Replaced before broadcasting, so receivers reading getPlaylist get the expanded
        // playlist.
        currentPlaylist = expandedPlaylist;
        expandedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.broadcastManager.sendBroadcast(expandedIntent);
      }
      // Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED first and
      // then PLAYLIST_SAVED or an error.
      if (saveAfterExpanding)
        savePlaylist(expandedPlaylist, fileName);
      return;
    }
    if ("com.zendero.btsnonet.Audioplayer_1598101201_25e2e52399.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVE writes whatever currentPlaylist holds at this point in the queue, which may be the
      // result of an earlier LOAD or EXPAND.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME"));
    }
    // CANCEL is handled in onStartCommand
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
    // is still busy with an earlier request instead of waiting its turn.
    if ( (intent != null) && ("com.zendero.btsnonet.Audioplayer_1598101201_25e2e52399.PlaylistManager.action.CANCEL".equals(intent.getAction())) )
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued; onHandleIntent matches no action for it and
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
