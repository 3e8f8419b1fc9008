/*
 * Background service that loads, expands and saves one shared playlist, handling queued intents
 * one at a time on a worker thread and reporting each outcome as a local broadcast. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so other components can poll
 * it through the static read helpers. The playlist lives in a static field: LOAD fills it from a
 * file, EXPAND rebuilds it from string-array resources, and SAVE writes it out. CANCEL is caught
 * in onStartCommand on the main thread, where it flags the running loader or expander and stops
 * the service.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService
{
  /**
   * LOAD and EXPAND replace this just before broadcasting, so a receiver that calls
   * getSharedPlaylist sees the new playlist.
   */
  private static Playlist sharedPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;

  public AudioplayerPlaylistManager()
  {
    super("Audioplayer_1598101207_9b52f84851_PlaylistManager");
  }

  /**
   * Builds a LOAD request with a maximum age of 0, so a saved playlist is used however old it is;
   * a LOAD intent lacking that extra gets a one-day limit instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the read succeeds, was not cancelled and is recent enough;
   * otherwise returns null with status NOT_FOUND, ERROR_LOADING or STALE, or with the earlier
   * status left as it was when the loader reports a cancel or error itself.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Age is measured from before the read, against the timestamp the loader found. Example: a
        // limit of 86400000 and a timestamp two hours old gives an age of 7200000, so FRESH; a
        // timestamp later than now gives a negative age and STALE unless the limit is
        // non-positive.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
        {
          long age = now - this.loader.timestamp;
          // A non-positive maximum age accepts a saved playlist of any age
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            Playlist playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            result = playlist;
            // The audio service hears of the playlist before the caller sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        return result;
      }
      catch (FileNotFoundException notFoundException)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return result;
  }

  /**
   * Gives UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the
   * stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  /**
   * Covers the action and broadcast names only. Extras use the shorter
   * "com.zendero.btsnonet.PlaylistManager.extra." prefix.
   */
  public static String getPrefix()
  {
    return "com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager.";
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  /**
   * Broadcasts PLAYLIST_SAVED on success, or an error with status ERROR_SAVING when the playlist
   * or name is null or empty or the write throws.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
      return;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * The field feeds broadcast extras; the preference feeds readStatus in any component.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    putStatus("STATUS", this.status);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit() writes synchronously, so a readStatus call made after setStatus returns sees the new
   * value.
   */
  private void putStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra carries the current status field, so every caller sets the failure status
   * first.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  /**
   * These checks read the stored status, not the field, so they work without an instance of the
   * service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // An active loader is left to finish while the status is SAVING; otherwise it is marked
    // cancelled, and a started or running expander is cancelled too.
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isStarted()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored before the file name is checked, so pollers see that work has begun.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
      // 86400000 ms is 24 hours, applied only when the extra is absent.
      long maxAgeMillis = intent.getLongExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        this.status = PlaylistStatus.ERROR_LOADING;
        setStatus(this.status);
        broadcastError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked after the read because a CANCEL handled on the main thread may
      // have flagged the service, the loader, or an expander from an earlier EXPAND; any of these
      // gives CANCELLED_LOADING even if a playlist was read.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        this.status = PlaylistStatus.CANCELLED_LOADING;
        setStatus(this.status);
        broadcastError(fileName, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          sharedPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // PLAYLIST_NOT_LOADED carries whatever status loadPlaylist left, for example STALE for a
      // file that is too old or NOT_FOUND for a missing one.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager.action.EXPAND".equals(action))
    {
      // EXPAND needs a playlist already in sharedPlaylist; with none, it ends as ERROR_EXPANDING
      // with an error broadcast that has neither file name nor id.
      this.status = PlaylistStatus.EXPANDING;
      setStatus(this.status);
      Playlist currentPlaylist = sharedPlaylist;
      if (currentPlaylist != null)
      {
        String playlistId = currentPlaylist.id;
        Playlist expandedPlaylist = null;
        // The four extras are string-array resource IDs whose arrays are read side by side; each
        // defaults to 0, so a caller must pass all four.
        int filesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
        // Needs the flag and a non-empty name; a null name passes this test and is then rejected
        // inside savePlaylist as ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (this.cancelled)
        {
          this.status = PlaylistStatus.CANCELLED_EXPANDING;
          setStatus(this.status);
          broadcastError(null, currentPlaylist.id);
        }
        else if (currentPlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Starts from the current playlist's id and title, copies its description, category,
            // author and artwork, then adds the tracks from the four arrays and builds a new
            // playlist.
            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.description = currentPlaylist.description;
              this.expander.category = currentPlaylist.category;
              this.expander.author = currentPlaylist.author;
              this.expander.artwork = currentPlaylist.artwork;
              Playlist builtPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              expandedPlaylist = builtPlaylist;
            }
          }
        }
        // Checked even when a playlist was built, so a cancel that arrives during addTracks or
        // build wins over the result.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          this.status = PlaylistStatus.CANCELLED_EXPANDING;
          setStatus(this.status);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          this.status = PlaylistStatus.EXPANDED;
          setStatus(this.status);
          // Order on success: the audio service is notified, sharedPlaylist is replaced and
          // PLAYLIST_EXPANDED is sent, then an optional save overwrites the status with SAVING and
          // then SAVED or ERROR_SAVING.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            sharedPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, fileName);
        }
        else
        {
          // A null result, for example when getResources returned null, ends as ERROR_EXPANDING
          // with the original playlist id.
          this.status = PlaylistStatus.ERROR_EXPANDING;
          setStatus(this.status);
          broadcastError(null, playlistId);
        }
        return;
      }
      this.status = PlaylistStatus.ERROR_EXPANDING;
      setStatus(this.status);
      broadcastError(null, null);
      return;
    }
    if ("com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVE writes whatever sharedPlaylist holds when this intent reaches the worker thread.
      this.status = PlaylistStatus.SAVING;
      setStatus(this.status);
      savePlaylist(sharedPlaylist, intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancelling is handled in onStartCommand
    if ("com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager.action.CANCEL".equals(action));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so CANCEL takes effect at once
    // instead of waiting behind the current work. The CANCEL intent is still passed on to super
    // and reaches onHandleIntent, where it does nothing.
    if ((intent != null) && ("com.zendero.btsnonet.Audioplayer_1598101207_9b52f84851.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
