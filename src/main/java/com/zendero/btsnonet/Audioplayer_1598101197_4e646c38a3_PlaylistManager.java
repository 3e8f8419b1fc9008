/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so the static readStatus, isLoading, isSaving and
 * isExpanding can answer from any context without a service instance. The static currentPlaylist
 * links the steps: a successful load or expansion replaces it, and expansion and save read it. A
 * cancel request is caught in onStartCommand on the main thread, which sets flags the worker
 * checks once the running load or expansion returns.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zendero.btsnonet.Playlist.PlaylistExpander;
import com.zendero.btsnonet.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

// Runs in a separate thread.
public class Audioplayer_1598101197_4e646c38a3_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD =
		"com.zendero.btsnonet.Audioplayer_1598101197_4e646c38a3.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.zendero.btsnonet.Audioplayer_1598101197_4e646c38a3.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.zendero.btsnonet.Audioplayer_1598101197_4e646c38a3.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.zendero.btsnonet.Audioplayer_1598101197_4e646c38a3.PlaylistManager.action.CANCEL";
	public static final String EXTRA_PREFIX =
		"com.zendero.btsnonet.Audioplayer_1598101197_4e646c38a3.PlaylistManager.";
	public static final String EXTRA_FILENAME =
		"com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		"com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
		"com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		"com.zendero.btsnonet.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PREFIX =
		EXTRA_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PREFS_NAME =
		"com.zendero.btsnonet.Audioplayer_1598101197_4e646c38a3.PlaylistManager";
	/**
	 * Key under PREFS_NAME holding the name() of the latest PlaylistStatus; readStatus turns it
	 * back into the enum with valueOf.
	 */
	public static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; replaced after a successful load or expansion
	 * or by setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
	// Indicates the status of the most recent playlist loading, saving,
	// or expansion operation.
	volatile private PlaylistStatus status =
		PlaylistStatus.UNKNOWN;
	
	// The object that takes care of the actual loading and saving operations.
	volatile private PlaylistLoader playlistStorage;
	
	/**
	 * Expander for the latest EXPAND request; onDestroy and onStartCommand cancel it through this
	 * field from the main thread.
	 */
	volatile private PlaylistExpander playlistBuilder;
	
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, so volatile
	 * makes the write visible there.
	 */
	volatile private boolean cancelled;
	
	// The object that broadcasts information about the progress, status,
	// and results of operations.
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A constructor is required, and must call the super <code><a href="#IntentService(String)">IntentService(String)</a></code>
	 * constructor with a name for the worker thread.
	 */
	public Audioplayer_1598101197_4e646c38a3_PlaylistManager()
	{
		super( Audioplayer_1598101197_4e646c38a3_PlaylistManager.class.getSimpleName() );
	}
	
	/**
	 * Builds an explicit intent for ACTION_LOAD aimed at this service.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent i = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audioplayer_1598101197_4e646c38a3_PlaylistManager.class );
		i.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
		// old it is.
		i.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return i;
	}

	/**
	 * Loads the playlist from the named file, unless it is older than
	 * maxAgeMillis.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist result = null;
		// A new loader per call, so cancellation in onDestroy and onStartCommand reaches the
		// current load.
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage == null)
			return result;
		try
		{
			// Taken before open, so time spent opening does not add to the measured age.
			long now = System.currentTimeMillis();
			playlistStorage.open( this, filename );
			// Returns null without setting a status, so the status stays LOADING as set by
			// onHandleIntent.
			if (playlistStorage.isCancelled() || playlistStorage.isFailed())
				return result;
			long age = now - playlistStorage.timestamp;
			// Example: maxAgeMillis 500 and a timestamp 1000 ms before now gives age 1000 > 500,
			// so STALE; a timestamp in the future gives a negative age and is STALE too.
			if ((maxAgeMillis > 0)
			&& ((age < 0) || (age > maxAgeMillis)))
			{
				setStatus( PlaylistStatus.STALE );
				return result;
			}
			result = playlistStorage.read( this );
			setStatus( PlaylistStatus.FRESH );
			// AudioService gets the playlist here on the worker thread, before onHandleIntent
			// broadcasts it.
			AudioService.onPlaylistLoaded( result );
		}
		catch (FileNotFoundException fnfe)
		{
			// FileNotFoundException extends IOException, so it must be caught first to get its own
			// status.
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return result;
	}
	
	/**
	 * Stores the current operation status as {@link #status} and writes
	 * it to SharedPreferences with the key {@link #PREFS_STATUS}.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		// The field feeds broadcastError and the not-loaded broadcast; the stored copy serves
		// readStatus.
		status = newStatus;
		putStatus( PREFS_STATUS, newStatus );
	}

	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE );
		// A missing key leaves UNKNOWN; a stored string that matches no constant makes valueOf
		// throw IllegalArgumentException.
		if ( (prefs != null) && prefs.contains(PREFS_STATUS) )
			status = PlaylistStatus.valueOf( prefs.getString(
				PREFS_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		return status;
	}

	public static String getExtraPrefix()
	{
		return EXTRA_PREFIX;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to the file with the given name.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null or empty filename, or no playlist, fails before any file work, with an error
		// broadcast.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );
		// This constructor wraps the playlist to write, unlike the no-argument one used for
		// reading.
		playlistStorage = new PlaylistLoader( playlist );
		if (playlistStorage == null)
			return;
		try
		{
			playlistStorage.write( this, filename );
			setStatus( PlaylistStatus.SAVED );
			broadcastSaved( filename );
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Writes the specified status string to SharedPreferences with the
	 * specified key.
	 */
	private void putStatus( String key, PlaylistStatus status )
	{
		SharedPreferences prefs = getSharedPreferences(
			Audioplayer_1598101197_4e646c38a3_PlaylistManager.PREFS_NAME,
			Context.MODE_PRIVATE );
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString( key, status.name() );
				// commit writes synchronously, so the status is stored before the worker thread
				// goes on.
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved( String filename )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.a( broadcastIntent );
	}
	
	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Carries the current status, so each caller sets the failure status before calling this.
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if (filename != null)
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if (playlistId != null)
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.a( broadcastIntent );
	}

	/**
	 * Accessor for {@link #currentPlaylist}.
	 * @return {@link #currentPlaylist}.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		// EXPANDING counts as loading here, and isSaving counts it as saving as well.
		return
		  (  (status == PlaylistStatus.LOADING)
		  || (status == PlaylistStatus.EXPANDING)  );
	}
	
	static boolean isSaving( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return
		  (  (status == PlaylistStatus.SAVING)
		  || (status == PlaylistStatus.EXPANDING)  );
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any onHandleIntent call, which all the broadcast code needs.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is not marked cancelled, so a running write is left to
		// finish.
		if ((status != PlaylistStatus.SAVING) && (playlistStorage != null)
		&& (playlistStorage.isLoading() || playlistStorage.isSaving()))
		{
			playlistStorage.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistBuilder != null)
		&& (playlistBuilder.isRunning() || playlistBuilder.isExpanding()))
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if (intent == null)
			return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus( PlaylistStatus.LOADING );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// The one-day default, 24 × 60 × 60 × 1000 = 86400000 ms, applies only when the extra
			// is absent; createLoadIntent always supplies 0.
			final long maxAgeMillis = intent.getLongExtra(
				  EXTRA_MAX_AGE_MILLISECS, 86400000L );
			if ((filename == null) || "".equals(filename))
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			final Playlist result = loadPlaylist( filename, maxAgeMillis );
			// playlistBuilder may remain from an earlier EXPAND, so a cancelled expansion also
			// marks this load as cancelled.
			if (cancelled || ((playlistStorage != null) && playlistStorage.isCancelled())
			|| ((playlistBuilder != null) && playlistBuilder.isCancelled()))
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			if (result != null)
			{
				if (result != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// Set before the broadcast, so a receiver calling getCurrentPlaylist sees the
					// new playlist.
					currentPlaylist = result;
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, result.id );
					broadcastManager.a( broadcastIntent );
				}
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
				// the open was cancelled or failed.
				broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
				broadcastIntent.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.a( broadcastIntent );
			}
		}
		else if ( ACTION_EXPAND.equals(action) )
		{
			setStatus( PlaylistStatus.EXPANDING );
			// A local copy, so the expansion works on one playlist even if currentPlaylist is
			// replaced meanwhile.
			final Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			Playlist result = null;
			// Kept so the error broadcasts after expansion still name the source playlist.
			final String currentPlaylistId = playlist.id;
			final int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			final int descriptionsResID = intent.getIntExtra(
				EXTRA_DESCRIPTIONS_RES_ID, 0 );
			final int trackTypesResID = intent.getIntExtra(
				EXTRA_TRACK_TYPES_RES_ID, 0 );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// Needs a non-empty filename and the flag; a null filename passes the first test, and
			// savePlaylist then sets ERROR_SAVING.
			final boolean saveAfterExpanding =
				  (! "".equals(filename))
				&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
			if (cancelled)
			{
				// No return here: with no result, the expansion is then
				// reported as failed as well.
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlist.id );
			}
			else
			{
				final Resources resources = getResources();
				if (resources != null)
				{
					playlistBuilder = new PlaylistExpander(
						  playlist.id,
						  playlist.title );
					if ( playlistBuilder != null )
					{
						// All four resource IDs must be supplied; a missing extra leaves 0, which
						// getStringArray cannot resolve and throws Resources.NotFoundException.
						String[] files = resources.getStringArray( filesResID );
						String[] titles = resources.getStringArray(
							titlesResID );
						String[] captions = resources.getStringArray(
							descriptionsResID );
						String[] trackTypes = resources.getStringArray(
							trackTypesResID );
						// The expander is built from id and title only, so the other metadata is
						// copied over by hand.
						playlistBuilder.creator = playlist.creator;
						playlistBuilder.info = playlist.info;
						playlistBuilder.annotation = playlist.annotation;
						playlistBuilder.image = playlist.image;
						result = playlistBuilder.expand(
							files, titles, captions, trackTypes )
							.build();
					}
				}
			}
			// A cancel that arrives during the expansion discards its result, with no save.
			if ( (playlistBuilder != null) && playlistBuilder.isCancelled() )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, currentPlaylistId );
				return;
			}
			if (result != null)
			{
				// AudioService gets the result before the broadcast; currentPlaylist is then
				// replaced by the expanded playlist.
				setStatus( PlaylistStatus.EXPANDED );
				// AudioService receives the expanded result.
				AudioService.onPlaylistExpanded( result );
				if (result != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					currentPlaylist = result;
					broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, result.id );
					broadcastManager.a( broadcastIntent );
				}
				// The save reports on its own through a SAVED or ERROR broadcast, after the
				// EXPANDED one.
				if (saveAfterExpanding)
					savePlaylist( result, filename );
			}
			else
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, currentPlaylistId );
			}
		}
		else if ( ACTION_SAVE.equals(action) )
		{
			setStatus( PlaylistStatus.SAVING );
			// Saves whatever currentPlaylist holds; null leads to ERROR_SAVING and an error
			// broadcast.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			savePlaylist( playlist, filename );
		}
		else if ( ACTION_CANCEL.equals(action) )
		{
			// Nothing to do here; cancelling is handled by onStartCommand().
		}
		return;
	}
	
	@Override
	public int onStartCommand( Intent startIntent, int flags, int startId )
	{
		if ((startIntent != null)
		&& ACTION_CANCEL.equals(startIntent.getAction()))
		{
			// Runs on the main thread before the intent is queued, so the running step is marked
			// cancelled at once rather than after it.
			cancelled = true;
			if (playlistStorage != null)
				playlistStorage.state = PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null)
				playlistBuilder.cancel();
			// With no start ID, stopSelf stops the service, and onDestroy then runs.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand( startIntent, flags, startId );
	}

}
