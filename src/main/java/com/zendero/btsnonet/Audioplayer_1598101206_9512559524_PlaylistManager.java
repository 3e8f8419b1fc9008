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
 * Each intent is handled one at a time on a worker thread. Cancel requests are caught in
 * onStartCommand on the main thread, so they reach a job that is already running. The status is
 * stored in SharedPreferences so the static is... checks can read it from any component.
 */
public class Audioplayer_1598101206_9512559524_PlaylistManager extends IntentService
{
    /**
     * Prefix for actions and broadcasts only. Extras use a separate fixed prefix, so receivers
     * must match both strings exactly.
     */
    private static final String PAC = "com.zendero.btsnonet.Audioplayer_1598101206_9512559524.PlaylistManager.";

 // various intent actions and extras
    public static final String ACTION_LOAD = PAC + "action.LOAD";
    public static final String ACTION_EXPAND = PAC + "action.EXPAND";
    public static final String ACTION_SAVE = PAC + "action.SAVE";
    public static final String ACTION_CANCEL = PAC + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
    public static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID"; 
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
    public static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS"; 
    public static final String BROADCAST_PLAYLIST_LOADED = PAC + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PAC + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PAC + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PAC + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PAC + "broadcast.ERROR";
    
    // keys for SharedPreferences
    private static final String STATUS_KEY = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true. Once a cancel arrives, every later load or expand handled by this
     * service instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    
    // the current playlist
    private static Playlist currentPlaylist = null;

    public Audioplayer_1598101206_9512559524_PlaylistManager() {
        super("Audioplayer_1598101206_9512559524_PlaylistManager");
    }

 /**
  * Utility method for creating an Intent with {@link #ACTION_LOAD}.
  * @param pContext the context from which the IntentService is to be launched.
  * @param pFilename the name of the playlist file whose contents are to be loaded
  * @return an Intent with {@value #ACTION_LOAD} as action and a filename as extra.
  */
    static Intent createLoadIntent(Context pContext, String pFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, pContext, Audioplayer_1598101206_9512559524_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pFilename);
        // no maximum age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	* Loads a playlist from a file.
	* @param pFilename the name of the playlist file whose contents are to be loaded
	* @param pMaxAgeMilliseconds the maximum number of milliseconds since the last-modified time stamp of the file that 
	* are towards the current system time for the file to qualify as fresh (= loadable). If 0, there is no maximum.
	* @return the loaded playlist object (or null if some problem has occurred during loading)
	*/
	private Playlist loadPlaylist(final String pFilename, final long pMaxAgeMilliseconds)
	{
		Playlist result = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from when the load started,
				// not when it finished.
				long now = System.currentTimeMillis();
				this.loader.load(this, pFilename);
				if (!this.loader.isCancelled() && !loader.hasError())
				{
					long age = now - loader.lastModified;
					// With a limit set, a negative age (timestamp in the future) also counts as
					// stale. Example: limit 86400000 and lastModified 90000000 ms before now gives
					// STALE.
					if ((pMaxAgeMilliseconds > 0) && ((age < 0) || (age > pMaxAgeMilliseconds)))
						errorStatus = PlaylistStatus.STALE;
					else
					{
						// Status becomes FRESH only here. If the loader is cancelled or has an
						// error, no status is set, and the caller's LOADING stays stored.
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller stores currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay above the IOException one, because FileNotFoundException is
				// a subclass and the reverse order does not compile.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				errorStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			if (errorStatus != null)
			{
				setStatus(errorStatus);
			}
		}
		return result;
	}
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get it.
	 */
	private void broadcastSaved(String pFilename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, pFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String pFilename, final String pPlaylistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (pFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, pFilename);
		if (pPlaylistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    private void storeStatus(final String pKey, final PlaylistStatus pStatus)
    {
        // Mode 0 is MODE_PRIVATE. The file name must match the one in readStatus.
        SharedPreferences sp = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101206_9512559524.PlaylistManager", 0);
        if (sp != null)
        {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null)
            {
                spEditor.putString(pKey, pStatus.name());
                // commit() writes synchronously, so the new status is visible to readers as soon
                // as setStatus returns.
                spEditor.commit();
            }
        }
    }

  /**
   * set the playlist's status (a new playlist is being loaded, an existing one is being expanded, etc.)
   * and persist this to disk
   * @param pStatus the new status value
   */
    private void setStatus(final PlaylistStatus pStatus)
    {
        // The field is set before persisting, so broadcasts sent right after carry the new value.
        this.status = pStatus;
        storeStatus(STATUS_KEY, pStatus);
    }

  /**
   * read the playlist status stored in the shared preferences
   * @param pContextWrapper the context from which to read
   * @return the status or {@link PlaylistStatus#UNKNOWN} if no status is currently stored
   */
    static PlaylistStatus readStatus(final ContextWrapper pContextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = pContextWrapper.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101206_9512559524.PlaylistManager", 0);
        if ((sp != null) && sp.contains(STATUS_KEY))
            result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * return the prefix for static members and strings related to the PlaylistManager
     * @return {@value #PAC}
     */
    public static String getPrefix()
    {
        return Audioplayer_1598101206_9512559524_PlaylistManager.PAC;
    }
  
	/**
	* store the passed playlist statically for later access
	* @param pPlaylist the playlist to store statically
	*/
	static void setCurrentPlaylist(final Playlist pPlaylist)
	{
		// Written without synchronization, both from here and from the worker thread.
		currentPlaylist = pPlaylist;
	}
	
	/**
	* save the passed playlist to the given file and broadcast the result
	* @param pCurrentPlaylist the playlist to save
	* @param pFilename the name of the file to save to
	*/
	private void savePlaylist(Playlist pCurrentPlaylist, final String pFilename)
	{
	    // A null playlist or a null or empty filename gives ERROR_SAVING without touching storage.
	    if ((pCurrentPlaylist == null) || (pFilename == null) || ("".equals(pFilename)))
	    {
	      setStatus(PlaylistStatus.ERROR_SAVING);
	      broadcastError(pFilename, null);
	    }
	    else
	    {
	        setStatus(PlaylistStatus.SAVING);
	        // This replaces the loader field. onDestroy leaves it running while status is SAVING.
	        loader = new Playlist.PlaylistLoader(pCurrentPlaylist);
	        if (loader != null)
	        {
	            try
	            {
	                loader.save(this, pFilename);
	                // SAVED is set only if save() returned without an IOException.
	                setStatus(PlaylistStatus.SAVED);
	                broadcastSaved(pFilename);
	            }
	            catch (IOException e)
	            {
	                e.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(pFilename, null);
	            }
	        }
	    }
	}
    
  /**
   * get the playlist currently loaded or expanded by the PlaylistManager, if any
   * @return the playlist currently loaded or expanded by the PlaylistManager, or null if the latter is not in
   * a state where such a playlist would exist
   */
    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

  /**
   *  
   * @param pContextWrapper the context from which the current status is read
   * @return true if we are currently expanding a playlist, else false
   */
  static boolean isExpanding(final ContextWrapper pContextWrapper)
  {
    // Reads the persisted status, which stays stored until the next setStatus, even across service
    // instances.
    return (readStatus(pContextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   *  
   * @param pContextWrapper the context from which the current status is read
   * @return true if we are currently loading or expanding a playlist, else false
   */
  static boolean isLoadingOrExpanding(final ContextWrapper pContextWrapper)
  {
    PlaylistStatus theStatus = readStatus(pContextWrapper);
    return ((theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING));
  }

  /**
   *  
   * @param pContextWrapper the context from which the current status is read
   * @return true if we are currently saving or expanding a playlist, else false
   */
  static boolean isSavingOrExpanding(final ContextWrapper pContextWrapper)
  {
    PlaylistStatus theStatus = readStatus(pContextWrapper);
    return ((theStatus == PlaylistStatus.SAVING) || (theStatus == PlaylistStatus.EXPANDING));
  }
  
  @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

  @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
    {
        boolean cancelCommand = false;
        if (pIntent != null)
        {
            String action = pIntent.getAction();
            cancelCommand = ACTION_CANCEL.equals(action);
            if (cancelCommand)
            {
                // Set on the main thread while onHandleIntent may be running. The worker sees it
                // on its next check.
                cancelled = true;
                if (loader != null)
                  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Calling super queues the intent, cancel included. onHandleIntent then ignores
        // ACTION_CANCEL.
        return super.onStartCommand(pIntent, pFlags, pStartId);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Pending or running loads and expansions are
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending()|| expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent pIntent)
    {
        if (pIntent != null)
        {
            final String action = pIntent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// Persisted before the filename is checked, so readers see LOADING at once.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = pIntent.getStringExtra(EXTRA_FILENAME);
            	// The default of 86400000 ms is 24 hours. createLoadIntent passes 0 instead,
            	// meaning no limit.
            	long maxAgeMilliseconds = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            	if ((filename == null) || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else
            	{
              		Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
              		// Any of the three cancel sources discards the result, even one arriving after
              		// loading finished.
              		if (!cancelled && ((loader == null) || !loader.isCancelled()) && 
              				((expander == null) || !expander.isCancelled()))
              		{
                    	if (loadedPlaylist != null)
                    	{
                    		Intent broadcastIntent = new Intent();
                    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = loadedPlaylist;
                    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    		broadcastManager.sendBroadcast(broadcastIntent);
                    	}
                    	else
                    	{
                    		Intent broadcastIntent = new Intent();
                    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    		// or LOADING.
                    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    		broadcastManager.sendBroadcast(broadcastIntent);
                    	}
            		}
            		else
            		{
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
            		}
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist expandedPlaylist = null;
				// This local shadows the static field. Line 414 qualifies the name to write the
				// static.
				Playlist currentPlaylist = Audioplayer_1598101206_9512559524_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					// Callers must pass all four resource ids. 0 is never a valid resource id for
					// getStringArray.
					int filesResID = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = pIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);								
						expandedPlaylist = null;
					}
					else if (currentPlaylist != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// The expander takes id, title and the metadata below from the current
							// playlist.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null)
							{
			        			String[] filesStringArray = r.getStringArray(filesResID);
			        			String[] titlesStringArray = r.getStringArray(titlesResID);
			        			String[] descriptionsStringArray = r.getStringArray(descriptionsResID);
								String[] typesStringArray = r.getStringArray(trackTypesResID);
								expander.creator = currentPlaylist.creator;
								expander.info = currentPlaylist.info;
								expander.annotation = currentPlaylist.annotation;
								expander.image = currentPlaylist.image;
								expandedPlaylist = expander.setTracks(filesStringArray, titlesStringArray, 
										descriptionsStringArray, typesStringArray).expand();
							}
						}
					}
					// The expander's own cancel flag is checked first, so a cancel during expand()
					// wins even if a playlist was returned.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);								
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
                    	if (expandedPlaylist != null)
                    	{
                    		Intent broadcastIntent = new Intent();
                    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							Audioplayer_1598101206_9512559524_PlaylistManager.currentPlaylist = expandedPlaylist;
                    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    		broadcastManager.sendBroadcast(broadcastIntent);
                    	}

						// Runs in the same worker call, after the EXPANDED broadcast, and moves
						// the status on through SAVING.
						if (saveAfterExpanding)
	                        savePlaylist(expandedPlaylist, filename);
					}
              		else
              		{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylist.id);								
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
            	setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, whether loaded or expanded.
				Playlist currentPlaylist = Audioplayer_1598101206_9512559524_PlaylistManager.getCurrentPlaylist();
            	String filename = pIntent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

}
