/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast named by the BROADCAST_ constants. Every status change goes through
 * setStatus, which keeps it in a volatile field and also writes it to shared preferences, so
 * readStatus and the is... helpers can query it without a service instance. The loaded or expanded
 * playlist lives in a static field: an expand request works on whatever the last load or expand
 * left there, and a save writes it out. Cancel requests are acted on in onStartCommand on the main
 * thread, because the worker takes intents one at a time and would reach a cancel only after the
 * current job.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager
   extends IntentService
{
   /**
    * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
    */
   static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101210_acd87df095.PlaylistManager.action.LOAD";
   static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101210_acd87df095.PlaylistManager.action.EXPAND";
   static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101210_acd87df095.PlaylistManager.action.SAVE";
   static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101210_acd87df095.PlaylistManager.action.CANCEL";
   /**
    * Broadcast actions sent back to listeners; NOT_LOADED and ERROR carry EXTRA_STATUS with the
    * PlaylistStatus name.
    */
   static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101210_acd87df095.PlaylistManager.broadcast.PLAYLIST_LOADED";
   static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101210_acd87df095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101210_acd87df095.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101210_acd87df095.PlaylistManager.broadcast.PLAYLIST_SAVED";
   static final String BROADCAST_ERROR = "com.zendero.btsnonet.Audioplayer_1598101210_acd87df095.PlaylistManager.broadcast.ERROR";
   static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
   static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
   static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
   /**
    * Age limit for a loaded playlist in milliseconds; zero or less turns off the stale check.
    */
   static final String EXTRA_LOAD_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * Resource ids of the four string arrays handed to the expander; missing extras read as 0.
    */
   static final String EXTRA_EXPAND_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
   static final String EXTRA_EXPAND_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
   static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * Ignored when EXTRA_FILENAME is an empty string.
    */
   static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Set by a cancel on the main thread and read on the worker thread, hence volatile; nothing
    * resets it, so it stays true for the rest of this instance.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Loader and expander of the current job, kept in fields so onStartCommand and onDestroy can
    * cancel them from the main thread.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   /**
    * Static, so the playlist outlives each service instance; the worker thread and static callers
    * read and write it without locking.
    */
   private static Playlist currentPlaylist;
   
   public AudioplayerPlaylistManager()
   {
      super("Audioplayer_1598101210_acd87df095_PlaylistManager");
   }
   
   /**
    * Sends a max age of 0, so the stale check is skipped and a stored playlist is accepted
    * whatever its timestamp.
    */
   static Intent buildLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD);
      intent.setClass(context, AudioplayerPlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   /**
    * Returns the playlist only if the load finished without cancel or error and is not stale;
    * otherwise it returns null and status holds the reason. Example: with maxAgeMs 86,400,000 and
    * a file saved 90,000,000 ms ago, age exceeds the limit, so status becomes STALE and null is
    * returned. A timestamp in the future (negative age) is also stale. On success the playlist
    * goes to AudioService before the caller broadcasts it.
    */
   private Playlist loadPlaylist(String filename,
                                 long maxAgeMs)
   {
      Playlist playlist = null;
      
      this.playlistLoader = new Playlist.PlaylistLoader();
      
      if (playlistLoader != null)
      {
         try
         {
            // The time is read before loading, so a slow load does not add to the computed age.
            long currTime = System.currentTimeMillis();
            
            this.playlistLoader.load(this, filename);
            
            // On cancel or loader error no status is set here, so it stays LOADING and the caller
            // reports either cancellation or not-loaded.
            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasError())
            {
               long age = currTime - this.playlistLoader.timestamp;
               
               // Check to see if the loaded playlist is "stale".
               if ((maxAgeMs > 0) && ((age < 0L) || (age > maxAgeMs)))
                  setStatus(PlaylistStatus.STALE);
               else
               {
                  playlist = this.playlistLoader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException fnfex)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioex)
         {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return playlist;
   }
   
   /**
    * Writes the playlist and broadcasts SAVED; a null playlist, a null or empty filename, or an
    * IOException instead gives ERROR_SAVING and an ERROR broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist == null) || (filename == null) || ("".equals(filename)))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field, so onDestroy sees this loader, and it leaves it alone while
         // status is SAVING.
         this.playlistLoader = new Playlist.PlaylistLoader(playlist);

         if (playlistLoader != null)
         {
            try
            {
               playlistLoader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
            }
            catch (IOException ioex)
            {
               ioex.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }
   
   /**
    * Reads the last status written by setStatus, or UNKNOWN if none is stored; valueOf throws
    * IllegalArgumentException if the stored string names no PlaylistStatus constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences settings =
         context.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101210_acd87df095.PlaylistManager", MODE_PRIVATE);
      
      if ((settings != null) && settings.contains("STATUS"))
         status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

      return status;
   }
   
   /**
    * Rely only on the stored value, so other components can call them without a running service
    * instance.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      
      return ((status == PlaylistStatus.LOADING) ||
              (status == PlaylistStatus.EXPANDING));
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      
      return ((status == PlaylistStatus.SAVING) ||
         (status == PlaylistStatus.EXPANDING));
   }
   
   /**
    * commit writes synchronously, so the status is stored before the worker goes on; the file name
    * must match the one readStatus uses.
    */
   private void persistStatus(String key,
                              PlaylistStatus value)
   {
      SharedPreferences settings = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101210_acd87df095.PlaylistManager", MODE_PRIVATE);
      
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         
         if (editor != null)
         {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
   }
   
   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Puts the current status name in the broadcast, so setStatus must run first to tell listeners
    * what failed; filename and id are added only when non-null.
    */
   private void broadcastError(String filename,
                               String playlistId)
   {
      Intent intent = new Intent();
      
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      
      this.broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * The preference file name followed by a dot.
    */
   public static String getPrefix()
   {
      return ("com.zendero.btsnonet.Audioplayer_1598101210_acd87df095.PlaylistManager.");
   }
   
   /**
    * All status changes come through here so the field and the stored value stay in step.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      persistStatus("STATUS", status);
   }
   
   static Playlist getCurrentPlaylist()
   {
      return (currentPlaylist);
   }
   
   static void setCurrentPlaylist(Playlist pl)
   {
      currentPlaylist = pl;
   }

   
   //-------------------------------------------------------------------------
   // Overridden Methods
   //-------------------------------------------------------------------------
   
   @Override
   public void onCreate()
   {
      super.onCreate();

      // Created before any intent is handled, because the broadcast helpers use it without a null
      // check.
      this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While saving, a pending or running loader is not marked cancelled; otherwise its state
      // field is set to CANCELLED directly.
      if (this.status != PlaylistStatus.SAVING)
      {
         if ((playlistLoader != null) &&
             (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      // The expander is cancelled whatever the status.
      if ((playlistExpander != null) &&
          (playlistExpander.isPending() || playlistExpander.isRunning()))
         playlistExpander.cancel();
      
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Runs on the worker thread, one intent at a time in arrival order.
      if (intent != null)
      {
         final String action = intent.getAction();
         String filename = null;
         
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            
            Playlist playlist;
            
            filename =
               intent.getStringExtra(EXTRA_FILENAME);
            
            // Without the extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
            long maxAgeMs =
               intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            
            if ((filename == null) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
         {
               playlist = loadPlaylist(filename, maxAgeMs);
               
               // Checked after loading, so a cancel that arrives mid-load discards even a playlist
               // that did load; an expander left in the field by an earlier expand also counts, as
               // the field is never cleared.
               if (this.cancelled ||
                   ((this.playlistLoader != null) &&
                    this.playlistLoader.isCancelled()) ||
                   ((this.playlistExpander != null) &&
                    this.playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent localIntent = new Intent();
                     
                     localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is replaced before the broadcast, so receivers calling
                     // getCurrentPlaylist get the new one.
                     AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
                     localIntent.putExtra(EXTRA_FILENAME, filename);
                     localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     this.broadcastManager.sendBroadcast(localIntent);
                  }
               }
               else
               {
                  // Reached for stale, missing or unreadable files and failed loads; EXTRA_STATUS
                  // tells which, e.g. STALE or NOT_FOUND, or LOADING when the loader reported an
                  // error.
                  Intent localIntent = new Intent();
                  
                  localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  localIntent.putExtra(EXTRA_STATUS, this.status.name());
                  localIntent.putExtra(EXTRA_FILENAME, filename);
                  this.broadcastManager.sendBroadcast(localIntent);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            
            // With no current playlist, the request ends with ERROR_EXPANDING and an error
            // broadcast carrying no ids.
            Playlist playlist =
               AudioplayerPlaylistManager.getCurrentPlaylist();
            
            if (playlist != null)
            {
               // Kept so later error broadcasts can name the playlist after the local variable is
               // set to null.
               String playlistId = playlist.id;
               
               int filesResId =
                  intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID,
                                     0);
               
               int titlesResId =
                  intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID,
                                     0);
               
               int descriptionsResId =
                  intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID,
                                     0);
               
               int trackTypesResId =
                  intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID,
                                     0);
               
               String filesFilename =
                  intent.getStringExtra(EXTRA_FILENAME);
               
               boolean saveAfterExpanding =
                  !"".equals(filesFilename) &&
                  intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING,
                                         false);
               
               // A cancel received before expansion skips the work; status is set to
               // CANCELLED_EXPANDING here, so the checks below do not report it again.
               if (this.cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  playlist = null;
               }
               else if ((playlist != null) &&
                        (getResources() != null))
               {
                  this.playlistExpander =
                     new Playlist.PlaylistExpander(playlist.id, playlist.title);
                  
                  if (this.playlistExpander != null)
                  {
                     String[] files =
                        getResources().getStringArray(filesResId);
                     String[] titles =
                        getResources().getStringArray(titlesResId);
                     String[] descriptions =
                        getResources().getStringArray(descriptionsResId);
                     String[] trackTypes =
                        getResources().getStringArray(trackTypesResId);
                     
                     // Playlist-level metadata is copied over, since the expander's constructor
                     // takes only id and title.
                     this.playlistExpander.description = playlist.description;
                     this.playlistExpander.album = playlist.album;
                     this.playlistExpander.artist = playlist.artist;
                     this.playlistExpander.artwork = playlist.artwork;
                     
                     // The built playlist replaces the local one; the static copy changes only on
                     // the success path below.
                     playlist =
                        this.playlistExpander.expand(files, titles, descriptions,
                                                     trackTypes).build();
                  }
                  else
                     playlist = null;
               }
               else
                  playlist = null;
               
               // Catches a cancel during expansion through the expander; the status check stops a
               // second error broadcast after the early-cancel branch.
               if ((this.status != PlaylistStatus.CANCELLED_EXPANDING) &&
                   (this.playlistExpander != null) &&
                    this.playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (playlist != null)
               {
                  // AudioService is told before listeners get the broadcast, and a requested save
                  // runs last, so SAVED or ERROR_SAVING then replaces EXPANDED.
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  
                  if (playlist != null)
                  {
                     Intent localIntent = new Intent();
                     
                     localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
                     localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     this.broadcastManager.sendBroadcast(localIntent);
                  }
                  
                  if (saveAfterExpanding)
                     savePlaylist(playlist, filesFilename);
               }
               else if (this.status != PlaylistStatus.CANCELLED_EXPANDING)
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // savePlaylist sets SAVING again on the valid path; a null current playlist or a
            // missing filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            filename =
               intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand.
         }
      }
   }
   
   /**
    * Runs on the main thread as each intent arrives, before the worker takes it, so a cancel
    * reaches the job in progress: it sets the flag, cancels the loader and expander, and calls
    * stopSelf. The cancel intent still goes to super and is queued, and onHandleIntent does
    * nothing with it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         
         if (ACTION_CANCEL.equals(action))
         {
            this.cancelled = true;
            
            // Unlike onDestroy, this marks the loader cancelled even while saving.
            if (playlistLoader != null)
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            
            if (playlistExpander != null)
               playlistExpander.cancel();
            
            stopSelf();
         }
      }
      
      int result = super.onStartCommand(intent, flags, startId);
      
      return (result);
   }
}
