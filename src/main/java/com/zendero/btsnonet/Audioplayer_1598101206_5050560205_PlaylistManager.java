/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Every step
 * records its progress in the volatile status field and also writes it as a string to a private
 * preferences file, so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. A successful load or expand is kept in a static last-playlist slot that later expand
 * and save requests work on, so an expand needs a prior load or a setLastPlaylist call. Cancel
 * requests are handled in onStartCommand on the main thread, where they set flags that the worker
 * checks after loading and around expanding.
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

public class Audioplayer_1598101206_5050560205_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built on this prefix, while the extra keys below use a
	 * different, shorter namespace, so receivers should use these constants rather than rebuild
	 * the strings.
	 */
	private static final String PREFIX = "com.zendero.btsnonet.Audioplayer_1598101206_5050560205.PlaylistManager.";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String EXTRA_FILE_NAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
	/**
	 * Long value; zero or less turns off the staleness check in loadPlaylist, and a missing extra
	 * defaults to one day in onHandleIntent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These four extras are resource ids of string arrays that the expand action reads in
	 * parallel; a missing id is read as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// EXTRA_STATUS and EXTRA_PLAYLIST_ID useful with error broadcasts so the receiver can get more context
	public static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
	// EXTRA_PLAYLIST_ID useful with error broadcasts so the receiver can get more context
	public static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * LOADED carries the file name and playlist id; NOT_LOADED carries the file name and the
	 * status explaining why, such as STALE or NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Error broadcasts always carry EXTRA_STATUS, and add the file name or playlist id only when
	 * the caller passes them.
	 */
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// used by the methods of this class to update the status as needed.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// stores the last playlist loaded or expanded by this service.
	private static Playlist lastPlaylist = null;
	
	// Broadcaster for local communication with activities 
	// in this app.
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The current loader and expander are kept in fields so that onStartCommand and onDestroy, on
	 * the main thread, can cancel work the worker thread is doing; volatile makes each new
	 * instance visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1598101206_5050560205_PlaylistManager() {
		super("Audioplayer_1598101206_5050560205_PlaylistManager");
	}
	
	/**
	 * Sets max age 0, which turns off the staleness check, so a saved copy of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101206_5050560205_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILE_NAME, playlistFile);
		playlistIntent.putExtra(Audioplayer_1598101206_5050560205_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return playlistIntent;
	}
	
	/**
	 * Returns the parsed playlist or null; on null the status tells why (STALE, NOT_FOUND,
	 * ERROR_LOADING), or stays as the caller set it when the loader was cancelled or failed
	 * without throwing.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return result;
		try {
			// now is taken before loading, so age is measured from the start of the request to the
			// file's timestamp.
			long now = System.currentTimeMillis();
			loader.load(this, file);
			if (loader.isCancelled() == false && loader.hasFailed() == false) {
				long age = now - loader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
				// exceeds max and the result is STALE; a timestamp in the future gives a negative
				// age, which is also treated as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.toPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist before the caller broadcasts LOADED.
				AudioService.onPlaylistLoaded(result);
			}
		} catch(FileNotFoundException ex) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException ex) {
			ex.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * Reads the string that saveStatus wrote and returns UNKNOWN when the key is absent; valueOf
	 * throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101206_5050560205.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * The slot is static, so the playlist stays available to later requests and to any caller of
	 * getLastPlaylist.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * A null playlist or empty file name ends with ERROR_SAVING and an error broadcast; otherwise
	 * the playlist is wrapped in a loader, written, and SAVED or ERROR is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFile, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field here means onDestroy sees the save loader, which it leaves
		// alone because status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, playlistFile);
			this.setStatus(PlaylistStatus.SAVED);
			broadcastSaved(playlistFile);
		} catch (IOException ex) {
			ex.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		}
	}
	
	/**
	 * Each change is held in memory for broadcasts and also persisted, because the static is*
	 * checks read only the preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// store the status as a string preference
		this.saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101206_5050560205.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the stored status is updated before the next
				// step or broadcast.
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the error status before calling this.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			intent.putExtra(EXTRA_FILE_NAME, playlistFile);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}


	/**
	 * @return the lastPlaylist
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either check
	 * also waits through an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    // Every broadcast goes through this instance, which the framework creates here before any
	    // intent is handled.
	    this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is in progress, so an
		// interrupted save is not reported as cancelled; a pending or running expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, one intent at a time, so loads, expands
		// and saves never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILE_NAME);
				// The default is 1000*60*60*24 = 86,400,000 ms, one day, used only when the extra
				// is absent; createLoadIntent sets 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
				if (playlistFile == null || "".equals(playlistFile)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFile, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);
				// Cancellation is checked before the result, so a playlist that finished loading
				// just before a cancel is reported as CANCELLED_LOADING and not stored.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getLastPlaylist get
						// this playlist.
						setLastPlaylist(playlist);
						intent2.putExtra(EXTRA_FILE_NAME, playlistFile);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intent2);
					}
				} else {
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(EXTRA_STATUS, this.status.name());
					intent2.putExtra(EXTRA_FILE_NAME, playlistFile);
					broadcaster.sendBroadcast(intent2);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expanding adds tracks to the last stored playlist; with none stored, the request
				// fails with ERROR_EXPANDING and an error that carries neither file nor id.
				Playlist playlist = getLastPlaylist();
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFile = intent.getStringExtra(EXTRA_FILE_NAME);
				boolean saveAfterExpanding = false;
				// A null file name passes this check too; savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(playlistFile)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The expander starts from the stored playlist's id and title, copies its
						// annotation, creator, info and image, then builds a new playlist from the
						// four parallel arrays.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.annotation = playlist.annotation;
							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expander.image = playlist.image;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					} 
				}
				// A cancel that arrives while tracks are added or the playlist is built takes
				// priority over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; then the expanded playlist replaces the stored
					// one and is broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						setLastPlaylist(expandedPlaylist);
						intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(intent2);
					}
					// The save runs in the same worker call, moving status from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING, with its own broadcast.
					if (saveAfterExpanding == true) {
						this.savePlaylist(expandedPlaylist, playlistFile);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the last successful load or expand stored.
				this.setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILE_NAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, so a cancel reaches a load or
			// expand that is still running; the intent is still queued by super, where
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any loader or expander still
				// pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
