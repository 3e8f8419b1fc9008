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
 * Handles LOAD, EXPAND and SAVE intents one at a time on a worker thread. Results go out as local
 * broadcasts, and the last status is kept in shared preferences.
 */
public class Audioplayer_1598101196_e0bc424ec6_PlaylistManager extends IntentService {

	// Action to load the specified playlist file
	public static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101196_e0bc424ec6.PlaylistManager.action.LOAD";

	// Action to expand a playlist
	public static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101196_e0bc424ec6.PlaylistManager.action.EXPAND";

	// Action to save a playlist
	public static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101196_e0bc424ec6.PlaylistManager.action.SAVE";

	// Action to cancel any running process
	public static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101196_e0bc424ec6.PlaylistManager.action.CANCEL";

	// Intent extra containing the playlist filename, which will be used for loading/saving
	public static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";

    // Maximum age in milliseconds. If a playlist file is older then the playlist will not be used
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Array Resource ID for a string array containing the files of a playlist
	public static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";

	// Array Resource ID for a string array containing the titles of the audio files
	public static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";

	// Array Resource ID for a string array containing the descriptions of the audio files
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// Array Resource ID for a string array containing the track types of the audio files
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// If set, the expanded playlist will be saved
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast action for a successfully loaded playlist
	public static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101196_e0bc424ec6.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Broadcast action to indicate that an expanded playlist was created
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101196_e0bc424ec6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Broadcast action to indicate that a playlist could not be loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101196_e0bc424ec6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast action to indicate that a playlist was saved
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101196_e0bc424ec6.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Broadcast action to indicate an error
	public static final String BROADCAST_ERROR = "com.zendero.btsnonet.Audioplayer_1598101196_e0bc424ec6.PlaylistManager.broadcast.ERROR";

	// Additional information added to broadcast intents containing the playlist ID
	public static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

	// Additional information added to broadcast intents referring the status of the playlist
	public static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";

	// Preference file for service status
	public static final String SHARED_PREFS = "com.zendero.btsnonet.Audioplayer_1598101196_e0bc424ec6.PlaylistManager";

	// Key for status of service in shared preferences
	private static final String PREF_STATUS = "STATUS";

	// Default maximum age of a playlist (24 hours)
	private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Static so the playlist outlives this service instance, which stops itself once its queue is
     * empty. Only a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    // Status of the manager
    private volatile PlaylistStatus status;

    // Loads and saves playlist files
    private volatile Playlist.PlaylistLoader ioTask;

    // Used to expand playlist
    private volatile Playlist.PlaylistExpander expander;

    // Local broadcasts
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread and read on the worker thread, hence volatile. It is never reset, so
     * every intent this instance handles after a cancel is reported as cancelled.
     */
    private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();

		status = PlaylistStatus.UNKNOWN;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a task that is
	 * already running. The CANCEL intent itself still goes to the queue through super.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null) {
			String action = i.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (ioTask != null) {
					ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}

    @Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish.
		if ((status != PlaylistStatus.SAVING) && (ioTask != null) && (ioTask.isPending() || ioTask.isRunning())) {
			ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Resources res;
			if (ACTION_LOAD.equals(action)) {
				// Load the specified playlist
				setStatus(PlaylistStatus.LOADING);
				Playlist p = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the default, a file older than 24 hours is rejected; 0 or less turns the
                // age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if ((filename != null) && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
					return;
				}
				// A cancel wins even if the file loaded: no LOADED broadcast is sent and
				// currentPlaylist is not replaced.
				if (cancelled || ((ioTask != null) && ioTask.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
					return;
				}
				// When p is null, status already holds the reason from loadPlaylist, such as
				// STALE, NOT_FOUND or ERROR_LOADING.
				if (p != null) {
					broadcastLoadedPlaylist(filename, p);
				} else {
					// Notify of failed load
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				boolean saveExpanded = false;
				Playlist newPlaylist = null;
				// Read the static field once, so a concurrent replacement cannot change the
				// playlist halfway through the expand.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = originalPlaylist.id;
                // All four array IDs are required, because Resources.getStringArray throws for ID
                // 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = (String) intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                saveExpanded = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					res = getResources();
					if (res != null) {
						expander = createPlaylistExpander(originalPlaylist);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets newPlaylist. The broadcast below makes it current, and
					// the save takes it explicitly.
					AudioService.onPlaylistExpanded(newPlaylist);
					broadcastExpandedPlaylist(newPlaylist);
					if (saveExpanded) {
						// Save the expanded playlist
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if it is null, ERROR_SAVING is broadcast.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling any waiting or running I/O tasks has been done in onStartCommand()
			}
		}
	}

	// Store the status under the given key in the shared preferences
	private void putStatusPref(String name, PlaylistStatus status) {
		// Mode 0 is private. commit() writes synchronously, so getStatus() sees the new value
		// immediately.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, which outlives the service. If the process died mid-task, a busy
	 * status such as LOADING may remain.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, 0);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1598101196_e0bc424ec6_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Keeps the field and the preference in step; the broadcasts read the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, this.status);
	}

	// Load the specified playlist file
	private Playlist loadPlaylist(String filename, long maxAge) {

		// The time is taken before loading, so a slow read does not add to the file's age.
		long start = System.currentTimeMillis();
		Playlist p = null;

		ioTask = new Playlist.PlaylistLoader();

		if (ioTask == null) {
			return null;
		}
		try {
			ioTask.load(this, filename);
			if (ioTask.isCancelled() || ioTask.hasFailed()) {
				if (ioTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return p;
			}
			long age = start - ioTask.timestamp;
			// A timestamp in the future also counts as stale. For example, with maxAge 86400000 a
			// file written 25 hours earlier has age 90000000 and is rejected.
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				// File too old
				setStatus(PlaylistStatus.STALE);
				return p;
			}
			p = ioTask.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}

	// Create a playlist expander that takes over the settings of the specified playlist
	private Playlist.PlaylistExpander createPlaylistExpander(Playlist p) {
		if (p == null) {
			return null;
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(p.id, p.name);
		if (expander != null) {
			expander.currentTrack = p.currentTrack;
			expander.shuffle = p.shuffle;
			expander.position = p.position;
			expander.repeat = p.repeat;
		}
		return expander;
	}

	// Save the specified playlist under the specified filename
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or playlist is reported as ERROR_SAVING with no write
		// attempted.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again here because the EXPAND path calls this method too. While SAVING, onDestroy
		// does not cancel ioTask.
		setStatus(PlaylistStatus.SAVING);
		ioTask = new Playlist.PlaylistLoader(playlist);
		if (ioTask == null) {
			return;
		}
		try {
			ioTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
		if (playlist != null) {
			// Notify of successful load, returning the loaded playlist
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced only when a load succeeded.
			currentPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastExpandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			// Notify about the expanded playlist
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Store the expanded playlist as the current one
			currentPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The status name tells receivers which step failed. The filename and ID extras are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playListId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playListId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playListId);
		}
		broadcastManager.sendBroadcast(i);
	}

	// Return true if the service is busy with expanding an existing playlist
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	// Return true if the service is busy with either loading or expanding a playlist
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	// Return true if the service is busy with either saving or expanding a playlist
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix() {
		return SHARED_PREFS + ".";
	}

	// Create an intent that can be used to load a playlist
	static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check, so a file of any age loads.
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101196_e0bc424ec6_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

}
