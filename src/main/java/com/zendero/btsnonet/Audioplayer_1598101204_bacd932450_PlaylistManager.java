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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audioplayer_1598101204_bacd932450_PlaylistManager extends IntentService {

  /****************************************************************************
   * LOAD Action constants 
   ****************************************************************************/
  /**
   * An Action to LOAD a playlist
   */
  private static final String ACTION_LOAD = 
      getActionPrefix() + "action.LOAD";
  
  /****************************************************************************
   * EXPAND Action constants 
   ****************************************************************************/
  /**
   * An Action to expand a previously loaded playlist
   */
  private static final String ACTION_EXPAND = 
      getActionPrefix() + "action.EXPAND";
  
  /****************************************************************************
   * SAVE Action constants 
   ****************************************************************************/
  /**
   * An Action to Save a playlist
   */
  private static final String ACTION_SAVE = 
      getActionPrefix() + "action.SAVE";

  /****************************************************************************
   * CANCEL Action constants 
   ****************************************************************************/
  /**
   * An Action to cancel a running load or expand task and stop the service.
   */
  private static final String ACTION_CANCEL = 
      getActionPrefix() + "action.CANCEL";
  
  /****************************************************************************
   * Extra - Default values
   ****************************************************************************/
    /*
   * This is the number of millis in a day (24 hours)
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 
      (long)(1000 * 60 * 60 * 24);
  
  /****************************************************************************
   * Extra - General parameters
   ****************************************************************************/
  private static final String EXTRA_PARAM_FILENAME = 
    "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";

  /****************************************************************************
   * Extra - Only for LOAD
   ****************************************************************************/
  /**
   * A Maximum age (in millis) that the playlist is allowed to be
   * useful with LOAD Action only.
   */
  private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = 
      "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /****************************************************************************
   * Extra - Only for EXPAND
   ****************************************************************************/
  /**
   * An id of the string-array resource containing file paths.
   */
  private static final String EXTRA_PARAM_FILES_RES_ID = 
      "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
  
  /**
   * An id of the string-array resource containing track titles.
   */
  private static final String EXTRA_PARAM_TITLES_RES_ID = 
      "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
  
  /**
   * An id of the string-array resource containing descriptions.
   */
  private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = 
      "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  /**
   * An id of the string-array resource containing track types.
   */
  private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = 
      "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  /**
   * Should the newly expanded playlist be saved?
   */
  private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = 
      "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /****************************************************************************
   * Broadcasts
   ****************************************************************************/
  private static final String BROADCAST_PLAYLIST_LOADED = 
    getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = 
    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";  
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = 
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";  
  private static final String BROADCAST_ERROR = 
    getActionPrefix() + "broadcast.ERROR";

  /****************************************************************************
   * Extra - Common to all Broadcasts
   ****************************************************************************/
  private static final String EXTRA_PARAM_STATUS = 
      "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PARAM_PLAYLIST_ID = 
      "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
  
  /**
   * These fields are volatile because onStartCommand() writes them on the main thread while
   * onHandleIntent() reads them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Nothing in this class resets this flag. Once a CANCEL arrives, later LOAD and EXPAND intents
   * handled by the same instance are treated as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * This is static, so the playlist outlives a single service instance and is still there after
   * stopSelf() and a later restart.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Helper method to create an Intent to load a playlist.
   * You can pass this Intent to startService() to load the playlist.
   * 
   * @param context The application context.
   * @param filename The playlist file to load.
   * @return The an {@link Intent} object that can be passed to 
   * startService().
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(
        ACTION_LOAD,
        null, 
        context, 
        Audioplayer_1598101204_bacd932450_PlaylistManager.class);
    // Setting the max-age extra explicitly means intents built here never fall back to
    // DEFAULT_MAX_AGE_MILLISECS.
    loadIntent.putExtra(EXTRA_PARAM_FILENAME, filename);  
    // An age of 0 disables the age check.
    loadIntent.putExtra(
        EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }
  
  /**
   * Load a playlist from storage.
   * The resulting status (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
   * is stored with setStatus().
   *
   * @param filename The playlist file to load.
   * @param maxAgeMillis The maximum age of the load file in milliseconds.
   * If it is positive and the current age > maxAgeMillis, the status is set
   * to STALE and no playlist is returned.
   * 
   * @return Returns the loaded playlist.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist returnPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The current time is taken before open(), and the file's age is measured against it.
        long urlLastModifiedMillis = System.currentTimeMillis();
        loader.open(this, filename); //Throws FileNotFoundException
        // When the loader is cancelled or failed here, the status stays LOADING and null is
        // returned.
        if ((loader.isCancelled()) || (loader.isFailed())) {
          // Nothing to read
        } else {
          // For example, with maxAgeMillis 86,400,000 and a file modified 25 hours ago, ageMillis
          // is 90,000,000, so the status becomes STALE. A modification time in the future gives a
          // negative age, which is also STALE. A maxAgeMillis of 0 or less skips the check.
          long ageMillis = urlLastModifiedMillis - loader.lastModifiedMillis;  
          if ((maxAgeMillis > 0) && 
            ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            returnPlaylist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent() checks for cancellation.
            AudioService.onPlaylistLoaded(returnPlaylist);
          }
        }       
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return returnPlaylist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus returnPlaylistStatus = PlaylistStatus.UNKNOWN;
    // The preferences file is named after the action prefix without its trailing dot. saveStatus()
    // must use the same name or statuses will not be found.
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
        getActionPrefix().substring(
            0, (getActionPrefix().length() - 1)),
        Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains(
          "STATUS")) {
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no
        // PlaylistStatus constant.
        returnPlaylistStatus = PlaylistStatus.valueOf(
            sharedPreferences.getString(
                "STATUS", 
                PlaylistStatus.UNKNOWN.name()));
      }
    }
    return returnPlaylistStatus;
  }
  
  static boolean isExpanding(ContextWrapper cw) {
    PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;  
    lastStatus = readStatus(cw);
    return (lastStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;  
    lastStatus = readStatus(cw);
    // EXPANDING counts as loading here and as saving in isSaving(). A caller can see both return
    // true at once.
    return (
      ((lastStatus == PlaylistStatus.LOADING) 
      || (lastStatus == PlaylistStatus.EXPANDING)));
  }

  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;  
    lastStatus = readStatus(cw);
    return (
      ((lastStatus == PlaylistStatus.SAVING) 
      || (lastStatus == PlaylistStatus.EXPANDING)));
  }
  
  public static String getActionPrefix() {
    return "com.zendero.btsnonet.Audioplayer_1598101204_bacd932450.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Saves the playlist to the given file and broadcasts the result.
   * 
   * @param playlist The playlist to save.
   * @param filename The file to save to.
   */
  private void savePlaylist(
      Playlist playlist,
      String filename) {

    // A null or empty filename, or no playlist, ends as ERROR_SAVING. When filename is null, the
    // error broadcast has no filename extra.
    if ((playlist == null) || (filename == null) || (filename.equals(""))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null); 

    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        // No loader
      } else {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null); 
        }    
      }
    }
  }
  
  private void setStatus(PlaylistStatus newStatus) {  
    status = newStatus;
    // Every status change is persisted, so readStatus() callers outside this service can see it.
    // commit() writes synchronously on the worker thread.
    saveStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    // Broadcast to the rest of our App that we are done!
    Intent finishLoadPlaylistIntent = new Intent();
    
    // Assign an action name. Receivers will listen for this
    // name in order to find our broadcast.
    finishLoadPlaylistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    
    finishLoadPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
     
    // This is the filename that we saved.
    finishLoadPlaylistIntent.putExtra(
        EXTRA_PARAM_FILENAME,
        filename);
    
    broadcastManager.a(finishLoadPlaylistIntent);    
  }

  /**
   * Save a string value in a resource.
   * Values saved are:
   * -- PlaylistStatus (serialized).
   * 
   * @param key - The key to save.
   * @param value - the Value to save for the given key.
   */
  private void saveStatus(String key, PlaylistStatus value) {
    
    // The file name must match the one in readStatus().
    SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    // Broadcast to the rest of our App that an error occurred.
    Intent errorIntent = new Intent();
    
    // Assign an action name. Receivers will listen for this
    // name in order to find our broadcast.
    errorIntent.setAction(BROADCAST_ERROR);
    
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
     
    // The status sent is whatever setStatus() recorded last, so setStatus() must come before this
    // call.
    errorIntent.putExtra(
        EXTRA_PARAM_STATUS,
        this.status.name());
    
    if (filename != null) {
      errorIntent.putExtra(
          EXTRA_PARAM_FILENAME,
          filename);
    }
    
    if (playlistId != null) {
      errorIntent.putExtra(
          EXTRA_PARAM_PLAYLIST_ID,
          playlistId);
    }
    
    // Local broadcast within our app only.
    broadcastManager.a(errorIntent);  
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Creates an IntentService.
   */
  public Audioplayer_1598101204_bacd932450_PlaylistManager() {
    super("Audioplayer_1598101204_bacd932450_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader whose status is SAVING is left untouched, so destroying the service does not mark a
    // save in progress as cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if ((loader.isLoading()) || (loader.isSaving())) { 
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    
    if (expander != null) {
      if ((expander.isReading()) || (expander.isExpanding())) {
        expander.cancel();
      }
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before any validation, so isLoading() reports true while this intent
        // runs.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        // The default applies only if the extra is absent. createLoadIntent() always supplies 0.
        long maxAgeMillis = intent.getLongExtra(
                                    EXTRA_PARAM_MAX_AGE_MILLISECS,
                                    DEFAULT_MAX_AGE_MILLISECS);
        
        if ((filename == null) || (filename.equals(""))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          
        } else { 
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // A cancel from any of the three sources turns the result into CANCELLED_LOADING, even
          // when a playlist was read.
          if (!cancelled
              && ((loader == null) || (!(loader.isCancelled())))
              && ((expander == null) || (!(expander.isCancelled())))) {
            if (loadedPlaylist != null) {
              Intent finishLoadPlaylistIntent = new Intent();
              finishLoadPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              finishLoadPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before broadcasting, so receivers that call
              // getCurrentPlaylist() get the new playlist.
              currentPlaylist = loadedPlaylist;
              finishLoadPlaylistIntent.putExtra(
                  EXTRA_PARAM_FILENAME, 
                  filename
                  );
              finishLoadPlaylistIntent.putExtra(
                  EXTRA_PARAM_PLAYLIST_ID,
                  loadedPlaylist.id
                  );
              broadcastManager.a(finishLoadPlaylistIntent);      
            } else {
              Intent notLoadedPlaylistIntent = new Intent();
              notLoadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the
              // loader failed without throwing.
              notLoadedPlaylistIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
              notLoadedPlaylistIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
              broadcastManager.a(notLoadedPlaylistIntent);
            }
          } else {
            // Load or Expand was cancelled.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist != null) {
          String savePlaylistId = basePlaylist.id;
          // Each of the four ids must name a string-array resource. A missing extra reads as 0.
          int files = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
          int titles = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
          int descriptions = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
          int trackTypes = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
          // A null filename passes this test, so saving then depends only on the boolean extra,
          // and savePlaylist() reports ERROR_SAVING.
          boolean saveToFile = !("".equals(filename))
            && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          if (!cancelled) {
            if (basePlaylist != null) { 
              Resources resources = getResources();
              if (resources != null) {
                expander = new Playlist.PlaylistExpander(
                    basePlaylist.id,
                    basePlaylist.name);
                if (expander != null) {
                  String[] filenames = resources.getStringArray(files);
                  String[] titlesArray = resources.getStringArray(titles);
                  String[] descriptionsArray = resources.getStringArray(descriptions);
                  String[] trackTypesArray = resources.getStringArray(trackTypes);
  
                  expander.description = basePlaylist.description;
                  expander.category = basePlaylist.category;
                  expander.source = basePlaylist.source;
                  expander.version = basePlaylist.version;
                  expandedPlaylist = expander.expand(
                      filenames,
                      titlesArray,
                      descriptionsArray,
                      trackTypesArray).build();
                }
              }
            }
            
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
          }
          // A cancelled expander takes precedence over a built playlist, and the built playlist is
          // then discarded.
          if ((expander != null) && (expander.isCancelled())){
            // Load or Expand was cancelled.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, savePlaylistId);
            
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent finishExpandPlaylistIntent = new Intent();
              finishExpandPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              finishExpandPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast, so receivers read the expanded
              // playlist.
              currentPlaylist = expandedPlaylist;
              finishExpandPlaylistIntent.putExtra(
                  EXTRA_PARAM_PLAYLIST_ID,
                  expandedPlaylist.id
                  );
              broadcastManager.a(finishExpandPlaylistIntent);      
            }
            // After a save, the final stored status is SAVED or ERROR_SAVING, not EXPANDED.
            if (saveToFile) {
              this.savePlaylist(expandedPlaylist, filename);
            }
            
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, savePlaylistId);
          }
            
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }


      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist, savePlaylist() records ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        savePlaylist(playlist, filename);
        
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as soon as the intent arrives, not after queued work. That is
    // why cancellation can interrupt a load or expand already running.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf() without an id stops the service regardless of queued intents, and leads to
        // onDestroy().
        stopSelf();
      }
    }
    // The super call queues the intent for onHandleIntent(), including CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
