/*
 * Runs in the background to load, expand and save a playlist, keeping the current one in a static
 * field that callers read through getLoadedPlaylist. IntentService hands work intents one at a
 * time to onHandleIntent on a worker thread. Each step moves a status through named states and
 * writes it to shared preferences, so the static query methods can answer from any context. Each
 * outcome goes out as an intent through the broadcast manager. A cancel request is handled in
 * onStartCommand before queueing, and it flags whatever loader or expander is running. Expand and
 * save work on the playlist held in the static field.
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

public class Audioplayer_PlaylistManager extends IntentService
{
	/**
	 * Action strings that select the branch in onHandleIntent; the cancel action is acted on
	 * earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD =
			"com.zendero.btsnonet.Audioplayer_1598101205_150ef7ae32.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND =
			"com.zendero.btsnonet.Audioplayer_1598101205_150ef7ae32.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE =
			"com.zendero.btsnonet.Audioplayer_1598101205_150ef7ae32.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL =
			"com.zendero.btsnonet.Audioplayer_1598101205_150ef7ae32.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	private static final String EXTRA_PREFIX =
			"com.zendero.btsnonet.Audioplayer_1598101205_150ef7ae32.PlaylistManager."; //$NON-NLS-1$
	private static final String EXTRA_FILENAME =
			"com.zendero.btsnonet.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_STATUS =
			"com.zendero.btsnonet.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID =
			"com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID =
			"com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID =
			"com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	/**
	 * Actions of the outcome intents; each one carries a different mix of the filename, status and
	 * playlist-id extras.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.zendero.btsnonet.Audioplayer_1598101205_150ef7ae32.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.zendero.btsnonet.Audioplayer_1598101205_150ef7ae32.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.zendero.btsnonet.Audioplayer_1598101205_150ef7ae32.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.zendero.btsnonet.Audioplayer_1598101205_150ef7ae32.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	private static final String BROADCAST_ERROR =
			"com.zendero.btsnonet.Audioplayer_1598101205_150ef7ae32.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	/**
	 * Preferences file that keeps the last status under the STATUS key, so getStatus can read it
	 * without a service instance.
	 */
	private static final String SHARED_PREFERENCES_FILENAME =
			"com.zendero.btsnonet.Audioplayer_1598101205_150ef7ae32.PlaylistManager"; //$NON-NLS-1$
	private static final String SHARED_PREFERENCES_STATUS =
			"STATUS"; //$NON-NLS-1$
	/**
	 * Static so it outlives each service instance, since IntentService stops once its queue
	 * drains; set by the loaded and expanded broadcasts and by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.c broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the persisted copy can differ from this per-instance value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load, save or expand, and kept in fields so the cancel path and onDestroy
	 * can reach the work running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset, so every later load in this instance reports
	 * CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so any stored playlist is loaded
	 * whatever its timestamp; an intent without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent =
		    new Intent(Audioplayer_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_PlaylistManager.class);
		intent.putExtra(Audioplayer_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean ret = false;
		PlaylistStatus status = Audioplayer_PlaylistManager.getStatus(context);

		if (status == PlaylistStatus.EXPANDING)
		{
			ret = true;
		}
		return ret;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand reads the
	 * loaded playlist and may save afterwards; all three methods answer from the persisted status.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		boolean ret = false;
		PlaylistStatus status = Audioplayer_PlaylistManager.getStatus(context);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			ret = true;
		}
		return ret;
	}

	static boolean isSaving(ContextWrapper context)
	{
		boolean ret = false;
		PlaylistStatus status = Audioplayer_PlaylistManager.getStatus(context);

		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			ret = true;
		}
		return ret;
	}

	public static String getExtraPrefix()
	{
		return Audioplayer_PlaylistManager.EXTRA_PREFIX;
	}

	public Audioplayer_PlaylistManager()
	{
		super("Audioplayer_1598101205_150ef7ae32_PlaylistManager"); //$NON-NLS-1$
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must exist before the first intent is handled, since every broadcast helper sends
		// through it.
		this.broadcastManager = android.support.v4.content.c.a(this);
	}

	/**
	 * A save in progress is left running: with status SAVING the loader wraps the playlist being
	 * written and is not marked cancelled, while pending or running loads and expansions are
	 * stopped.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that is still
	 * inside onHandleIntent; the cancel intent is still passed on to super, and onHandleIntent
	 * then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (Audioplayer_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// stopSelf() without a start id stops the service even with intents still queued,
				// and onDestroy then cancels any loader or expander that is still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (Audioplayer_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// Status is persisted before validation, so a bad request still passes through
				// LOADING before ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audioplayer_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(Audioplayer_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// The error broadcast omits the filename when it is null, because broadcastError
				// only attaches non-null extras.
				if (filename == null || "".equals(filename)) //$NON-NLS-1$
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

				// Checked only after the blocking load returns, so a cancel that arrives during
				// the load throws away anything that was read and reports CANCELLED_LOADING.
				if (this.cancelled || loader != null && loader.isCancelled() ||
					this.expander != null && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// A null playlist carries the status that loadPlaylist left, for example STALE,
				// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
				if (playlist != null)
				{
					this.brodcastPlaylistLoaded(playlist, filename);
				}
				else
				{
					Intent broadcast = new Intent();

					broadcast.setAction(Audioplayer_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audioplayer_PlaylistManager.EXTRA_STATUS, this.status.name());
					broadcast.putExtra(Audioplayer_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcastManager.a(broadcast);
				}
			}
			else if (Audioplayer_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;

				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static playlist; with none set, this branch skips to
				// the ERROR_EXPANDING broadcast at its end, which carries neither filename nor id.
				final Playlist sourcePlaylist = loadedPlaylist;

				if (sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.id;
					// Callers must pass all four array ids; each one defaults to 0, and
					// Resources.getStringArray throws NotFoundException for an id it cannot
					// resolve.
					int filesResId = intent.getIntExtra(Audioplayer_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audioplayer_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audioplayer_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audioplayer_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String destFile = intent.getStringExtra(Audioplayer_PlaylistManager.EXTRA_FILENAME);

					// A null destFile also passes this test; if a save is then requested,
					// savePlaylist rejects the null name with ERROR_SAVING after the expanded
					// broadcast has gone out.
					if (!"".equals(destFile)) //$NON-NLS-1$
					{
						saveAfterExpanding = intent.getBooleanExtra(Audioplayer_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
					}
					else if (sourcePlaylist != null)
					{
						Resources res = this.getResources();

						if (res != null)
						{
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (this.expander != null)
							{
								// The four arrays go to expand together, after the expander has
								// been given the source playlist's description, author, version
								// and artwork.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								this.expander.description = sourcePlaylist.description;
								this.expander.author = sourcePlaylist.author;
								this.expander.version = sourcePlaylist.version;
								this.expander.artwork = sourcePlaylist.artwork;
								expandedPlaylist = this.expander.expand(
									files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// Also catches a cancel that arrived during expand, since the cancel path
					// calls cancel() on this same expander field.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(sourcePlaylist);
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					// This broadcast replaces the static playlist with the expanded one, so later
					// SAVE requests write the expanded playlist.
					this.brodcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding)
					{
						this.savePlaylist(expandedPlaylist, destFile);
					}
					return;
				}

				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			else if (Audioplayer_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// Saves whatever the static playlist holds at this moment; with none loaded,
				// savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(loadedPlaylist,
					intent.getStringExtra(Audioplayer_PlaylistManager.EXTRA_FILENAME));
			}
			else if (Audioplayer_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * The static field is set before the broadcast is sent, so a receiver that calls
	 * getLoadedPlaylist sees the new playlist; this broadcast carries no status extra.
	 */
	private void brodcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();

			broadcast.setAction(Audioplayer_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcast.putExtra(Audioplayer_PlaylistManager.EXTRA_FILENAME, filename);
			broadcast.putExtra(Audioplayer_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.a(broadcast);
		}
	}

	/**
	 * Same order as the loaded broadcast: the static field is updated first, and only the playlist
	 * id is attached.
	 */
	private void brodcastPlaylistExpanded(Playlist playlist)
	{

		if (playlist != null)
		{
			Intent broadcast = new Intent();

			broadcast.setAction(Audioplayer_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;

			broadcast.putExtra(Audioplayer_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.a(broadcast);
		}
	}

	/**
	 * Writes through a new loader that wraps the playlist; keeping it in this.loader with status
	 * SAVING lets onDestroy recognise the save and leave it alone. Only IOException is caught, and
	 * the two outcomes, SAVED and ERROR_SAVING, are each broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) //$NON-NLS-1$
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(Audioplayer_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audioplayer_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.a(broadcast);
	}

	/**
	 * The status name is always attached so receivers can tell which failure happened; filename
	 * and playlist id are added only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(Audioplayer_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audioplayer_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcast.putExtra(Audioplayer_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(Audioplayer_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.a(broadcast);
	}

	/**
	 * Opens the stored file to get its timestamp and calls load only when the age check passes, so
	 * a stale file is reported as STALE and nothing is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist ret = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// Taken before open, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();

				this.loader.open(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasError())
				{
					long age = now - this.loader.timestamp;

					// Example: with a max age of 86400000 and a timestamp 90000000 ms old, age
					// exceeds the limit, giving STALE; a timestamp in the future (negative age) is
					// also stale; a max age of 0 or less disables both checks.
					if (!(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)))
					{
						ret = this.loader.load(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(ret);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasError())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	/**
	 * Every change goes to the field and to preferences together, so the field and the value read
	 * by the static query methods stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.saveStatus(
			Audioplayer_PlaylistManager.SHARED_PREFERENCES_STATUS, status);
	}

	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(
			Audioplayer_PlaylistManager.SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit() writes synchronously, which is acceptable here because callers are on
				// the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Lets other code set the playlist that expand and save will use, without going through a
	 * load.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		Audioplayer_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * An absent key gives UNKNOWN; valueOf throws IllegalArgumentException if the stored name is
	 * not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			Audioplayer_PlaylistManager.SHARED_PREFERENCES_FILENAME,
			MODE_PRIVATE);

		if (prefs != null && prefs.contains(Audioplayer_PlaylistManager.SHARED_PREFERENCES_STATUS))
		{
			ret = PlaylistStatus.valueOf(
				prefs.getString(Audioplayer_PlaylistManager.SHARED_PREFERENCES_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
}
