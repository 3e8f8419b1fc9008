/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND rebuilds the loaded playlist with tracks from string-array resources, and SAVE writes the
 * loaded playlist to a file. CANCEL is acted on in onStartCommand on the main thread, by flagging
 * the loader and expander that the worker thread is using. Every status change is kept in a field
 * and also committed to SharedPreferences, so the static readStatus, isLoading, isSaving and
 * isExpanding can query it from other components. Results go out as local broadcasts. EXPAND and
 * SAVE work on the static loadedPlaylist, so they need a successful LOAD or setLoadedPlaylist
 * first.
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

public class Audioplayer_1598101206_45a291dccf_PlaylistManager extends IntentService {
  /**
   * Static, so it is shared across service instances and static callers. It is null until a LOAD
   * or EXPAND succeeds, and it is replaced before the matching broadcast is sent.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * This is the last status set. broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
   * name, so receivers can tell which failure happened.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager localBroadcaster;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread and flag
   * these objects while the worker thread is using them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only a CANCEL intent sets this flag. While it is true, LOAD and EXPAND requests handled by
   * this instance report cancellation instead of a result.
   */
  private volatile boolean cancelled;
  
  public Audioplayer_1598101206_45a291dccf_PlaylistManager () {
    super("Audioplayer_1598101206_45a291dccf_PlaylistManager");
  }
  
  /**
   * Builds an explicit LOAD intent. Its action equals getActionPrefix() + "action.LOAD". It sets a
   * max age of 0, which loadPlaylist treats as no age limit, so this intent overrides the one-day
   * default in onHandleIntent.
   */
  static Intent createLoadIntent (Context pCtx, String pPath) {
    Intent intent = new Intent("com.zendero.btsnonet.Audioplayer_1598101206_45a291dccf.PlaylistManager.action.LOAD");
    intent.setClass(pCtx, Audioplayer_1598101206_45a291dccf_PlaylistManager.class);
    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", pPath);
    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Reads only the header first, so the file's timestamp can be checked before the whole playlist
   * is parsed. Returns null on a missing file, an I/O error, a header that is too old, or a
   * cancelled header read. On each path the status shows the reason.
   */
  private Playlist loadPlaylist (String pPath, long pMaxAge) {

    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {

      boolean tooOld = false;

      try {

        // The time is taken before the header is read, so the age is measured from the start of
        // the request.
        long currentTime = java.lang.System.currentTimeMillis();

        loader.readHeader(this, pPath);
        if (!loader.isCancelled() && !loader.hasFailed()) {

          long fileTime = loader.timestamp;
          long elapsedTime = currentTime - fileTime;

          // A max age of zero or less means any age is accepted. Otherwise the age must fall
          // between 0 and pMaxAge. Example: with pMaxAge 86,400,000 (one day), a header stamped
          // 90,000,000 ms ago gives elapsedTime 90,000,000, which is over the limit, so tooOld is
          // set. A timestamp in the future gives a negative elapsedTime and is also treated as
          // stale.
          if (pMaxAge <= 0 || (elapsedTime >= 0 && elapsedTime <= pMaxAge)) {

            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent stores it statically and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            tooOld = true;
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        // This catch must stay ahead of the IOException catch, because FileNotFoundException is a
        // subclass of IOException and would otherwise be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

      // STALE is set only when the header was read and failed the age check. A cancelled header
      // leaves the status at LOADING and returns null.
      if (tooOld)
        setStatus(PlaylistStatus.STALE);
    }

    return playlist;
  }
  
  /**
   * Reads the persisted status, so any component can check progress without binding to the
   * service. It returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
   * IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus readStatus (ContextWrapper pCtx) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = pCtx.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101206_45a291dccf.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusStr);
      }
    }

    return status;
  }
  
  /**
   * All action and broadcast names in this class are built from this prefix, so intent actions
   * must start with it to be matched.
   */
  public static String getActionPrefix () {
    return "com.zendero.btsnonet.Audioplayer_1598101206_45a291dccf.PlaylistManager."; 
  }
  
  static void setLoadedPlaylist (Playlist pPlaylist) {
    loadedPlaylist = pPlaylist;
  }
  
  /**
   * A null playlist, or a null or empty filename, skips the write and goes straight to
   * ERROR_SAVING. An IOException from the write ends at the same place. In both cases an error
   * broadcast is sent that carries the filename, when there is one. Only a completed write sets
   * SAVED and broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist (Playlist pPlaylist, String pFilename) {

    if (pPlaylist != null && pFilename != null && !"".equals(pFilename)) {

      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(pPlaylist);
      if (loader == null) {
        return;
      }

      try {
        loader.writePlaylist(this, pFilename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(pFilename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(pFilename, (String)null);
  }
  
  private void setStatus (PlaylistStatus pStatus) {

    // The field and the preference are updated together. commit() writes synchronously, so
    // readStatus in another component sees the new value once this returns.
    status = pStatus;
    saveStatus("STATUS", status);
  }
  
  private void broadcastSaved (String pPath) {
    Intent intent = new Intent();
    intent.setAction(Audioplayer_1598101206_45a291dccf_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", pPath);
    localBroadcaster.sendBroadcast(intent);
  }
  
  private void saveStatus (String pExtra, PlaylistStatus pStatus) {

    SharedPreferences prefs = this.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101206_45a291dccf.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {

      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(pExtra, pStatus.name());
        edit.commit();
      }
    }
  }

  /**
   * The current status is always attached. The filename and playlist id extras are added only when
   * they are non-null, so receivers must allow for either one to be missing.
   */
  private void broadcastError (String pExtra, String pExtra2) {
    Intent intent = new Intent();
    intent.setAction(Audioplayer_1598101206_45a291dccf_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
    if (pExtra != null)
      intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", pExtra);

    if (pExtra2 != null)
      intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", pExtra2);

    localBroadcaster.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist () {
    return loadedPlaylist;
  }
  
  /**
   * This reads the persisted status, not the field, so it works from outside the service.
   */
  static boolean isExpanding (ContextWrapper pCtx) {
    PlaylistStatus loadStatus = readStatus(pCtx);
    return loadStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading (ContextWrapper pCtx) {
    PlaylistStatus loadStatus = readStatus(pCtx);
    // EXPANDING counts as loading here, and also as saving in isSaving. So while an expand runs,
    // both isLoading and isSaving return true.
    return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving (ContextWrapper pCtx) {
    PlaylistStatus loadStatus = readStatus(pCtx);
    return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate () {
    super.onCreate();
    // Set before any intent is handled. Every broadcast helper uses it.
    localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  protected void onHandleIntent(Intent pIntent) {
  
    if (pIntent != null) {
      String actionStr = pIntent.getAction();
      String action = Audioplayer_1598101206_45a291dccf_PlaylistManager.getActionPrefix() + "action.LOAD";
      if (action.equals(actionStr)) {

        // LOADING is stored first, so isLoading returns true for the whole read.
        setStatus(PlaylistStatus.LOADING);

        Playlist playlist = null;

        String filename = pIntent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
        // One day applies only when the extra is absent. createLoadIntent always puts 0.
        long maxAge = pIntent.getLongExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", android.text.format.DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {

          playlist = loadPlaylist(filename, maxAge);

          // If loading was cancelled, report that instead of the playlist
          if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, (String)null);
            return;
          }

          if (playlist != null) {

            if (playlist != null) {
              Intent intent = new Intent();
              intent.setAction(Audioplayer_1598101206_45a291dccf_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is set before sending, so a receiver that calls
              // getLoadedPlaylist gets this playlist.
              Audioplayer_1598101206_45a291dccf_PlaylistManager.setLoadedPlaylist(playlist);
              intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
              intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              localBroadcaster.sendBroadcast(intent);
            }
            return;
          }
          else {
            // Playlist wasn't loaded, broadcast message
            Intent intent = new Intent();
            intent.setAction(Audioplayer_1598101206_45a291dccf_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // This carries the status left by loadPlaylist, e.g. NOT_FOUND, STALE or
            // ERROR_LOADING, which tells the receiver why nothing was loaded.
            intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
            intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
            localBroadcaster.sendBroadcast(intent);
            return;
          }
        }
        else {
          // A missing or empty filename never reaches the loader and is reported as a load error.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, (String)null);
          return;
        }
      }
      else {
        action = Audioplayer_1598101206_45a291dccf_PlaylistManager.getActionPrefix() + "action.EXPAND";
        if (action.equals(actionStr)) {

          // EXPAND builds a new playlist with the loaded playlist's id, title and metadata plus
          // the tracks named by four string-array resources. It needs a loaded playlist.
          setStatus(PlaylistStatus.EXPANDING);

          Playlist playlist = null;
          boolean save = false;

          Playlist loaded = Audioplayer_1598101206_45a291dccf_PlaylistManager.getLoadedPlaylist();

          if (loaded != null) {
            String playlistId = loaded.id;

            int filesResId = pIntent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = pIntent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descsResId = pIntent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = pIntent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filename = pIntent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");

            // A null filename also passes this check. savePlaylist later rejects it with
            // ERROR_SAVING.
            if (!"".equals(filename))
              save = pIntent.getBooleanExtra("com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError((String)null, loaded.id);
              playlist = null;
            }
            else if (loaded != null) {

              Resources r = this.getResources();
              if (r != null) {

                expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                if (expander != null) {

                  // The four arrays are passed to addTracks in this order: files, titles,
                  // descriptions, types.
                  String[] files = r.getStringArray(filesResId);
                  String[] titles = r.getStringArray(titlesResId);
                  String[] descs = r.getStringArray(descsResId);
                  String[] types = r.getStringArray(typesResId);

                  // Metadata is copied from the loaded playlist, so the expanded playlist keeps
                  // its description, category, author and artwork.
                  expander.description = loaded.description;
                  expander.category = loaded.category;
                  expander.author = loaded.author;
                  expander.artwork = loaded.artwork;

                  playlist = expander.addTracks(files, titles, descs, types).build();
                }
                else {
                  playlist = null;
                }
              }
              else {
                playlist = null;
              }
            }

            // Cancellation is checked before the result, so a cancelled build is reported as
            // CANCELLED_EXPANDING even if build() returned a playlist.
            if (expander != null && expander.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError((String)null, playlistId);
            }
            else if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService gets the expanded playlist. The static reference is
              // replaced by the expanded one just below.
              AudioService.onPlaylistExpanded(playlist);

              if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(Audioplayer_1598101206_45a291dccf_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // As in LOAD, the static reference is replaced before the broadcast goes out.
                Audioplayer_1598101206_45a291dccf_PlaylistManager.setLoadedPlaylist(playlist);
                intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                localBroadcaster.sendBroadcast(intent);
              }
              // The save runs after the EXPANDED broadcast. savePlaylist then moves the status on
              // to SAVING and then SAVED or ERROR_SAVING.
              if (save) {
                savePlaylist(playlist, filename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError((String)null, playlistId);
            }
          }
          else {
            // There is no loaded playlist to expand, so no playlist id can be attached to the
            // error.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, (String)null);
          }
        }
        else {

          action = Audioplayer_1598101206_45a291dccf_PlaylistManager.getActionPrefix() + "action.SAVE";
          if (action.equals(actionStr)) {
            // This saves whatever playlist is stored statically. If none is stored, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = pIntent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
            savePlaylist(Audioplayer_1598101206_45a291dccf_PlaylistManager.getLoadedPlaylist(), filename);
          }
          else {
            action = Audioplayer_1598101206_45a291dccf_PlaylistManager.getActionPrefix() + "action.CANCEL";
            if (action.equals(actionStr)) {
              // Cancelling is handled in onStartCommand
            }
          }
        }
      }
    }
  }
 
  @Override
  public int onStartCommand (Intent pIntent, int pFlags, int pStartId) {

    String action;

    if (pIntent != null) {
      String actionStr = pIntent.getAction();

      action = Audioplayer_1598101206_45a291dccf_PlaylistManager.getActionPrefix() + "action.CANCEL";
      if (action.equals(actionStr)) {
        cancelled = true;
        if (loader != null) {
          // The loader's state is set directly. loadPlaylist and onHandleIntent then see
          // isCancelled() on the worker thread.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
          expander.cancel();

        stopSelf();
      }
    }

    // CANCEL is still passed to the superclass, so it is queued and later reaches onHandleIntent,
    // where it is ignored.
    return super.onStartCommand(pIntent, pFlags, pStartId);
  }
  
  @Override
  public void onDestroy () {
    // An in-progress read or write is cancelled unless the status is SAVING, so a save under way
    // is left running when the service is destroyed.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isReading() || loader.isWriting())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isExpanding() || expander.isBuilding()))
      expander.cancel();
    super.onDestroy();
  }
}
