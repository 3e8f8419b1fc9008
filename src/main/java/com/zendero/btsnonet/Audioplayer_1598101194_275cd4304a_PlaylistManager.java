/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and hands each outcome as an intent to the LocalBroadcastManager.
 * Every state change goes through setStatus, which updates the volatile field and commits the
 * status name to a private SharedPreferences file, so the static query methods can read it from
 * any ContextWrapper without the service instance. The loaded or expanded playlist is kept in a
 * static field, so expand and save act on whatever the last load, expand or setCurrentPlaylist
 * stored. A cancel intent is handled in onStartCommand on the main thread, which sets a flag and
 * cancels the running loader or expander. The handlers check that flag and those objects after
 * their work returns.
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

/**
 * An {@link IntentService} subclass for managing playlist tasks
 * in a background thread. This includes loading, expanding and saving
 * playlists, one at a time. Results and errors are sent as local broadcasts.
 * On the task being cancelled, it sets a flag and cancels the running
 * loader or expander.
 */
public class Audioplayer_1598101194_275cd4304a_PlaylistManager extends IntentService {
	/**
	 * Actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand, and its
	 * onHandleIntent branch does nothing.
	 */
	private static final String ACTION_LOAD =
		"com.zendero.btsnonet.Audioplayer_1598101194_275cd4304a.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
		"com.zendero.btsnonet.Audioplayer_1598101194_275cd4304a.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
		"com.zendero.btsnonet.Audioplayer_1598101194_275cd4304a.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
		"com.zendero.btsnonet.Audioplayer_1598101194_275cd4304a.PlaylistManager.action.CANCEL";

	/**
	 * Keys for request extras; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are also reused in the
	 * outgoing result intents.
	 */
	private static final String EXTRA_FILENAME =
		"com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
		"com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Result actions; each result intent also gets CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.zendero.btsnonet.Audioplayer_1598101194_275cd4304a.PlaylistManager.broadcast"
			+ ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.zendero.btsnonet.Audioplayer_1598101194_275cd4304a.PlaylistManager.broadcast"
			+ ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.zendero.btsnonet."
			+ "Audioplayer_1598101194_275cd4304a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.zendero.btsnonet."
			+ "Audioplayer_1598101194_275cd4304a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.zendero.btsnonet.Audioplayer_1598101194_275cd4304a.PlaylistManager.broadcast.ERROR";
	/**
	 * Carries the status name in error and not-loaded results, so receivers can tell STALE,
	 * NOT_FOUND, ERROR_* and CANCELLED_* apart.
	 */
	private static final String EXTRA_STATUS =
		"com.zendero.btsnonet.PlaylistManager.extra.STATUS";

	/**
	 * Name of the preferences file holding the persisted status; getKeyPrefix also builds its
	 * prefix from it.
	 */
	private static final String PREFERENCES_FILE =
		"com.zendero.btsnonet.Audioplayer_1598101194_275cd4304a.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * In-memory copy for this instance; other components see only the copy persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance and is what expand and save read as their input
	 * playlist.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, to true, and nothing here clears it, so later load and expand
	 * requests handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1598101194_275cd4304a_PlaylistManager() {
		super("Audioplayer_1598101194_275cd4304a_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist. The result is broadcast when
	 * loading is finished.
	 * @param context A context to pass to the intent.
	 * @param fileName The filename (not full path).
	 * @return An intent to execute the load.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Explicit intent, so only this service receives the load action.
		Intent starter = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1598101194_275cd4304a_PlaylistManager.class);
		starter.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
		// gets the one-day default in onHandleIntent.
		starter.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return starter;
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or IO error. If open reports
	 * cancel or failure, the status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist;
		// Kept in the field so a cancel intent or onDestroy can mark this loader cancelled while
		// open or read is running.
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return null;
		}
		try {
			// Captured before open, so the age is measured from the start of this request.
			long timeNow = System.currentTimeMillis();
			loader.open(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example: with a limit of 86,400,000 ms (one day) and a timestamp 90,000,000 ms
			// before timeNow, age exceeds the limit and the result is STALE; a timestamp later
			// than timeNow gives a negative age, also STALE when a limit is set.
			long age = timeNow - loader.timestampMillis;
			
			// A non-positive maximum age accepts a playlist of any age
			if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			else {
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the playlist here, before onHandleIntent stores it in
				// currentPlaylist and builds the loaded intent.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// This catch has to stay ahead of the IOException one, since FileNotFoundException is
			// its subclass and would otherwise never be reached.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so a caller sees the last value the service committed even after
	 * the service has stopped; with no stored entry it returns UNKNOWN, and a stored name matching
	 * no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences =
				context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			result = PlaylistStatus
					.valueOf(
							preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
					);
		}
		return result;
	}

	/**
	 * The preferences file name plus a trailing dot, e.g. for building keys that share this
	 * namespace.
	 */
	public static String getKeyPrefix() {
		return PREFERENCES_FILE + ".";
	}

	/**
	 * Lets other code supply the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist, a null or empty file name, or an IOException from write all end as
	 * ERROR_SAVING plus an error intent carrying the file name; a successful write sets SAVED and
	 * a saved intent with the name. The local flag shadows the cancel field and only marks these
	 * failures.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean cancelled = false;
		
		if (playlist == null || fileName == null || "".equals(fileName)) {
			cancelled = true;
		}
		else {
			// SAVING is set before the write so onDestroy leaves this loader alone while it
			// writes.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				cancelled = true;
			}
		}
		if (cancelled) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Routing every change through here keeps the field and the persisted value in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.a(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so a static status query made right after returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences =
			getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
		
	}

	/**
	 * The status name is always included, read from the field, so callers set the error status
	 * before calling; file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.a(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status via getStatus, not the running worker, so they
	 * report the last committed state.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled; every result path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while status is SAVING, so a write in progress is
		// left to finish; a running or pending expander is cancelled regardless.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			(loader.isRunning() || loader.isPending())) {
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
				// LOADING is committed before validation, so status queries see it even for a
				// request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
				// createLoadIntent always passes 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					1000 * 60 * 60 * 24);
				Playlist playlist = null;
				boolean cancelled = false;

				// A null or empty file name fails with ERROR_LOADING before any loader is created.
				if ((fileName == null) || ("".equals(fileName))) {
					cancelled = true;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Three cancel sources are checked in order: the cancel flag, the loader, and the
				// expander field, which may still hold a cancelled expander from an earlier expand
				// on this instance and then also turns this load into CANCELLED_LOADING.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				} else if ((loader != null) && (loader.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// On success the playlist becomes currentPlaylist before the loaded intent with
				// its file name and id is handed on, so receivers reading getCurrentPlaylist get
				// the new one.
				if (playlist != null) {
					// Success
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
						broadcastManager.a(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.a(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expands currentPlaylist using four string-array resource ids from the extras,
				// each defaulting to 0 when absent.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist newPlaylist;
				boolean toSave = false;
				String fileName;
				int fileNamesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int tracksResId = 0;

				newPlaylist = null;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					fileNamesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					tracksResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a file name other than ""; a missing name gives
					// null, which still passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					toSave = !"".equals(fileName) &&
							intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// The cancel flag is checked before any resources are read or an expander is
					// created.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((playlist != null)) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander takes the old playlist's id and name, then its
							// description, author, category and artwork, and builds the new
							// playlist from the four arrays.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							
							if (expander != null) {
								String[] fileNames =
									resources.getStringArray(fileNamesResId);
								String[] titles =
									resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(descriptionsResId);
								String[] trackTypes =
									resources.getStringArray(tracksResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;
								newPlaylist = expander.expand(fileNames,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during expand discards the result and reports CANCELLED_EXPANDING
					// with the old playlist id.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// Order on success: EXPANDED, AudioService notified, currentPlaylist replaced,
					// expanded intent with the new id, and only then the optional save, which
					// moves the status on to SAVED or ERROR_SAVING.
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
							
							broadcastManager.a(broadcastIntent);
						}
						if (toSave) {
							savePlaylist(newPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				}
				// No current playlist means nothing to expand: ERROR_EXPANDING with an error
				// intent carrying neither file name nor id.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves currentPlaylist; savePlaylist sets SAVING again for valid input or
				// ERROR_SAVING for a null playlist or name.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
