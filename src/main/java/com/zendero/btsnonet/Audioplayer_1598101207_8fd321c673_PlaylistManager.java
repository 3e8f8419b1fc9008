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
 * IntentService runs each intent one at a time on a worker thread, while cancel is caught earlier
 * in onStartCommand on the main thread. Each status is also written to shared preferences so other
 * components can read it through getStatus().
 */
public class Audioplayer_1598101207_8fd321c673_PlaylistManager extends IntentService {

	/**
	 * Name of the preference file that holds the "STATUS" key read by getStatus() and written by
	 * putStatus().
	 */
	private static final String BASE_PREF = "com.zendero.btsnonet.Audioplayer_1598101207_8fd321c673.PlaylistManager";
	private static final String ACTION_PREFIX = "com.zendero.btsnonet.Audioplayer_1598101207_8fd321c673.PlaylistManager.";
	/** Playlist being loaded, expanded, or saved by the service. */
	private static Playlist currentPlaylist;
	/** 
	 * Local broadcast manager that allows the playlist manager service
	 * to notify listeners when the current playlist has been loaded,
	 * expanded, or saved.
	 */
	private LocalBroadcastManager broadcaster; 
	/**
	 * Mirrors the last status written to preferences; error and not-loaded broadcasts send its
	 * name as PARAM_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Object used to load or save the current playlist. */
	private volatile Playlist.PlaylistLoader loader;
	/** Object used to expand the current playlist. */
	private volatile Playlist.PlaylistExpander expander;
	/** True if the current load, expand, and save operations have been cancelled. */
	private volatile boolean cancelled;


	// Actions: load, expand, save, cancel
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

	// Parameters
	public static final String PARAM_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
	public static final String PARAM_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
	public static final String PARAM_FILES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
	public static final String PARAM_TITLES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PARAM_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
	/** If positive, a saved playlist older than this many milliseconds is treated as stale and not loaded. */
	public static final String PARAM_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** If true, the playlist is saved after expansion. */
	public static final String PARAM_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";


	public Audioplayer_1598101207_8fd321c673_PlaylistManager() {
		super(Audioplayer_1598101207_8fd321c673_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only to positive
	 * values. Without this extra, onHandleIntent uses 24 hours.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audioplayer_1598101207_8fd321c673_PlaylistManager.class);
		intent.putExtra(Audioplayer_1598101207_8fd321c673_PlaylistManager.PARAM_FILENAME, filename);
		intent.putExtra(Audioplayer_1598101207_8fd321c673_PlaylistManager.PARAM_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	/**
	 * Returns null if the loader reports finished or failed, if the playlist is stale or not
	 * found, or on an I/O error. Only a built playlist is passed to AudioService.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load the playlist
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFinished() || loader.hasFailed())
					return pl;
				// The timestamp is taken before load(), so age runs from the start of this load.
				// Example: with maxAgeMillis 86400000, a playlist saved 25 hours earlier has age
				// 90000000 and is stale.
				long age = timestamp - loader.loadedAtMillis;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// Time stamp is in the future, or is too old: Stale playlist.
					setStatus(PlaylistStatus.STALE);
					return pl;
				}
				// Build the playlist from the loader object
				pl = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// Notify the AudioService that the playlist has been loaded.
				AudioService.playlistLoaded(pl);
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, since FileNotFoundException is a
				// subclass and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	/** 
	 * Returns the current playlist manager status associated with the 
	 * provided context wrapper.
	 * Uses the value of the shared preferences for 'STATUS'.
	 * @param cw	Context wrapper whose preferences are used.
	 * @return	Current playlist manager status.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Local status, read from the shared preferences object. 
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// valueOf() throws on a stored string that is not a PlaylistStatus name; putStatus only
		// ever stores name().
		SharedPreferences prefs = cw.getSharedPreferences(BASE_PREF, 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Sets the current playlist to the one provided.
	 * @param playlist	The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error. This
	 * replaces the loader field, so a later cancel or onDestroy acts on this save.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean success = true;
		if (playlist == null || filename == null || "".equals(filename))
			success = false;
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				success = false;
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preference copy in step; both must be updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME, filename);
		broadcaster.sendBroadcast(intent);   	
	}
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(BASE_PREF, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	/**
	 * Always carries the current status; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_STATUS, status.name());
		if (filename != null)
			intent.putExtra(PARAM_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the playlist currently loaded into the service.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns true if the status in the provided context wrapper's
	 * shared preferences is 'EXPANDING'.
	 * @param cw	Context wrapper whose preferences are used to get
	 * 				the status.
	 * @return True if the status is 'EXPANDING', false otherwise.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns true if the status in the provided context wrapper's
	 * shared preferences is 'LOADING' or 'EXPANDING'.
	 * @param cw	Context wrapper whose preferences are used to get
	 * 				the status.
	 * @return True if the status is 'LOADING' or 'EXPANDING', false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Returns true if the status in the provided context wrapper's
	 * shared preferences is 'SAVING' or 'EXPANDING'.
	 * @param cw	Context wrapper whose preferences are used to get
	 * 				the status.
	 * @return True if the status is 'SAVING' or 'EXPANDING', false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this instance, so none may run before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the loader is left alone, so a save in progress is not marked
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// If a playlist is being loaded or saved, cancel the operation.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// If a playlist is being expanded, cancel the operation.
		if (expander != null 
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// The 24-hour default (86400000 ms) applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after loading and before any result broadcast; a loader
				// in the finished state counts as cancelled here.
				Playlist pl = loadPlaylist(filename, maxAgeMillis);
				// Only broadcast the load result if neither the LOAD action
				// nor the loader or expander was cancelled.
				if (cancelled || (loader != null && loader.isFinished()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// 	If the playlist was not successfully loaded
				if (pl == null) {
					// Broadcast an error message.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if
					// the loader returned early.
					broadcast.putExtra(PARAM_STATUS, status.name());
					broadcast.putExtra(PARAM_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} else {
					// The loaded playlist becomes the current playlist,
					// even though it has not been expanded yet.
					if (pl != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers that call getCurrentPlaylist() see the
						// new playlist.
						currentPlaylist = pl;
						broadcast.putExtra(PARAM_FILENAME, filename);
						broadcast.putExtra(PARAM_PLAYLIST_ID, pl.id);
						// Send the broadcast
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expansion needs a playlist set by an earlier LOAD or by setCurrentPlaylist().
				// The field is static, so it outlives this service instance.
				setStatus(PlaylistStatus.EXPANDING);
				// Get the loaded playlist and its ID
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String loadedPlaylistId = loadedPlaylist.id;
				// Values of relevant input parameters
				int filesId = intent.getIntExtra(PARAM_FILES_ID,0);
				int titlesId = intent.getIntExtra(PARAM_TITLES_ID,0);
				int descriptionsId = intent.getIntExtra(PARAM_DESCRIPTIONS_ID,0);
				int typesId = intent.getIntExtra(PARAM_TRACK_TYPES_ID,0);
				// A null filename passes the empty-string test below; if saving is requested,
				// savePlaylist then reports ERROR_SAVING.
				String filename = intent.getStringExtra(PARAM_FILENAME);
				// If a filename has been provided, and the intent specifies
				// that the playlist should be saved after expansion, save it
				boolean saveAfterExpanding = "".equals(filename) ? 
						false : intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
						Playlist pl = null;
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, loadedPlaylist.id);
							pl = null;
						} 
						else {
							// Expand playlist if provided one is successfully loaded
							if (loadedPlaylist != null) {
								Resources resources = getResources();
								if (resources != null) {
									expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
									if (expander != null) {
										// Get the string arrays and use them to expand the playlist
										String[] files = resources.getStringArray(filesId);
										String[] titles = resources.getStringArray(titlesId);
										String[] descriptions = resources.getStringArray(descriptionsId);
										String[] types = resources.getStringArray(typesId);
										expander.description = loadedPlaylist.description;
										expander.tracks = loadedPlaylist.tracks;
										expander.author = loadedPlaylist.author;
										expander.options = loadedPlaylist.options;
										// Arrays are passed in order: files, titles, descriptions,
										// types.
										pl = expander.expandTracks(files, titles, descriptions, types).build();
									}
								}
							} 
						}
						// Checked after expansion so a cancel during expandTracks discards the
						// result even when a playlist was built.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, loadedPlaylistId);
							return;
						}
						if (pl != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Notify the AudioService that the playlist has been expanded.
							AudioService.playlistExpanded(pl);
							// Broadcast the notification that the playlist has been expanded.
							if (pl != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one before receivers
								// are notified.
								currentPlaylist = pl;
								broadcast.putExtra(PARAM_PLAYLIST_ID, pl.id);
								//   Send the broadcast
								broadcaster.sendBroadcast(broadcast);
							}
							// Playlist was expanded successfully. Save it if requested
							if (saveAfterExpanding) {
								// Saving runs after the EXPANDED broadcast, so the status moves on
								// to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(pl, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistId);
							return;
						}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever currentPlaylist holds, loaded or expanded.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel reaches a load or expansion already
		// running on the worker thread. The cancel intent is still passed on and reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// If a playlist is being loaded, cancel the operation
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			// If a playlist is being expanded, cancel the operation.
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
