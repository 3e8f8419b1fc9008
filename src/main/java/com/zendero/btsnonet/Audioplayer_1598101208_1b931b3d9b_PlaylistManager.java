/*
 * Runs playlist work on an IntentService worker thread. A load intent reads a playlist file's
 * header, checks its age, then reads the body. An expand intent builds a fuller playlist from four
 * string-array resources plus the current playlist's defaults, and can save it afterwards. A save
 * intent writes the current playlist to a file. Every step records a PlaylistStatus in the status
 * field and in shared preferences, so the static isLoading, isSaving and isExpanding helpers can
 * read progress from any context. Results go out as local broadcasts, and the static
 * currentPlaylist carries a loaded playlist over to later expand and save intents.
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

public class Audioplayer_1598101208_1b931b3d9b_PlaylistManager extends IntentService {

	public Audioplayer_1598101208_1b931b3d9b_PlaylistManager() {
		// The name handed to IntentService becomes the name of its worker thread.
		super(Audioplayer_1598101208_1b931b3d9b_PlaylistManager.class.getSimpleName());
	}

	private static final String	PACKAGE_NAME					= "com.zendero.btsnonet";

	/**
	 * Also used as the shared preferences file name read by readStatus and written by
	 * saveStatusPref, and as the root of every action and broadcast string.
	 */
	public static final String	PREFS_NAME						= PACKAGE_NAME + ".Audioplayer_1598101208_1b931b3d9b.PlaylistManager";

	private static final String	ACTION_PREFIX					= PREFS_NAME + ".";

	public static final String	ACTION_LOAD						= ACTION_PREFIX + "action.LOAD";
	public static final String	ACTION_EXPAND					= ACTION_PREFIX + "action.EXPAND";
	public static final String	ACTION_SAVE						= ACTION_PREFIX + "action.SAVE";
	public static final String	ACTION_CANCEL					= ACTION_PREFIX + "action.CANCEL";

	public static final String	BROADCAST_ACTION_PREFIX			= ACTION_PREFIX + "broadcast.";

	public static final String	BROADCAST_PLAYLIST_LOADED		= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED		= BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR					= BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Extras use their own prefix without the Audioplayer segment, so receivers must match these
	 * constants rather than build keys from ACTION_PREFIX.
	 */
	private static final String	EXTRA_PREFIX					= PACKAGE_NAME + ".PlaylistManager.extra.";

	public static final String	EXTRA_FILENAME					= EXTRA_PREFIX + "FILENAME";
	public static final String	EXTRA_FILES_RES_ID				= EXTRA_PREFIX + "FILES_RES_ID";

	public static final String	EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String	EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Computed in int before widening to long: 86,400,000 fits below 2^31, so there is no
	 * overflow.
	 */
	private static final long	ONE_DAY_MILLISECS				= 1000 * 60 * 60 * 24;

	/**
	 * Applies when a load intent carries no max-age extra at all.
	 */
	public static final long	DEFAULT_MAX_AGE_MILLISECS		= ONE_DAY_MILLISECS;

	public static final String	EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String	EXTRA_STATUS					= EXTRA_PREFIX + "STATUS";

	public static final String	EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus			status			= PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader	loader;

	private volatile Playlist.PlaylistExpander	expander;

	/**
	 * Set only by a cancel intent in onStartCommand; nothing in this class clears it.
	 */
	private volatile boolean				cancelled;
	/**
	 * Static, so a loaded or expanded playlist outlives the service instance and stays available
	 * to later expand and save intents.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager	broadcastManager;

	/**
	 * Builds an explicit intent for this service; the caller still has to start it.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101208_1b931b3d9b_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains("STATUS")) {

				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {

		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		Audioplayer_1598101208_1b931b3d9b_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns null on every path except a fresh read. That covers a stale file, a missing file, an
	 * IO error, or a header read that was cancelled or failed. In the last two cases the status is
	 * left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// Taken before the header is read, so the age is measured from this moment and not
				// from after the read.
				long timeNow = System.currentTimeMillis();

				loader.readHeader(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					long age = timeNow - loader.timestamp;

					// Example: with the default maximum of 86,400,000 and a timestamp two days
					// old, age is 172,800,000, so the file is STALE. A timestamp in the future
					// gives a negative age and is also STALE. A maximum of 0 skips the check.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {

						playlist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.playlistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {

				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. It replaces the
	 * loader field with a writer for this playlist, so a cancel or onDestroy now targets the
	 * write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
		else {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {

					loader.write(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {

					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the in-memory status and the stored preference in step; the static helpers see only
	 * the stored copy.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		saveStatusPref("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus value) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString(key, value.name());

				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened. The filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {

		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

	}

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		// EXPANDING also counts as saving, since an expand may end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Every broadcast is sent from onHandleIntent, which runs only after onCreate has set
		// this.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader is left alone while the status is SAVING, so a write in progress is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {

			if (loader != null && (loader.isReading() || loader.isWriting())) {

				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isStarted() || expander.isRunning())) {

			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs each queued intent one at a time. A cancel intent also arrives here but matches no
	 * branch.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Set first so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Intents from createLoadIntent send 0, which disables the age check; other
				// intents that send no extra get one day.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				else {

					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is checked after the load because loadPlaylist returns null
					// quietly when the header read is cancelled. Any of the three flags turns the
					// result into CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {

						if (loadedPlaylist != null) {

							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");

						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the header read failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				String playlistId = null;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else { // playlist != null

					playlistId = playlist.id;

					Playlist expandedPlaylist = null;

					// The resource ids default to 0. Callers must supply all four, because
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filenameAfterExpand = intent.getStringExtra(EXTRA_FILENAME);

					// A save is requested only when the flag is set and the filename is not empty.
					// A null filename is not caught here, but savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filenameAfterExpand) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {

						Resources res = getResources();

						if (res != null) {

							// Stored in a field so a cancel intent or onDestroy can call cancel on
							// it while expand is running.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null) {

								String[] fileItems = res.getStringArray(filesResId);

								String[] titleItems = res.getStringArray(titlesResId);

								String[] descriptionItems = res.getStringArray(descriptionsResId);

								String[] trackTypeItems = res.getStringArray(trackTypesResId);

								// The expander starts from the current playlist's default artist,
								// album, genre and artwork.
								expander.defaultArtist = playlist.defaultArtist;

								expander.defaultAlbum = playlist.defaultAlbum;

								expander.defaultGenre = playlist.defaultGenre;

								expander.defaultArtwork = playlist.defaultArtwork;

								expandedPlaylist = expander.expand(fileItems, titleItems, descriptionItems, trackTypeItems).toPlaylist();
							}
						}
					}

					// A cancelled expander takes priority over any result it returned.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						AudioService.playlistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces currentPlaylist before the broadcast,
							// so a later save intent writes the expanded version.
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {

							savePlaylist(expandedPlaylist, filenameAfterExpand);
						}
					}
					else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again, or ERROR_SAVING if it rejects its input.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel can flag work that the worker
	 * thread is busy with. super is still called, so the cancel intent is queued as well.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {

					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {

					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which runs its own cancel checks on the
				// loader and expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
