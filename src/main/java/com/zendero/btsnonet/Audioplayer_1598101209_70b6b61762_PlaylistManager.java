package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1598101209_70b6b61762_PlaylistManager extends IntentService {
  /** Manager Actions */
  private static final String PREFIX = "com.zendero.btsnonet.Audioplayer_1598101209_70b6b61762.PlaylistManager.";
  /**
   * getPrefix() works during static initialization only because PREFIX is a compile-time constant
   * and is set before these fields.
   */
  private static final String ACTION_LOAD = getPrefix()+"action.LOAD";
  private static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
  private static final String ACTION_SAVE = getPrefix()+"action.SAVE";
  private static final String ACTION_CANCEL = getPrefix()+"action.CANCEL";

  /** Extra Bundle keys */
  private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** Broadcasts */
  private static final String ACTION_ERROR = getPrefix()+"broadcast.ERROR";
  private static final String ACTION_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";  
  private static final String ACTION_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";

  /**
   * The status is kept in this preferences file so the static isLoading/isSaving/isExpanding
   * checks can read it without the service instance.
   */
  private static final String PLAYLIST_MANAGER_PREFS = "com.zendero.btsnonet.Audioplayer_1598101209_70b6b61762.PlaylistManager"; 
  private static final String PREF_STATUS = "STATUS";  
  /**
   * Every broadcast carries this category, so receivers' IntentFilters must list it too or they
   * will not match.
   */
  private static final String CATEGORY_ADDITIONAL = "android.intent.category.DEFAULT";
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
   * runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never reset, so it covers all later work in this service
   * instance.
   */
  private volatile boolean cancelled;
  
  private LocalBroadcastManager broadcastManager;
  // Static
  private static Playlist currentPlaylist;
  
  public Audioplayer_1598101209_70b6b61762_PlaylistManager() {
    super("Audioplayer_1598101209_70b6b61762_PlaylistManager");
  }
  
  /**
   * Returns an intent to load the given playlist file.<br>
   * The "Playlist Loaded" or "Playlist Not Loaded" broadcasts will be sent upon completion.
   * @param context The context to use
   * @param fileName The filename of the playlist
   * @return The Intent
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD , null, context, Audioplayer_1598101209_70b6b61762_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A max age of 0 turns off the age check, so a load intent from here accepts a file of any
    // age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads the previously saved playlist file, if and only if its age is less than
   * the maximum age or if the maximum age is not positive.
   * @param fileName The filename of the playlist
   * @param maxAgeInMillisecs The max age in milliseconds. Only used if greater
   * than zero.
   * @return The loaded playlist object. Could be null.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null) {      
      try {
        long now = System.currentTimeMillis();
        long age;
        loader.open(this, fileName);
        
        if (!loader.isCancelled() && !loader.hasError()) {
          age = now - loader.timestamp;
          // A negative age means the saved timestamp is in the future, and it counts as stale.
          // Example: with a one-day max (86,400,000 ms), a file saved 25 h ago (90,000,000 ms) is
          // STALE and null is returned.
          if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {         
            setStatus(PlaylistStatus.STALE);
            return playlist; }
          
          // Runs only when the loader is neither cancelled nor in error. Otherwise null is
          // returned and the status is left as the caller set it.
          playlist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          
          // Hand the loaded playlist to the audio service
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException e) {
        // This catch must stay before IOException, because FileNotFoundException is a subclass and
        // would otherwise never be reached.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }   
    }
    return playlist;
  }
 
  /**
   * Retrieves the playlist loder status from the shared preferences
   * @param service The service to read the preferences from
   * @return The PlaylistStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper service) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;    
    SharedPreferences prefs = service.getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
    // The stored string must name a PlaylistStatus constant, since valueOf throws on any other
    // name.
    if (prefs != null && prefs.contains(PREF_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())); 
return status;
  }
  
  /**
   * Returns the prefix to be used in intent actions and broadcasts
   * @return String containing the prefix
   */
  public static String getPrefix() {
    return PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Saves the given playlist to the given file.<br>
   * @param playlist The playlist
   * @param fileName The filename of the playlist
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    // A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
    // broadcast.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return; }
      
    // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is not
    // marked cancelled.
    setStatus(PlaylistStatus.SAVING);    
    loader = new Playlist.PlaylistLoader(playlist);
   
    if (loader == null) return;    
    try {
      loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(fileName);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  /**
   * Updates the current status of the playlist loader
   * @param status The PlaylistStatus
   */
  private void setStatus(PlaylistStatus status) {
    // Keeps the in-memory status used in broadcasts and the persisted copy read by the static
    // checks in step.
    this.status = status; 
    saveStatus(PREF_STATUS, status); }

  private void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(CATEGORY_ADDITIONAL);
    intent.putExtra(EXTRA_FILENAME, fileName);    
    broadcastManager.a(intent); }  
  /**
   * Saves the current status of the playlist loader into the shared preferences
   * @param key The preference key
   * @param value The PlaylistStatus
   */
  private void saveStatus(String key, PlaylistStatus value) {    
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit() writes synchronously, so a readStatus right after sees the new value.
        editor.commit();}}}
  
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(CATEGORY_ADDITIONAL);
    // Receivers read the failure kind from this extra, so setStatus must come before every
    // broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
    intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.a(intent);  }

  /**
   * Returns the current playlist, if any
   * @return The current Playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reports if the playlist loader is expanding a playlist
   * @param service The service
   * @return True if it's expanding
   */
  static boolean isExpanding(ContextWrapper service) {
    PlaylistStatus status = readStatus(service);
    return (status == PlaylistStatus.EXPANDING);   }

  /**
   * Reports if the playlist loader is loading a playlist
   * @param service The service
   * @return True if it's loading
   */
  static boolean isLoading(ContextWrapper service) {
    PlaylistStatus status = readStatus(service);
    // EXPANDING counts as loading, and isSaving counts it too.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); }

  /**
   * Reports if the playlist loader is saving a playlist
   * @param service The service
   * @return True if it's saving
   */
  static boolean isSaving(ContextWrapper service) {
    PlaylistStatus status = readStatus(service);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); }
 
  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasting depends on this, so no broadcast may be sent before onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

 
  @Override
  public void onDestroy() {
    // A running save is never cancelled here. Only a load or an expansion is stopped.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }}
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel(); } 
    super.onDestroy(); }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is recorded before the file name is checked, so a bad name still passes through
        // LOADING on its way to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        // The one-day default applies only when the extra is absent. createLoadIntent always sends
        // 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return; }
        
        Playlist playlist = loadPlaylist(fileName, maxAge); 

 
        // Checked after loading, so a CANCEL that arrives during the load discards the result even
        // if it succeeded.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return; }

            
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(ACTION_PLAYLIST_LOADED);
          broadcast.addCategory(CATEGORY_ADDITIONAL);
          // Set before the broadcast so receivers calling getCurrentPlaylist see the new playlist.
          setCurrentPlaylist(playlist);          
    
          broadcast.putExtra(EXTRA_FILENAME, fileName);   
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.a(broadcast); }
        else {
          Intent broadcast = new Intent();
          broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(CATEGORY_ADDITIONAL);
          // Carries STALE, NOT_FOUND, ERROR_LOADING or the unchanged LOADING, so receivers can
          // tell the causes apart.
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.a(broadcast); }} 
      else if (ACTION_EXPAND.equals(action)) {       
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Read once, because currentPlaylist is static and can be replaced while the expansion
        // runs.
        Playlist oldPlaylist = currentPlaylist;
        String oldId = null;
        
        int filesResId; 
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        boolean saveAfterExpanding;
        String fileName;
        if (oldPlaylist != null) {
          oldId = oldPlaylist.id;
          // The caller must supply all four array resource ids. Each defaults to 0, which
          // getStringArray cannot resolve.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);          
          fileName = intent.getStringExtra(EXTRA_FILENAME);
          // An empty name turns saving off. A null name still passes here and then ends as
          // ERROR_SAVING inside savePlaylist.
          saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);         
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          }          
          else if (oldPlaylist != null) {
            Resources res = getResources();
            if (res != null) {         
              // The expanded playlist keeps the old id and name, and lines below copy its author,
              // genre, description and artwork.
              this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
              if (this.expander != null) {
                String[] fileNames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes  = res.getStringArray(trackTypesResId);
                expander.author = oldPlaylist.author;
                expander.genre = oldPlaylist.genre;
                expander.description = oldPlaylist.description;
                expander.artwork = oldPlaylist.artwork;
          
                playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
              }        
          
            }
          }
          // Checked after build so that a cancel during addTracks discards the result.
          if (expander != null && expander.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, oldId); }
          else if (playlist != null) {              
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
           
            if (playlist != null) {
              // Broadcast update
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcast.addCategory(CATEGORY_ADDITIONAL);
              // The current playlist is replaced before the broadcast so receivers see the
              // expanded one.
              setCurrentPlaylist(playlist);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.a(broadcast); }
            
            // The save reports on its own through the SAVED or error broadcast, after the EXPANDED
            // broadcast.
            if (saveAfterExpanding)
              savePlaylist(playlist, fileName); }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);    
            broadcastError(null, oldId); }
        }
        else {
          // There is no current playlist to expand, so the error carries no id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);    
          broadcastError(null, null); }} 
        
      else if (ACTION_SAVE.equals(action)) {       
        setStatus(PlaylistStatus.SAVING);   
        // Saves whatever playlist is current. If there is none, the result is ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME)); } 
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      } } }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();       
      // Handled here on the main thread because onHandleIntent runs intents one at a time. A
      // queued CANCEL would only run after the work it should stop.
      if (ACTION_CANCEL.equals(action)) {  
        cancelled = true;
       
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        if (expander != null)
          expander.cancel();
         
        stopSelf(); }}
         
   // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
   return super.onStartCommand(intent, flags, startId); }; 
}
