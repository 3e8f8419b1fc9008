/*
 * Runs playlist load, expand and save requests, one intent at a time on the IntentService worker
 * thread. Each outcome is reported as an intent with one of the BROADCAST_* actions, passed to the
 * LocalBroadcastManager instance. onHandleIntent dispatches by action to loadPlaylist, the
 * resource-driven expansion, or savePlaylist. Status changes go through setStatus, which keeps the
 * status in a volatile field and in private SharedPreferences, so the static isLoading,
 * isExpanding and isBusy checks can be answered from any ContextWrapper. EXPAND and SAVE work from
 * the static currentPlaylist, so both report errors until a load or setCurrentPlaylist has filled
 * it.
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

public class Audioplayer_1598101200_5fd3069f5e_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101200_5fd3069f5e.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101200_5fd3069f5e.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101200_5fd3069f5e.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101200_5fd3069f5e.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101200_5fd3069f5e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101200_5fd3069f5e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101200_5fd3069f5e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101200_5fd3069f5e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.zendero.btsnonet.Audioplayer_1598101200_5fd3069f5e.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PLAYLIST_MANAGER_STATUS_PREFS = "com.zendero.btsnonet.Audioplayer_1598101200_5fd3069f5e.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_PREF_NAME = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread; savePlaylist also reuses the
	 * loader field for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a LOAD built here accepts
	 * the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent newIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101200_5fd3069f5e_PlaylistManager.class);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return newIntent;
	}

	/**
	 * Returns the playlist only when the loader finished without cancellation or failure and the
	 * file is fresh enough; otherwise it returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long fetchTime = System.currentTimeMillis();
				loader.load(this, filename);

				// A loader that was cancelled or failed without throwing leaves status at LOADING,
				// as set by onHandleIntent, and the method returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.lastModified;
					// Example: fetchTime 100000 and lastModified 40000 give an age of 60000; with
					// maxAge 50000 that is STALE, with maxAge 0 it loads. A negative age (modified
					// after fetch) also counts as STALE when maxAge > 0.
					long age = fetchTime - lastModified;

					// a max age of 0 or less skips the age check
					if (maxAge > 0 && ((age < 0) || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist as
						// current and reports it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here, while isBusy counts SAVING and EXPANDING but not LOADING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = readStatus(contextWrapper);
		return (theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = readStatus(contextWrapper);
		return (theStatus == PlaylistStatus.SAVING) || (theStatus == PlaylistStatus.EXPANDING);
	}

	// reads the last status persisted by setStatus()
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// With nothing stored the result is UNKNOWN; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus fileStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PLAYLIST_MANAGER_STATUS_PREF_NAME)) {
				String statusString = preferences.getString(PLAYLIST_MANAGER_STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
				fileStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		return fileStatus;
	}

	public static String getKeyPrefix() {
		return PLAYLIST_MANAGER_STATUS_PREFS + ".";
	}

	public Audioplayer_1598101200_5fd3069f5e_PlaylistManager() {
		super(Audioplayer_1598101200_5fd3069f5e_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel a running load (but not while saving) and a running expansion
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			// The SAVING test keeps a save running, because savePlaylist stores its writing loader
			// in this same field.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is 86400000 ms, that is 24 hours;
				// createLoadIntent always sets it to 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, since onStartCommand or
					// onDestroy can set these flags while it runs; a cancelled load is reported as
					// an error even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(playlist);

								newIntent.putExtra(EXTRA_FILENAME, filename);
								newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.a(newIntent);
							}
						}
						else {
							// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or
							// LOADING when the loader failed or was cancelled quietly.
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							newIntent.putExtra(EXTRA_STATUS, status.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.a(newIntent);
						}
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist loadedPlaylist = getCurrentPlaylist();
				String signature = null;
				if (loadedPlaylist != null) {
					signature = loadedPlaylist.id;

					boolean saveAfterExpanding = false;
					// Each id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four id extras must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the save flag is still read;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Cancelled before expansion began: the loaded playlist stays current and no
					// expansion is attempted.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// carry the loaded playlist's values over to the expanded one
								expander.author = loadedPlaylist.author;
								expander.description = loadedPlaylist.description;
								expander.genre = loadedPlaylist.genre;
								expander.artwork = loadedPlaylist.artwork;
								// build the full playlist from the string arrays given by resource id
								playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					// Checked after expand returns, because onStartCommand or onDestroy may cancel
					// the expander meanwhile.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, signature);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, before the current
							// playlist is replaced by the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(playlist);

								newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.a(newIntent);
							}

							// Saving happens after the EXPANDED intent, so listeners see EXPANDED
							// first, then SAVED or ERROR.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, signature);
						}
					}
				}
				else {
					// nothing has been loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, whether it was loaded or expanded.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {}
		}
	}

	/**
	 * Writes the playlist through a PlaylistLoader built around it; success sets SAVED and returns
	 * early, every other path falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if ((filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saveAcknowledgeIntent = new Intent();
		saveAcknowledgeIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveAcknowledgeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveAcknowledgeIntent.putExtra(Audioplayer_1598101200_5fd3069f5e_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.a(saveAcknowledgeIntent);
	}

	/**
	 * EXTRA_STATUS is taken from the status field, so callers set the status before calling;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String signature) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (signature != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, signature);
		}
		broadcastManager.a(newIntent);
	}

	// cancelling is handled here, before the intent is queued for onHandleIntent()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, so it can flag a load or expansion that the worker
				// thread is still running from an earlier intent.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the in-memory status, used in outgoing intents, in step with the persisted one that
	 * the static checks read.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PLAYLIST_MANAGER_STATUS_PREF_NAME, newStatus);
	}

	private void writeStatus(String preferenceName, PlaylistStatus loaderStatus) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preferenceName, loaderStatus.name());
				// commit writes synchronously, so once setStatus returns, readStatus sees the new
				// value.
				editor.commit();
			}
		}
	}
}
