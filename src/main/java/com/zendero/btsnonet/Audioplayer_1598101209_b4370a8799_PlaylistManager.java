/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent picks the job from the intent action: LOAD goes
 * through loadPlaylist, EXPAND builds a new playlist from four string-array resources over the
 * static currentPlaylist, and SAVE writes currentPlaylist through a new PlaylistLoader. Every
 * status change is kept in a volatile field and also committed to private SharedPreferences, so
 * the static helpers can query progress from any ContextWrapper. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * is still busy.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598101209_b4370a8799_PlaylistManager extends IntentService {

	public static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101209_b4370a8799.PlaylistManager.action.CANCEL";
    /**
     * Volatile because the worker thread replaces it in loadPlaylist and savePlaylist while
     * onStartCommand and onDestroy read it and cancel it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
	public static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101209_b4370a8799.PlaylistManager.action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101209_b4370a8799.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101209_b4370a8799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101209_b4370a8799.PlaylistManager.action.EXPAND";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101209_b4370a8799.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101209_b4370a8799.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101209_b4370a8799.PlaylistManager.action.SAVE";
	/**
	 * Shared by every instance of the service: successful load and expand broadcasts replace it,
	 * and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
    public static final String BROADCAST_ERROR = "com.zendero.btsnonet.Audioplayer_1598101209_b4370a8799.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Reads the status that saveStatus persisted, from the same preferences file, and returns
     * UNKNOWN when the key was never written; Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101209_b4370a8799.PlaylistManager", MODE_PRIVATE);
		if (null != sp) {
			if (sp.contains("STATUS")) {
				String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = Enum.valueOf(PlaylistStatus.class, statusStr);
			}
		}
		return result;
    }
    /**
     * Returns the shared prefix of the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a
     * different prefix.
     */
    public static String getPrefix() {
        return "com.zendero.btsnonet.Audioplayer_1598101209_b4370a8799.PlaylistManager.";
    }
	public static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    /**
     * The most recent status, sent as EXTRA_STATUS in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";

    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1598101209_b4370a8799_PlaylistManager() {
		super("Audioplayer_1598101209_b4370a8799_PlaylistManager");
	}
    
    /**
     * The maximum age of 0 turns the age check in loadPlaylist off, whereas an intent that lacks
     * the extra falls back to 86400000 ms (24 h).
     */
    static Intent createLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101209_b4370a8799_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

    /**
     * Returns null when the load is cancelled, fails, is stale or throws, and the status then
     * tells which; a cancelled load leaves the status at LOADING for onHandleIntent to change.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;
        loader = new Playlist.PlaylistLoader();
    	if (null != loader) {
    		try {
                // The time is taken before loading so that the age is measured from the start of
                // the request, not from after the file read.
                long currentTimeMillis = System.currentTimeMillis();
        		loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a maximum of 86400000 and a timestamp 90000000 ms old, the age
                    // exceeds the limit, so STALE is set and null returned; a timestamp in the
                    // future gives a negative age and is also stale.
                    long ageMillis = currentTimeMillis - loader.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (0L < maxAgeMillis) {
                        if ((0L > ageMillis) || (maxAgeMillis < ageMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }
                    result = loader.createPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before any broadcast is sent, and before
                    // currentPlaylist is replaced in broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
      		} catch (FileNotFoundException e) {
      			setStatus(PlaylistStatus.NOT_FOUND);
      		} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return result;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename is left out of the error broadcast, because broadcastError skips
                // null, while an empty one is sent as is.
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                	Playlist loadedPl = loadPlaylist(filename, maxAgeMillis);
                    // A null result still passes here when nothing was cancelled, and
                    // broadcastPlaylistLoaded then sends NOT_LOADED with the STALE, NOT_FOUND or
                    // ERROR_LOADING status; cancellation is detected through the flag, the loader
                    // or an expander left from an earlier job.
                    if (!(cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled()))) {
                        broadcastPlaylistLoaded(loadedPl, filename);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
        	} else if (ACTION_EXPAND.equals(action)) {
        		Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
        		// Takes a snapshot of the shared playlist, so that a broadcast replacing it during
        		// the expansion does not change the input.
        		Playlist inputPlaylist = currentPlaylist;
                if (null == inputPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                	String playlistId = inputPlaylist.id;
            		// A missing resource extra yields 0, which getStringArray rejects with
            		// Resources.NotFoundException, so all four ids must be supplied.
            		int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// An empty filename turns saving off, but a null one does not, and
            		// savePlaylist then reports ERROR_SAVING for it.
            		final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, inputPlaylist.id);
                    } else if (null != inputPlaylist) {
                    	Resources res = getResources();
                    	if (null != res) {
                        	expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                        	if (null != expander) {
                        		String[] trackFiles = res.getStringArray(trackFilesResId);
                        		String[] trackTitles = res.getStringArray(trackTitlesResId);
                        		String[] trackDesc = res.getStringArray(trackDescriptionsResId);
                        		String[] trackTypes = res.getStringArray(trackTypesResId);
                        		expander.title = inputPlaylist.title;
                        		expander.description = inputPlaylist.description;
                        		expander.subtitle = inputPlaylist.subtitle;
                        		expander.artwork = inputPlaylist.artwork;
                        		// Metadata is copied from the input before addTracks, so the built
                        		// playlist keeps the input's id, name, title, subtitle,
                        		// description and artwork along with the new tracks.
                        		Playlist tmpPl = expander.addTracks(trackFiles, trackTitles, trackDesc, trackTypes).build();
                        		expandedPlaylist = tmpPl;
                        	}
                    	}
                    }
            		// Cancellation is checked after the build and before any status change or
            		// broadcast, so a cancelled expansion never replaces currentPlaylist or gets
            		// saved.
            		if ((null != expander) && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
            		}
                    if (null != expandedPlaylist) {
                    	// Order: the status becomes EXPANDED, AudioService is told, the broadcast
                    	// replaces currentPlaylist, and only then is the optional save run.
                    	setStatus(PlaylistStatus.EXPANDED);
                    	AudioService.onPlaylistExpanded(expandedPlaylist);
                    	broadcastPlaylistExpanded(expandedPlaylist);
                    	if (saveAfterExpanding) {
                    		savePlaylist(expandedPlaylist, filename);
                    	}
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                }
        	} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
            	// Saves the shared playlist rather than anything carried in the intent; a null
            	// playlist or a missing filename ends in ERROR_SAVING.
            	Playlist plToSave = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(plToSave, filename);
        	} else if (ACTION_CANCEL.equals(action)) {
        		// cancellation is handled in onStartCommand
        	}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the flags reach a job
        // already running on the worker; the loader is cancelled by setting its state directly.
        if(intent!= null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster has to exist before any intent is handled; onCreate runs before the
        // first onStartCommand.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Receivers tell the cause of the error from EXTRA_STATUS; the filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent localIntent = new Intent();
    	localIntent.setAction(BROADCAST_ERROR);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(EXTRA_STATUS, status.name());
    	if (null != filename) {
    		localIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (null != playlistId) {
    		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcaster.sendBroadcast(localIntent);
	}

    @Override
	public void onDestroy() {
        // a running save is left to finish
        if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isLoading() || (loader.isSaving()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only an expander that is still preparing or expanding is cancelled.
        if ((null != expander) && (expander.isPreparing() || (expander.isExpanding()))) {
            expander.cancel();
        }
        super.onDestroy();
	}

    private void savePlaylist(Playlist playlist, String filename) {
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a CANCEL that arrives during the save reaches
            // it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	/**
	 * Each change is committed synchronously, so readStatus in other components sees it as soon as
	 * this returns, at the cost of a disk write on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        saveStatus("STATUS", status);
	}
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101209_b4370a8799.PlaylistManager", MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    	Intent localIntent;
        if (null == playlist) {
        	localIntent = new Intent();
        	localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	localIntent.putExtra(EXTRA_STATUS, status.name());
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        	broadcaster.sendBroadcast(localIntent);
        } else {
        	localIntent = new Intent();
        	localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	// currentPlaylist is replaced before the broadcast goes out, so receivers that call
        	// getCurrentPlaylist get the new playlist.
        	setCurrentPlaylist(playlist);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	broadcaster.sendBroadcast(localIntent);
        }
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null != playlist) {
        	Intent localIntent = new Intent();
        	localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	setCurrentPlaylist(playlist);
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	broadcaster.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work without a
     * reference to the running service.
     */
    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }
    public static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Only onStartCommand sets this, and only to true, so it stays set for the rest of this
     * service instance and later queued jobs also see a cancellation.
     */
    private volatile boolean cancelled;

    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

}
