/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the branch in onHandleIntent from the Intent's action string. Each step records a
 * PlaylistStatus twice: in the volatile status field and in private shared preferences, so the
 * static isLoading, isExpanding and isSavingOrExpanding checks can read progress without a service
 * instance. Results go out as local broadcasts carrying a filename, a playlist id or a status
 * name. A successful load or expand also stores the playlist in the static currentPlaylist, which
 * later expand and save requests read. A cancel request arrives through onStartCommand and flags
 * the active loader and expander, and the worker checks them after each stage.
 */
package com.zendero.btsnonet;

import static com.zendero.btsnonet.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.zendero.btsnonet.Playlist.PlaylistExpander;
import com.zendero.btsnonet.Playlist.PlaylistLoader;
import com.zendero.btsnonet.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService
 */
public class Audioplayer_1598101207_651661f067_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance. It is written by setCurrentPlaylist and by
	 * the loaded and expanded broadcasts, and read by the EXPAND and SAVE branches.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker, and cancellation is passed between them through these
	 * fields.
	 */
	private volatile PlaylistLoader storage = null;
	private volatile PlaylistExpander expander = null;
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile boolean cancelled = false;
	/**
	 * Set in onCreate, and every broadcast method dereferences it without a null check, so
	 * broadcasts can only be sent after onCreate.
	 */
	private LocalBroadcastManager broadcaster = null;
	
	/**
	 * The status is stored under PREFS_KEY_STATUS as the enum constant's name, and readStatus
	 * turns it back with valueOf.
	 */
	private static final String PREFS_STORE = "com.zendero.btsnonet.Audioplayer_1598101207_651661f067.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";	

	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL is handled in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101207_651661f067.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101207_651661f067.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101207_651661f067.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101207_651661f067.PlaylistManager.action.CANCEL";

	private static final String AA_BROADCAST_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101207_651661f067.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String AA_BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101207_651661f067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String AA_BROADCAST_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101207_651661f067.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String AA_BROADCAST_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101207_651661f067.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String AA_BROADCAST_ERROR = "com.zendero.btsnonet.Audioplayer_1598101207_651661f067.PlaylistManager.broadcast.ERROR";

	/**
	 * These extra keys use a shorter prefix than the action and broadcast strings, so they do not
	 * start with getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Constructor
	 */
	public Audioplayer_1598101207_651661f067_PlaylistManager() {
		super("Audioplayer_1598101207_651661f067_PlaylistManager");		
	}
	
	/*
	 * getActionPrefix()
	 */
	public static String getActionPrefix() {
		// This is the common prefix of every ACTION_ and AA_BROADCAST_ constant in this class.
		return "com.zendero.btsnonet.Audioplayer_1598101207_651661f067.PlaylistManager.";
	}
	
	/*
	 * createLoadIntent()
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent result = new Intent(ctx, Audioplayer_1598101207_651661f067_PlaylistManager.class);
		result.setAction(ACTION_LOAD);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a playlist of any age, unlike the 24-hour
		// default used when this extra is absent.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/*
	 * loadPlaylist()
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns a playlist only when it loads without cancel or error and is fresh. Every other
		// outcome returns null and leaves the reason in status.
		Playlist result = null;
		// Create our playlist storage helper...
		storage = new PlaylistLoader();
		if (null == storage) {
			return result;
		}
		// Try to load the given filename...
		try {
			long before = System.currentTimeMillis();
			storage.load(this, filename);
			// On cancellation no status is set here, so status stays LOADING and the caller decides
			// what to report. A loader error sets ERROR_LOADING.
			if (!storage.isCancelled() && !storage.hasError()) {
				// Example: with maxAge 86,400,000 and a stored timestamp 3,600,000 ms before the
				// load started, delta is 3,600,000 and the playlist is FRESH. With a timestamp 25
				// hours old, it is STALE and null is returned. A timestamp later than before makes
				// delta negative, which also counts as STALE unless maxAge is 0 or less.
				long delta = before - storage.timestamp;
				if (maxAgeMillisecs <= 0 || (delta >= 0 && delta <= maxAgeMillisecs)) {
					// Playlist is fresh.
					result = storage.getPlaylist(this);
					setStatus(FRESH);
					// AudioService is told about the playlist before the service broadcasts it.
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(STALE);
				}
			} else if (storage.hasError()) {
				setStatus(ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// gets NOT_FOUND instead of ERROR_LOADING.
			setStatus(NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(ERROR_LOADING);
		}
		return result;
	}
	
	/*
	 * readStatus()
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				String statusStr = prefs.getString(PREFS_KEY_STATUS, UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		return result;
	}
	
	/*
	 * setCurrentPlaylist()
	 */
	static void setCurrentPlaylist(Playlist p) {
		// Lets other code seed the playlist that later EXPAND and SAVE requests work on.
		currentPlaylist = p;
	}

	/*
	 * savePlaylist()
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an
		// error broadcast. So does an IOException from the loader. Only a completed save reaches
		// SAVED and the saved broadcast.
		boolean success = true;
		if (null != p && null != filename && !"".equals(filename)) {
			setStatus(SAVING);
			storage = new PlaylistLoader(p);
			if (null == storage) {
				return;
			}
			try {
				storage.save(this, filename);
			} catch (IOException ioe) {
				success = false;
				ioe.printStackTrace();
			}
			if (success) {
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/*
	 * setStatus()
	 */
	private void setStatus(PlaylistStatus s) {
		// The broadcast methods read the in-memory status, so callers set the status before they
		// broadcast. That way the status name sent out matches the outcome.
		status = s;
		saveStatus(PREFS_KEY_STATUS, s);
	}
	/*
	 * saveStatus()
	 */
	private void saveStatus(String tag, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(tag, status.name());
				// commit writes synchronously, so the static status checks see the new value as
				// soon as setStatus returns. That blocking write happens on the worker thread
				// here.
				editor.commit();
			}
		}
	}
	
	/*
	 * getCurrentPlaylist()
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * broadcastPlaylistLoaded()
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		// A null playlist sends nothing and leaves currentPlaylist unchanged.
		if (null == playlist) {
			return;
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AA_BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);		
	}
	
	/*
	 * broadcastPlaylistNotLoaded()
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AA_BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why no playlist came back, for example STALE, NOT_FOUND
		// or ERROR_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/*
	 * broadcastPlaylistSaved()
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AA_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);		
	}
	
	/*
	 * broadcastPlaylistExpanded()
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (null == playlist) {
			return;
		}		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AA_BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);		
	}

	/*
	 * broadcastError()
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AA_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/*
	 * isExpanding()
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == EXPANDING;
	}
	
	/*
	 * isLoading()
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as loading.
		return (status == LOADING || status == EXPANDING);
	}

	/*
	 * isSavingOrExpanding()
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == SAVING || status == EXPANDING);
	}
	
	@Override
	public void onCreate() {
		// Called by the system when the service is first created.  Do not call this method directly.
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Called by the system to notify a Service that it is no longer used and is being removed.		
		if (status != SAVING && null != storage && (storage.isPending() || storage.isRunning())) {
			// Cancel the task...	    		
			storage.state = LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This method is invoked on the worker thread with a request to process.
		if (null == intent) {
			// The system can deliver a null intent, and it is ignored.
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is checked, so readers see activity at once.
			// An empty or missing filename then becomes ERROR_LOADING.
			setStatus(LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default max age is 24 hours.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (null == filename || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist result = loadPlaylist(filename, maxAge);
			// Cancellation is checked before the null result, because a cancelled load also
			// returns null and leaves status at LOADING. Here it is turned into CANCELLED_LOADING.
			if (cancelled || (null != storage && storage.isCancelled()) || (null != expander && expander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (null == result) {
				// A null result without cancellation means loadPlaylist has already set STALE,
				// NOT_FOUND or ERROR_LOADING, and the broadcast carries that status.
				broadcastPlaylistNotLoaded(filename);
				return;
			}
			broadcastPlaylistLoaded(filename, result);			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);
			Playlist result = null;
			Playlist param = currentPlaylist;
			// Expanding needs a current playlist from an earlier load, an earlier expand or
			// setCurrentPlaylist.
			if (null == param) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String paramId = param.id;
			// A missing resource id stays 0, which getStringArray rejects by throwing
			// Resources.NotFoundException.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, because "".equals(null) is false. savePlaylist
			// then records ERROR_SAVING for it.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, param.id);
			} else {
				Resources res = getResources();
				if (null != res) {
					expander = new PlaylistExpander(param.id, param.name);
					if (null != expander) {
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descriptions = res.getStringArray(descId);
						String[] types = res.getStringArray(typesId);
						PlaylistExpander currentExpander = expander;
						currentExpander.description = param.description;
						currentExpander.imageUrl = param.imageUrl;
						currentExpander.author = param.author;
						currentExpander.homeUrl = param.homeUrl;
						result = currentExpander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
			// Check if the task was cancelled...
			if (null != expander && expander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, paramId);
			} else if (null != result) {
				// The expanded broadcast also makes result the current playlist, and the optional
				// save then writes that same result.
				setStatus(EXPANDED);
				AudioService.onPlaylistExpanded(result);
				broadcastPlaylistExpanded(result);
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			} else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, paramId);										
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVE writes whatever currentPlaylist holds. savePlaylist reports ERROR_SAVING if it
			// is null.
			setStatus(SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called by the system every time a client explicitly starts the service by calling Context.startService(Intent), 
		// providing the arguments it supplied and a unique integer token representing the start request.  
		// Do not call this method directly.
		if (null != intent) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent processes requests
			// one at a time, so a queued cancel would wait until the busy work ended.
			// super.onStartCommand still queues the intent, and onHandleIntent matches no branch
			// for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != storage) {
					// Cancel the task...	    		
					storage.state = LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels a loader or expander that is
				// still pending or running.
				stopSelf();
			}			
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
