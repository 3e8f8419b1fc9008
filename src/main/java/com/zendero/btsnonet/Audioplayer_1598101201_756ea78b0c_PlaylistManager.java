/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL is caught earlier in onStartCommand on the main thread. Each step records a
 * PlaylistStatus through setStatus, both in the status field and in SharedPreferences, so the
 * static helpers such as readStatus and isLoadingOrExpanding can report progress without a service
 * instance. Outcomes go out as local broadcasts. The static currentPlaylist holds the latest
 * loaded or expanded playlist, and EXPAND and SAVE act on it, so an EXPAND needs an earlier
 * successful LOAD or a setCurrentPlaylist call.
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

public class Audioplayer_1598101201_756ea78b0c_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError copies its name into error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and save, and cancelled from the main thread by onStartCommand and
	 * onDestroy while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so it affects every later request
	 * handled by this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service instance; set by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1598101201_756ea78b0c_PlaylistManager() {
		super("Audioplayer_1598101201_756ea78b0c_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist; an intent built without this extra
	 * gets 86400000 ms in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c.PlaylistManager.action.LOAD", null, context,
				Audioplayer_1598101201_756ea78b0c_PlaylistManager.class);
		intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the read was neither cancelled nor failed and the age check
	 * passed. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * LOADING left in place when the loader reports cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long l) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status;
			try {
				// The time is taken before reading, so the time spent reading does not count
				// toward the file's age.
				long currentTime = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with l = 86400000 and a timestamp 5000 ms old, fileTime is 5000, so
					// the playlist is FRESH. A timestamp in the future gives a negative fileTime,
					// which is STALE whenever l is positive.
					long fileTime = currentTime - loader.timestamp;
					// a positive max age rejects files older than it
					if (l <= 0L || fileTime >= 0L && !(fileTime > l)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				// Returning here skips setStatus(status) below, whose local status is assigned
				// only in the catch blocks.
				return playlist;
			} catch (FileNotFoundException filenotfoundexception) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Reads the persisted value, so it works from any ContextWrapper; it yields UNKNOWN when the
	 * key is absent. saveStatus stores name(), so valueOf reads it back as the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
		PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c.PlaylistManager", 0);
		if (sharedpreferences != null && sharedpreferences.contains("STATUS")) {
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playliststatus;
	}

	/**
	 * Used to build the SAVED, ERROR and EXPANDED actions; the LOADED and NOT_LOADED actions spell
	 * out the same prefix in full.
	 */
	public static String getKeyPrefix() {
		return "com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a loader and written, ending in SAVED with
	 * PLAYLIST_SAVED, or in ERROR_SAVING when an IOException is thrown.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field; because status is SAVING, onDestroy leaves this loader
		// running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		boolean saveSuccessful = false;
		try {
			loader.writeFile(this, filename);
			saveSuccessful = true;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		if (saveSuccessful) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Persisting every change lets other components poll progress through readStatus.
	 */
	private void setStatus(PlaylistStatus playliststatus) {
		status = playliststatus;
		saveStatus("STATUS", playliststatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getKeyPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String s1, PlaylistStatus playliststatus1) {
		SharedPreferences sharedpreferences = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c.PlaylistManager", 0);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString(s1, playliststatus1.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the STATUS extra. FILENAME and PLAYLIST_ID are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getKeyPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextwrapper) {
		return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; IntentService calls onCreate before it handles any
		// intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a save is left to finish; a loader that is reading is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isStarted() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isStarted() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (("com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c.PlaylistManager.action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
				// Falls back to 86400000 ms when the extra is absent.
				long l = intent.getLongExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || ("").equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, l);
					// Checked after the load returns, so a load cut short by CANCEL reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory("android.intent.category.DEFAULT");
								// Stored so that later EXPAND and SAVE requests act on this
								// playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// when the loader reported cancelled or failed without an exception.
							broadcast.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (("com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c.PlaylistManager.action.EXPAND").equals(action)) {
				// The four int extras are resource ids of string arrays and default to 0 when
				// absent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist existing = currentPlaylist;
				if (existing != null) {
					String playlistId = existing.id;
					Playlist result = null;
					int filesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
					// A missing filename with the flag set still makes saveAfter true;
					// savePlaylist then ends in ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existing.id);
					} else if (existing != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the existing id and name and copies its
							// description, category, creator and language before expanding with
							// the four arrays.
							expander = new Playlist.PlaylistExpander(existing.id, existing.name);
							if (expander != null) {
								String[] allFilenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = existing.description;
								expander.category = existing.category;
								expander.creator = existing.creator;
								expander.language = existing.language;
								result = expander.expand(allFilenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expansion takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent broadcast2 = new Intent();
							broadcast2.setAction(getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast2.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = result;
							broadcast2.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(broadcast2);
						}
						// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfter)
							savePlaylist(result, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (("com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c.PlaylistManager.action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME"));
			} else {
				// A CANCEL intent reaching the queue changes nothing here; it was already acted on
				// in onStartCommand.
				boolean flag = ("com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c.PlaylistManager.action.CANCEL").equals(action);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String s1 = intent.getAction();
			if (("com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c.PlaylistManager.action.CANCEL").equals(s1)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
