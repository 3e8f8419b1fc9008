/*
 * Runs playlist load, expand and save requests one at a time on a background worker. It keeps the
 * current playlist in a static field and hands each outcome, as an intent, to broadcastManager. A
 * load reads a file through a Playlist.PlaylistLoader, rejects it as stale when it is too old, and
 * stores the result in sharedPlaylist. An expand then adds tracks from string-array resources to
 * that stored playlist, and a save writes it out. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static readers can report progress
 * without a service instance.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598101205_35096bbbe6_PlaylistManager
		extends
			IntentService {
	/**
	 * Every action and broadcast action starts with this prefix, and getActionPrefix exposes it to
	 * other classes.
	 */
	private static final String ACTION_PREFIX =
		"com.zendero.btsnonet.Audioplayer_1598101205_35096bbbe6.PlaylistManager.";

	/**
	 * Name of the private preferences file that holds the persisted status under the PREFS_STATUS
	 * key.
	 */
	private static final String PREFS_NAME =
		"com.zendero.btsnonet.Audioplayer_1598101205_35096bbbe6.PlaylistManager";

	static final String BROADCAST_ACTION_PREFIX =
		ACTION_PREFIX + "broadcast.";

	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String EXTRA_FILENAME =
		"com.zendero.btsnonet.PlaylistManager.extra.FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECS =
									"com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID =
		"com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS =
				   "com.zendero.btsnonet.PlaylistManager.extra.STATUS";

	static final String BROADCAST_ACTION_PLAYLIST_LOADED =
		   BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	static final String BROADCAST_ACTION_PLAYLIST_SAVED =
		   BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
		   BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
		   BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	static final String BROADCAST_ACTION_ERROR =
		   BROADCAST_ACTION_PREFIX + "ERROR";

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
	 * One day, 24*60*60*1000 = 86,400,000 ms. It is used only when a load intent has no max-age
	 * extra; createLoadIntent always sets 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS =
														 24*60*60*1000;

	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast read
	 * it, so a status must be set before either one runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Serves both reading and saving, and onDestroy uses status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set in onCreate; every outcome intent is passed to its a method.
	 */
	private android.support.v4.content.c broadcastManager;

	/**
	 * Static so it lasts between intents: a load or expand stores its result here, an expand
	 * starts from it, and a save writes it out. It is null until a load succeeds or
	 * setSharedPlaylist is called.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

									   public Audioplayer_1598101205_35096bbbe6_PlaylistManager() {
		super("Audioplayer_1598101205_35096bbbe6_PlaylistManager");
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent. putStatus stores enum names, so valueOf maps them
	 * back; any other string would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper
			.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(
							PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Sets max age to 0, so loadPlaylist skips the age check and reads an existing file however
	 * old it is.
	 */
	static Intent createLoadIntent(final Context ctx,
										   final String filename) {
		Intent intent = new Intent(ACTION_LOAD,
			null, ctx, Audioplayer_1598101205_35096bbbe6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.c.a(this);
	}

	/**
	 * Dispatches on the action. Any other action does nothing here, including a queued CANCEL,
	 * which onStartCommand has already acted on.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename =
									intent.getStringExtra(EXTRA_FILENAME);

				// When the extra is missing, the one-day default applies.
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
											 DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename ends in ERROR_LOADING before any file is touched.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel can arrive while loadPlaylist runs. The service flag, the loader
					// state or a cancelled expander each block the result, which is then neither
					// stored nor announced.
					if (!cancelled
								   && (loader == null || !loader.isCancelled())
								   && (expander == null
								   || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent =
												   new Intent();
								loadedIntent.setAction(
									BROADCAST_ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(
										   Intent.CATEGORY_DEFAULT);
								// Stored before the intent is sent, so a receiver calling
								// getSharedPlaylist gets the new playlist.
								sharedPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME,
															filename);
								loadedIntent.putExtra(
										EXTRA_PLAYLIST_ID,
										   playlist.id);
								broadcastManager.a(
												  loadedIntent);
							}
						} else {
							// The status sent with this intent is the reason loadPlaylist
							// recorded, such as STALE or NOT_FOUND.
							Intent notLoadedIntent =
												   new Intent();
							notLoadedIntent.setAction(
								BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(
										   Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(
										EXTRA_STATUS,
										status.name());
							notLoadedIntent.putExtra(
										EXTRA_FILENAME,
										   filename);
							broadcastManager.a(
													   notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist savedPlaylist = null;

				// Expansion builds on whatever sharedPlaylist holds, so a load or
				// setSharedPlaylist must come first. Otherwise it ends in ERROR_EXPANDING with an
				// error that carries neither filename nor id.
				savedPlaylist = sharedPlaylist;

				if (savedPlaylist != null) {
					final String playlistId =
								   savedPlaylist.id;
					// A resource id missing from the intent falls back to 0.
					final int filesResId = intent.getIntExtra(
									EXTRA_FILES_RES_ID,
									0);

					final int titlesResId = intent.getIntExtra(
									EXTRA_TITLES_RES_ID,
									0);

					final int descriptionsResId =
							   intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID,
									0);

					final int trackTypesResId =
							   intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID,
									0);

					String filename =
									intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
									"".equals(filename) ? false : intent
							.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylist.id);
					} else if (savedPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while it builds.
							expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title);

							if (expander != null) {
								String[] files = res
									.getStringArray(filesResId);

								String[] titles = res
									.getStringArray(titlesResId);

								String[] descrs = res.getStringArray(
									descriptionsResId);

								String[] types = res.getStringArray(
									trackTypesResId);

								// Copies artist, album, genre and artwork from the stored playlist
								// into the new one.
								expander.artist = savedPlaylist.artist;
								expander.album = savedPlaylist.album;
								expander.genre = savedPlaylist.genre;
								expander.artworkUrl = savedPlaylist.artworkUrl;

								playlist = expander.addTracks(files, titles, descrs, types).build();
							}
						}
					}

					// Checked before the result, so a cancel during the build takes precedence
					// even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives playlist, the playlist as it is after expansion.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent playlistExpandedIntent =
														  new Intent();
							playlistExpandedIntent.setAction(
							  BROADCAST_ACTION_PLAYLIST_EXPANDED);
							playlistExpandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the stored playlist, so a later SAVE writes the expanded
							// version.
							sharedPlaylist = playlist;
							playlistExpandedIntent.putExtra(
										EXTRA_PLAYLIST_ID,
										   playlist.id);
							broadcastManager.a(
											 playlistExpandedIntent);
						}

						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
						// EXPANDED does not last after a save.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename =
									intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever sharedPlaylist holds. If nothing was loaded it is null, and the
				// save fails with ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			}
		}
	}

	// Cancel requests are handled here, outside the worker thread, so they
	// reach a load or expand that is still running.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
							  && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// super.onStartCommand below still queues this intent, and onHandleIntent matches no
			// branch for it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the write is not cut off; during a save the loader field
		// holds the saving loader.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Returns the playlist it read, or null with status set to the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// gives NOT_FOUND and any other I/O failure gives ERROR_LOADING.
			try {
				// Taken before open, so age is measured from the moment loading started.
				long now = System.currentTimeMillis();

				loader.open(this, filename);
					
				// A cancelled or failed open is recorded as ERROR_LOADING, not as a cancel status.
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// A max age of zero or less disables the staleness check.
					if (maxAgeMillis > 0) {
						long ageMillis = now - loader.lastModified;

						// With the default 86,400,000 ms, a file modified 90,000,000 ms ago is
						// STALE. A lastModified later than now gives a negative age and also
						// counts as STALE. In both cases nothing is read and null is returned.
						if (ageMillis < 0 || ageMillis > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}

					result = loader.read(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService gets the playlist here, before onHandleIntent checks for a
					// cancel and sends its intent.
					AudioService.onPlaylistLoaded(result);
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

	/**
	 * Serves both SAVE and save-after-expand. It ends either with SAVED and a saved intent, or
	 * with ERROR_SAVING and an error intent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so onDestroy sees this saving loader and, while status is
		// SAVING, leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus elsewhere sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(intent);
	}

	/**
	 * Status comes from the field, so callers set it first. Filename and id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.a(intent);
	}

	private void putStatus(String prefsKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefsKey, status.name());
				editor.commit();
			}
		}
	}
}
