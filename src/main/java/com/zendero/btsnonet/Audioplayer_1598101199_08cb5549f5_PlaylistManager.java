/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread. The current playlist is kept in a static field: the expand and save actions read it, and
 * successful loads and expansions replace it. Each step records a PlaylistStatus both in a
 * volatile field and in a private preferences file, so other components can query progress through
 * the static read helpers without binding to the service. Results go out as local broadcasts
 * carrying the file name, the playlist id or the status name. A cancel request is caught in
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread
 * checks after loading or expanding.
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
 * Background service that loads, expands and saves playlists
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1598101199_08cb5549f5_PlaylistManager extends IntentService {
	/**
	 * Playlist from the last successful load or expansion, or from setSharedPlaylist. It is
	 * static, so it outlives each service instance. EXPAND and SAVE read it, so one of those must
	 * have set it first.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Loader for the current load or save. It is volatile because onStartCommand and onDestroy
	 * mark it cancelled from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Expander from the latest EXPAND request, which the main thread can cancel in the same way.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request, which also stops the service. The worker thread tests it after
	 * loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate, and every broadcast method depends on it, so none of them may run
	 * before onCreate.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Mirrors the last value written by setStatus. It is sent as the STATUS extra in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1598101199_08cb5549f5_PlaylistManager() {
		super(Audioplayer_1598101199_08cb5549f5_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Create an intent that asks this service to load a playlist from a file.
	 * @param context	activity context launching the intent
	 * @param fileName	filename of playlist, used to load a result from the app's cache
	 * @return			the intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// 0 disables the age check when loading
		long defaultMaxAgeMillisecs = 0;
		// The action string selects the LOAD branch of onHandleIntent, and the context and class
		// make this an explicit intent for this service.
		Intent intent = new Intent("com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager.action.LOAD",
				null,
				context,
				Audioplayer_1598101199_08cb5549f5_PlaylistManager.class);
		intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME",fileName);
		// Passing 0 explicitly replaces the 86400000 ms default that onHandleIntent uses when this
		// extra is absent.
		intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS",defaultMaxAgeMillisecs);
		return intent;
	}

	/**
	 * Reads the saved file and builds the playlist from it, then hands it to AudioService. If a
	 * positive max age is set and the file is too old, or its time is in the future, it stops as
	 * STALE instead. Returns null on any failure, with the reason left in status. Example: max age
	 * 1000 and a file modified 1500 ms ago gives age 1500 > 1000, so the status is STALE and the
	 * result is null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist pl = null;		// playlist in memory

		// Stored in the field before reading, so a cancel from the main thread can reach this
		// loader while readFile runs.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return pl;
		}
		try {
			// Captured before the read, so a slow read does not add to the computed age.
			long now = System.currentTimeMillis();
			playlistFile.readFile(this, fileName);
			// A cancel during readFile ends here as ERROR_LOADING, and onHandleIntent then turns
			// it into CANCELLED_LOADING.
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return pl;
			}
			long age = now - playlistFile.lastModified;
			// A negative age means the file time is ahead of the clock, which also counts as too
			// old. With a max age of 0, a file is never too old.
			boolean tooOld = maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs);
			if (tooOld) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Get the playlist from the cached file
				pl = playlistFile.buildPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Hand the loaded playlist to the service
				AudioService.onPlaylistLoaded(pl);
			}
		} catch (FileNotFoundException ex) {
			// no saved playlist file
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			// Any other read error. FileNotFoundException is caught above first because it is a
			// subclass of IOException.
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	/**
	 * Updates the in-memory status and then writes it to preferences, so readStatus in another
	 * component sees each change once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		persistStatus("STATUS", value);
	}

	/**
	 * Sent only after writeFile succeeds, and carries the name of the file written.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME",fileName);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Persists the status to this service's shared preferences file.
	 *
	 * @param key		key for scalar data to persist
	 * @param value		scalar data to persist
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		// This name must match the one readStatus opens, or readers will only ever get UNKNOWN.
		SharedPreferences activityState = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager",
				Context.MODE_PRIVATE);
		if (activityState == null) {
			return;
		}
		SharedPreferences.Editor ed = activityState.edit();
		if (ed != null) {
			ed.putString(key, value.name());
			// commit writes synchronously, so the status is stored before the next step runs.
			ed.commit();
		}
	}

	/**
	 * Reports any failure or cancellation, and the STATUS extra tells them apart. The file name
	 * and playlist id are added only when known, so receivers must allow either to be missing.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Writes pl to fileName and then broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * name, or an IOException from the write all end as ERROR_SAVING, with an error broadcast
	 * carrying the file name.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		if (pl != null && (fileName != null && !"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; while the write runs the status is SAVING, which makes
			// onDestroy leave this loader alone.
			playlistFile = new Playlist.PlaylistLoader(pl);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.writeFile(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returning here keeps the success path from falling through to the error status
				// below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Treat pl/fileName == null same as error in saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Get the shared instance of {@link Playlist}.
	 *
	 * @return shared playlist instance, or null if not set
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Indicates whether overall status is <code>EXPANDING</code>
	 *
	 * @param ctxt				context whose preferences hold the status
	 * @return					true if expanding
	 */
	static boolean isExpanding(ContextWrapper ctxt) {
		return readStatus(ctxt) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that matches no
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus (ContextWrapper ctxt) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		// Read the persisted status from this service's preferences
		SharedPreferences activityState = ctxt.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager",
				Context.MODE_PRIVATE);
		if (activityState == null) {
			return retval;
		}
		String key = "STATUS";
		if (activityState.contains(key)) {
			retval = PlaylistStatus.valueOf(activityState.getString(key, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	/**
	 * Returns true when our status is <code>LOADING</code> or <code>EXPANDING</code>.
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true when our status is <code>SAVING</code> or <code>EXPANDING</code>.
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Matches the start of the action and broadcast names used in this class, but not the extra
	 * keys, which use a shorter prefix.
	 */
	public static String getKeyPrefix() {
		return "com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist shared) {
		sharedPlaylist = shared;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is flagged as cancelled only when the status is not SAVING, so a write can
		// finish. A pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can pass a null intent after the process is restarted, and there is
		// nothing to do then.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// LOAD sets LOADING and then ends as ERROR_LOADING, NOT_FOUND, STALE, FRESH or
		// CANCELLED_LOADING. FRESH sends PLAYLIST_LOADED with the file name and playlist id; the
		// other outcomes send a not-loaded or error broadcast.
		if ("com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
			// Used only when the intent has no max-age extra; createLoadIntent always sets it.
			final long maxAgeMillisecs = intent.getLongExtra("com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist pl = loadPlaylist(fileName, maxAgeMillisecs);
			// Checked after loading because a cancel arrives on the main thread while loadPlaylist
			// runs. The expander test covers one kept from an earlier EXPAND, since loading never
			// sets it.
			if (cancelled
					|| playlistFile != null && playlistFile.isCancelled() ||
					expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (pl != null) {
				if (pl != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so a receiver that calls getSharedPlaylist gets this
					// playlist.
					sharedPlaylist = pl;
					loadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME",fileName);
					loadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID",pl.playlistId);
					broadcaster.sendBroadcast(loadedIntent);
				}
			} else {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// By this point loadPlaylist has left the status at ERROR_LOADING, NOT_FOUND or
				// STALE.
				loadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.STATUS", status.name());
				loadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME",fileName);
				broadcaster.sendBroadcast(loadedIntent);
			}
		} else if ("com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = sharedPlaylist;
			String playlistId = null;
			if (pl != null) {
				playlistId = pl.playlistId;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist xpd = null;
			// A missing id defaults to 0, which getStringArray rejects with
			// Resources.NotFoundException, so callers must supply all four ids.
			int filesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME");
			// Saving needs the flag and a name that is not empty. A null name passes this test and
			// then ends as ERROR_SAVING inside savePlaylist.
			boolean saveExpanded = !"".equals(fileName) && intent.getBooleanExtra(
					"com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.playlistId);
			} else if (pl != null) {
				// Expand the track list from the resource arrays
				Resources res = getResources();
				if (res != null) {
					// Kept in the field so a CANCEL can reach it while addTracks and build run.
					expander = new Playlist.PlaylistExpander(pl.playlistId, pl.folder);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Copies the shared playlist's sources so the expanded playlist keeps
						// them.
						expander.titleSource = pl.titleSource;
						expander.trackTypeSource = pl.trackTypeSource;
						expander.descriptionSource = pl.descriptionSource;
						expander.artSource = pl.artSource;
						xpd = expander.addTracks(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}
			// A cancel during expansion takes precedence over a built result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (xpd != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Let the service know the playlist was expanded
				AudioService.onPlaylistExpanded(xpd);
				if (xpd != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the shared playlist, so a later SAVE writes the expanded one.
					sharedPlaylist = xpd;
					loadedIntent.putExtra("com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID",xpd.playlistId);
					broadcaster.sendBroadcast(loadedIntent);
				}
				// The save runs on this same worker thread and moves the status from EXPANDED to
				// SAVING, then to SAVED or ERROR_SAVING.
				if (saveExpanded) {
					savePlaylist(xpd, fileName);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		} else if ("com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever shared playlist is current; with none, it ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(sharedPlaylist, intent.getStringExtra("com.zendero.btsnonet.PlaylistManager.extra.FILENAME"));
		} else if ("com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager.action.CANCEL".equals(action)) {
			// By the time a CANCEL reaches the queue, onStartCommand has already acted on it.
			;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because the other actions run on the worker thread
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zendero.btsnonet.Audioplayer_1598101199_08cb5549f5.PlaylistManager.action.CANCEL".equals(action)) {
				// Flags the active loader and expander at once, and the worker thread notices
				// after its current step.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent still goes to super, which queues it for onHandleIntent like any other
		// intent.
		return super.onStartCommand(intent, flags, startId);
	}
}
