/*
 * Runs playlist work on an IntentService worker thread. A load reads a saved playlist file and
 * checks its age, an expand builds a larger playlist from four string-array resources, and a save
 * writes the current playlist to a file. Each step updates a status that is kept in a volatile
 * field and also in private SharedPreferences, so other components can poll it through readStatus
 * and the is... helpers. Results go out as intents, each with an action, the default category and
 * extras, passed to broadcastManager.a. The static currentPlaylist must be set by a load or by
 * setCurrentPlaylist before an expand or save, which otherwise report ERROR_EXPANDING or
 * ERROR_SAVING.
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

public class Audioplayer_1598101199_0019aaedbd_PlaylistManager extends IntentService {
	// Load playlist
	private static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101199_0019aaedbd.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101199_0019aaedbd.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101199_0019aaedbd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Expand playlist
	private static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101199_0019aaedbd.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101199_0019aaedbd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Save playlist
	private static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101199_0019aaedbd.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101199_0019aaedbd.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Common
	private static final String ACTION_CANCEL	 = "com.zendero.btsnonet.Audioplayer_1598101199_0019aaedbd.PlaylistManager.action.CANCEL";
	private static final String EXTRA_STATUS 	= "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID 	= "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_ERROR	 = "com.zendero.btsnonet.Audioplayer_1598101199_0019aaedbd.PlaylistManager.broadcast.ERROR";
	/**
	 * Used only when a load intent lacks the max-age extra: 24 * 60 * 60 * 1000 gives 86,400,000
	 * ms.
	 */
	private static final int DEFAULT_MAX_PLAYLIST_AGE_HOURS = 24;
	private LocalBroadcastManager broadcastManager;

	/**
	 * loadPlaylist and savePlaylist set these on the worker thread, and onStartCommand or
	 * onDestroy cancel them on the main thread, hence volatile; each new load, save or expand
	 * replaces the old one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a cancel intent sets this, it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value that setStatus last wrote to SharedPreferences; error and not-loaded
	 * broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it changes only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1598101199_0019aaedbd_PlaylistManager() {
		super( "Audioplayer_1598101199_0019aaedbd_PlaylistManager" );
	}

	/**
	 * Builds an explicit load intent for this service; the max age of 0 makes loadPlaylist skip
	 * the age check, so any readable file counts as FRESH.
	 */
	static Intent createLoadIntent( final Context context, final String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1598101199_0019aaedbd_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An unfinished loader is left alone while a save is in progress
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null ) {
				if ( loader.isPending() || loader.isRunning() ) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		// Unlike the loader, a pending or running expander is cancelled even during a save.
		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent( Intent intent ) {
		// A null intent is ignored without touching the status.
		if ( intent == null ) { return; }
		
		Playlist playlist = null;
		final String action = intent.getAction();
		
		if ( ACTION_LOAD.equals( action ) ) {
			setStatus( PlaylistStatus.LOADING );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// The default applies only when the extra is absent; createLoadIntent always sets 0.
			long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_HOURS * 60 * 60 * 1000 );
			// A null or empty filename fails at once with ERROR_LOADING, without any file access.
			if ( filename == null || "".equals( filename ) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
			} else {
				playlist = loadPlaylist( filename, maxAgeMillisecs );
				
				// Cancellation is checked after the read returns, so a cancel during the read
				// overwrites whatever status loadPlaylist set with CANCELLED_LOADING.
				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				} else if ( playlist != null ) {
					if ( playlist != null ) {
						final Intent doneIntent = new Intent();
						doneIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						doneIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// On the load path currentPlaylist is set only here, so a stale, missing
						// or unreadable file leaves the previous playlist in place.
						currentPlaylist = playlist;
						doneIntent.putExtra( EXTRA_FILENAME, filename );
						doneIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.a( doneIntent );
					}
				} else {
					// Reached for NOT_FOUND, STALE and ERROR_LOADING, and the status name tells
					// receivers which one. A loader that failed without an exception also ends
					// here as ERROR_LOADING.
					final Intent doneIntent = new Intent();
					doneIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					doneIntent.addCategory( Intent.CATEGORY_DEFAULT );
					doneIntent.putExtra( EXTRA_STATUS, status.name() );
					doneIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.a( doneIntent );
				}
			}
		} else if ( ACTION_EXPAND.equals( action ) ) {
			setStatus( PlaylistStatus.EXPANDING );
			// Read once into a local so that a setCurrentPlaylist call from another thread during
			// the expand does not change the source.
			final Playlist sourcePlaylist = currentPlaylist;
			String playlistId = null;
			if ( sourcePlaylist != null ) {
				playlistId = sourcePlaylist.id;
				final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// An empty filename turns saving off; a null filename keeps the extra's value, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ( "".equals( filename ) ? false :
					intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
				// This is true only if a cancel intent arrived before this intent started; a later
				// cancel is seen through expander.isCancelled below.
				if ( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, sourcePlaylist.id );
					playlist = null;
				} else if ( sourcePlaylist != null ) {
					final Resources resources = getResources();
					if ( resources != null ) {
						expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.name );
						if ( expander != null ) {
							// Missing resource-id extras default to 0, so callers must pass all
							// four ids for getStringArray to find the arrays.
							final String[] files = resources.getStringArray( filesResId );
							final String[] titles = resources.getStringArray( titlesResId );
							final String[] descriptions = resources.getStringArray( descriptionsResId );
							final String[] trackTypes = resources.getStringArray( trackTypesResId );
							expander.deactivationTimestamp = sourcePlaylist.deactivationTimestamp;	// Keep deactivation timestamp from original
							expander.flags = sourcePlaylist.flags;					// Keep flags from original
							expander.newUrl = sourcePlaylist.baseUrl;					// Keep base URL from original
							expander.playlistImageUrl = sourcePlaylist.imageUrl;		// Keep image URL from original
							playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
				}
				
				// Cancel?
				if ( status == PlaylistStatus.CANCELLED_EXPANDING ) {
					// Already reported above
				} else if ( expander != null && expander.isCancelled() ) {
					// A cancel that arrives while expand() is running is detected here through the
					// expander's own state.
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				} else if ( playlist != null ) {
					setStatus( PlaylistStatus.EXPANDED );

					// This is given the expanded playlist and runs before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded( playlist );
					
					if ( playlist != null ) {
						final Intent doneIntent = new Intent();
						doneIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						doneIntent.addCategory( Intent.CATEGORY_DEFAULT );
						currentPlaylist = playlist;
						doneIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.a( doneIntent );
					}
					
					// The save runs only after currentPlaylist has been replaced, and it uses the
					// filename from this intent.
					if ( saveAfterExpanding ) {
						savePlaylist( playlist, filename );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			} else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			}
		} else if ( ACTION_SAVE.equals( action ) ) {
			setStatus( PlaylistStatus.SAVING );
			// Saves whatever playlist is current; if there is none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
		} else if ( ACTION_CANCEL.equals( action ) ) {
			// Cancelling is handled in onStartCommand()
		}
	}

	/**
	 * Writes the playlist through a new loader that wraps it. Status SAVING is set before the
	 * loader field is assigned, which keeps onDestroy from cancelling that loader mid-write. The
	 * status becomes SAVED only after writeFile returns; an IOException leads to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist( final Playlist playlist, final String filename ) {
		if ( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		} else {
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader == null ) { return; }
			try {
				loader.writeFile( this, filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastSaved( filename );
			} catch ( IOException exception ) {
				exception.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any unfinished
				// expander.
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
	
	private void broadcastSaved( final String filename ) {
		final Intent saveIntent = new Intent();
		saveIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		saveIntent.addCategory( Intent.CATEGORY_DEFAULT );
		saveIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.a( saveIntent );
	}
	
	/**
	 * The status name lets receivers tell which stage failed; the filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError( final String filename, final String playlistId ) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction( BROADCAST_ERROR );
		errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
		errorIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			errorIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.a( errorIntent );
	}
	
	/**
	 * Keeps the field and the stored copy in step, so in-process code and readStatus agree.
	 */
	private void setStatus( final PlaylistStatus status ) {
		this.status = status;
		saveStatus( "STATUS", status );
	}
	
	private void saveStatus( final String key, final PlaylistStatus value ) {
		// The preferences file name is the keyPrefix value without the trailing dot. commit writes
		// synchronously, so a readStatus right after setStatus sees the new value.
		final SharedPreferences preferences = getSharedPreferences( "com.zendero.btsnonet.Audioplayer_1598101199_0019aaedbd.PlaylistManager", MODE_PRIVATE );
		if ( preferences != null ) {
			final SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( key, value.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Reads the file into a new loader, stored in the field so it can be cancelled, and judges
	 * freshness from the loader's timestamp. With a maxAge of 86,400,000, a timestamp two hours
	 * old gives an age of 7,200,000 and FRESH, while one 25 hours old gives 90,000,000 and STALE.
	 * A timestamp later than now gives a negative age and STALE, unless maxAge is 0 or less. Only
	 * FRESH returns a non-null playlist.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs ) {
		loader = new Playlist.PlaylistLoader();
		
		if ( loader != null ) {
			Playlist playlist = null;
			
			try {
				// Taken before the read so that the time spent reading does not count toward the
				// age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				loader.readFile( this, filename );
				
				// If the read was cancelled or failed without an exception, the status becomes
				// ERROR_LOADING and null is returned.
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					final long playlistAgeMillisecs = currentTimeMillisecs - loader.timestamp;
					if ( maxAgeMillisecs <= 0 || ( playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs ) ) {
						playlist = loader.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService learns of the playlist before onHandleIntent stores it as
						// currentPlaylist.
						AudioService.onPlaylistLoaded( playlist );
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
				
			} catch ( FileNotFoundException exception ) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException exception ) {
				exception.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
			
			return playlist;
		}
		
		return null;
	}

	/**
	 * Returns the key prefix used by this service.
	 *
	 * @return the key prefix
	 */
	public static String keyPrefix() { return "com.zendero.btsnonet.Audioplayer_1598101199_0019aaedbd.PlaylistManager."; }
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( final ContextWrapper contextWrapper ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences( "com.zendero.btsnonet.Audioplayer_1598101199_0019aaedbd.PlaylistManager", MODE_PRIVATE );
		if ( preferences != null && preferences.contains( "STATUS" ) ) {
			status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	/**
	 * Returns the current playlist.
	 *
	 * @return Current playlist as a {@link Playlist} object.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status, not the field, so they work without a service instance
	 * and reflect the latest setStatus from any instance.
	 */
	static boolean isExpanding( final ContextWrapper contextWrapper ) {
		return readStatus( contextWrapper ).equals( PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
		final PlaylistStatus status = readStatus( contextWrapper );
		return status.equals( PlaylistStatus.LOADING ) || status.equals( PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
		final PlaylistStatus status = readStatus( contextWrapper );
		return status.equals( PlaylistStatus.SAVING ) || status.equals( PlaylistStatus.EXPANDING );
	}
}
