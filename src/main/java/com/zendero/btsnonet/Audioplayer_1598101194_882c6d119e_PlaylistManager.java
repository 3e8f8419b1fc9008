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
 * IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. Progress goes into status and is also stored in shared preferences, so other components
 * can query it through the static helpers.
 */
public class Audioplayer_1598101194_882c6d119e_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives each service instance and stays reachable through
	 * getLoadedPlaylist() after the service stops.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	public Audioplayer_1598101194_882c6d119e_PlaylistManager()
    {
        // Status is UNKNOWN only in memory until the first setStatus call writes it to
        // preferences.
        super("Audioplayer_1598101194_882c6d119e_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
    }

	/**
	 * Shared preferences store key for {@link PlaylistStatus}
	 */
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.zendero.btsnonet.Audioplayer_1598101194_882c6d119e.PlaylistManager.";

	/**
	 * Load a {@link Playlist} from its file.
	 * <p></p>
	 * Possible parms:
	 * <ul>
	 *     <li>{@link #EXTRA_FILENAME}: the name of the playlist to load.</li>
	 *     <li>{@link #EXTRA_MAX_AGE_MILLISECS}: the oldest a playlist file can be before it is considered stale and not loaded.</li>
	 * </ul>
	 *
	 * The {@link Playlist} is stored in {@link #loadedPlaylist}
	 * and can be retrieved with {@link #getLoadedPlaylist()}
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Save the last loaded {@link Playlist} to disk
	 * Possible parms:
	 * <ul>
	 *     <li>{@link #EXTRA_FILENAME}: the name of the {@link Playlist} file to be saved.</li>
	 * </ul>
	 * The {@link Playlist} is the last loaded playlist and is retrieved with {@link #getLoadedPlaylist()}
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Build a {@link Playlist} by adding track related information to the
	 * in memory copy of the currently loaded playlist.
	 * Possible parms:
	 * <ul>
	 *     <li>{@link #EXTRA_FILES_RES_ID}: The resource identifier of an array containing the files of the tracks to be included in the Playlist.</li>
	 *     <li>{@link #EXTRA_TITLES_RES_ID}: The resource identifier of an array containing the title of each of the tracks to be included in the Playlist.</li>
	 *     <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}: The resource identifier of an array containing the descriptions for the tracks to be included in the playlist.</li>
	 *     <li>{@link #EXTRA_TRACK_TYPES_RES_ID}: The resource identifier of an array containing the types of the tracks to be included in the playlist.</li>
	 *     <li>{@link #EXTRA_SAVE_AFTER_EXPANDING}: true if the Playlist should be saved to disk after all track entries are expanded, false if not.</li>
	 *     <li>{@link #EXTRA_FILENAME}: If {@link #EXTRA_SAVE_AFTER_EXPANDING} is true, the filename to use when saving the Playlist.</li>
	 * </ul>
	 * The {@link Playlist} is the last loaded playlist and is retrieved with {@link #getLoadedPlaylist()}
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Cancel the current operation and stop the service. Handled in {@link #onStartCommand(Intent, int, int)}
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent parameter specifying the name of the playlist file to be operated on.
     */
    private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";

	/**
	 * Carried on the loaded, expanded and error broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

	/**
     * Intent parameter for {@link #ACTION_LOAD}. Specifies the number of milliseconds representing the oldest a playlist file can be before being considered stale and not loaded.
     * If not set, {@link #ACTION_LOAD} defaults this to {@link #DEFAULT_MAX_PLAYLIST_FILE_AGE}
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent parameter for {@link #ACTION_EXPAND}
     * @see #ACTION_EXPAND
     */
	private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";

    /**
	 * Intent parameter for {@link #ACTION_EXPAND}
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Intent parameter for {@link #ACTION_EXPAND}
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent parameter for {@link #ACTION_EXPAND}
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent parameter for {@link #ACTION_EXPAND}. If true, the in memory copy of the expanded {@link Playlist}
	 * is written to disk after all track entries have been expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast action indicating that a {@link Playlist} has been put in central memory
	 * ready for consumption by a receiving element (such as an activity).
	 * The {@link Playlist} is stored in {@link #loadedPlaylist}
	 * and can be retrieved with {@link #getLoadedPlaylist()}
	 */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action indicating an existing {@link Playlist} has been expanded.
	 * The {@link Playlist} is stored in {@link #loadedPlaylist}
	 * and can be retrieved with {@link #getLoadedPlaylist()}
	 */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action indicating that a playlist was not loaded.
	 * <p></p>Extras:
	 * <ul>
	 *     <li>EXTRA_STATUS: the {@link PlaylistStatus} at the time</li>
	 *     <li>EXTRA_FILENAME: the name of the playlist file that was attempted to be loaded</li>
	 * </ul>
	 */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action payload indicating an existing {@link Playlist} has been
	 * saved to disk.
	 * <p></p>Extras:
	 * <ul>
	 *     <li>EXTRA_FILENAME: the name of the {@link Playlist} file saved</li>
	 * </ul>
	 */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action indicating a PlaylistManager error occurred.
	 * <p></p>Extras:
	 * <ul>
	 *     <li>EXTRA_STATUS: the {@link PlaylistStatus} of the error</li>
	 * 	   <li>EXTRA_FILENAME: if applicable, the name of the {@link Playlist} file in question.</li>
	 *     <li>EXTRA_PLAYLIST_ID: if applicable, the identifier of the {@link Playlist} in question. This value is absent if the error occurs during a load operation
	 *     because the playlist id has not been determined yet.</li>
	 * </ul>
	 */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Intent extra carrying the name of a {@link PlaylistStatus}
	 */
    private static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";

	/**
	 * The default duration of time that a {@link Playlist} file can be on disk before it
	 * is considered stale and not loaded. Milliseconds
	 */
    private static final long DEFAULT_MAX_PLAYLIST_FILE_AGE = 86400000;//24 hours

	@Override
	public void onCreate()
	{
		super.onCreate();

		// All broadcasts go through LocalBroadcastManager, so only receivers in this process get
		// them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is left alone, so the file write is not abandoned
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * {@link IntentService} method implementation
	 *
	 * @param intent the request to handle
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    if (intent != null)
	    {
			final String action = intent.getAction();

	    	if (ACTION_LOAD.equals(action))
            {
				setStatus(PlaylistStatus.LOADING);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_FILE_AGE);
				final Playlist newList;

				// A null or empty filename ends in ERROR_LOADING without opening anything.
				if (filename != null && !"".equals(filename))
				{
					newList = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is checked before the result, so a cancelled load reports an
					// error even if a list came back.
					if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newList != null)
					{
						if (newList != null)//i.e. loadPlaylist did not encounter an error opening the file
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// This must be set before sending, so receivers that call
							// getLoadedPlaylist() see the new list.
							loadedPlaylist = newList;

							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);

							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader failed. It lets receivers tell these cases apart.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action))
            {
				setStatus (PlaylistStatus.EXPANDING);
				final Playlist workingPlaylist = Audioplayer_1598101194_882c6d119e_PlaylistManager.loadedPlaylist;

				if (workingPlaylist != null)
				{
					boolean saveAfterExpanding = false;
					String filename = null;
					final String playlistId = workingPlaylist.id;
					Playlist newList;

					// All four ids are required. A missing extra leaves 0, which is not a valid
					// resource id, and getStringArray then throws.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string disables saving. With a null filename and the flag set,
					// savePlaylist reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist != null ? workingPlaylist.id : null);
						newList = null;
					}
					else if (workingPlaylist != null)
					{
						newList = null;
						Resources appResources = getResources();

						if (appResources != null)
						{
							// This is kept in a field so onStartCommand and onDestroy can cancel
							// it mid-build.
							playlistBuilder = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);

							if (playlistBuilder != null)
							{
								final String[] files = appResources.getStringArray(filesResourceId);
								final String[] titles = appResources.getStringArray(titlesResourceId);
								final String[] descriptions = appResources.getStringArray(descriptionsResourceId);
								final String[] types = appResources.getStringArray(typesResourceId);

								// Copies the loaded playlist's metadata, so the expanded list
								// keeps the version and the created and modified values.
								playlistBuilder.version = workingPlaylist.version;
								playlistBuilder.created = workingPlaylist.created;
								playlistBuilder.description = workingPlaylist.description;
								playlistBuilder.modified = workingPlaylist.modified;

								newList = playlistBuilder.addTracks(
										files,
										titles,
										descriptions,
										types).build();
							}
						}
					}
					else
					{
						newList = null;
					}

					// Cancellation wins over a built list, as in the load path.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newList != null)
					{
						setStatus (PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newList);

						if (newList != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, for the same reason as in the load path.
							loadedPlaylist = newList;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs after the expanded broadcast, so status goes EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(newList, filename);
						}
					}
					else
					{
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

	        else if (ACTION_SAVE.equals(action))
            {
				setStatus (PlaylistStatus.SAVING);
				// A null loadedPlaylist or missing filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is done in onStartCommand
			}

	    }//intent not null
	}//handle intent

	/**
	 * Handles {@link #ACTION_CANCEL} before it is queued: cancels the running work and stops the service.
	 *
	 * @param intent    {@inheritDoc}
	 * @param flags     {@inheritDoc}
	 * @param startId   {@inheritDoc}
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Cancel is handled here because intents are queued and handled one at a time. A queued
		// cancel would only run after the work it should stop.
		if (intent != null && ("" + ACTION_CANCEL).equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null)
			{
				playlistBuilder.cancel();
			}
			// super still queues this intent, and onHandleIntent treats it as a no-op.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long maxFileAge)
	{
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			Playlist list = null;
			try
			{
				// The time is taken before opening, so age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();

				playlistFile.open(this, filename);

				// If open left the loader cancelled or failed, null is returned and status stays
				// LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					final long age = now - playlistFile.timestamp;

					// A max age of 0 or less disables the check. A timestamp in the future counts
					// as stale. Example: with max 86,400,000 and a 25-hour-old file, age
					// 90,000,000 exceeds max, so the result is STALE and null.
					if (maxFileAge > 0 && (age < 0 || age > maxFileAge))
					{
						setStatus (PlaylistStatus.STALE);
					}
					else
					{
						list = playlistFile.read(this);
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(list);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is an IOException subclass, so its catch must stay before
				// the general one.
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
			return list;
		}
		return null;
	}

	private void savePlaylist(Playlist listin, String filename)
	{
		if (listin != null && filename != null && !"".equals(filename))
		{
			setStatus (PlaylistStatus.SAVING);

			// Replacing playlistFile lets a cancel during the save reach the saver.
			playlistFile = new Playlist.PlaylistLoader(listin);
			if (playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.save(this, filename);
				setStatus (PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Any failure path ends here: null list, null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus value)
	{
		status = value;
		// The status is written to preferences as well as the field, so readStatus in other
		// components sees it.
		storeStatus(PLAYLIST_MANAGER_STATUS, status);
	}

	private void storeStatus(String keyName, PlaylistStatus value)
	{
		// The preferences name must match the one in readStatus.
		final SharedPreferences prefs = getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101194_882c6d119e.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(keyName, value.name());
				// commit() writes synchronously, so the value is stored before the following
				// broadcast goes out.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
			Intent errorIntent = new Intent();
			errorIntent.setAction(BROADCAST_ERROR);
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Reads the current status, so setStatus must be called before this.
			errorIntent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
			if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Static helper method for obtaining an {@link #ACTION_LOAD} Intent
	 * that loads the given file regardless of its age.
	 *
	 * @param context   the application context
	 * @param filename  the name of a Playlist file.
	 * @return {@link android.content.Intent}
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101194_882c6d119e_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}

	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts too, since an expand replaces loadedPlaylist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts too, since an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences("com.zendero.btsnonet.Audioplayer_1598101194_882c6d119e.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS))
		{
			final String statusName = prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());

			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, so renaming constants breaks this. An absent key gives
			// UNKNOWN.
			returnVal = PlaylistStatus.valueOf(statusName);
		}

		return returnVal;
	}

	/**
	 * Receivers use this to build matching broadcast action names.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist (final Playlist list)
	{
		loadedPlaylist = list;
	}

}
