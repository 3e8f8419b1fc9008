/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, choosing the work by the intent action. Each step records a PlaylistStatus in the
 * volatile status field and in private shared preferences, so the static readStatus checks can
 * report progress from any ContextWrapper. A playlist that loads or expands successfully is kept
 * in the static currentPlaylist, which EXPAND and SAVE then read. Without a prior LOAD, EXPAND or
 * setCurrentPlaylist, those two actions have nothing to work on and report an error. Outcomes are
 * handed to the local broadcast manager as intents with the BROADCAST_ actions, carrying the
 * filename, playlist id or status name. CANCEL is acted on in onStartCommand, ahead of the queue,
 * by flagging and cancelling the active loader and expander.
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

public class Audioplayer_1598101202_74d8b1ca94_PlaylistManager extends IntentService
{
	/**
	 * Actions handled by onHandleIntent. CANCEL is also checked in onStartCommand so that it takes
	 * effect while another request is still running.
	 */
	public static final String ACTION_LOAD                    = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND                  = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE                    = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL                  = getPrefix() + "action.CANCEL";
	
	public static final String EXTRA_FILENAME                 = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID             = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID            = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A long. onHandleIntent defaults it to one day (1000*60*60*24 = 86,400,000 ms) when it is
	 * absent, and a value of 0 or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS        = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries PlaylistStatus.name() of the field status at the moment a NOT_LOADED or ERROR intent
	 * is built.
	 */
	public static final String EXTRA_STATUS                   = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID              = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
		
	public static final String BROADCAST_ERROR                = getPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED      = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED    = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED       = getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Preferences names
	public static final String PREFS_NAME                     = "com.zendero.btsnonet.Audioplayer_1598101202_74d8b1ca94.PlaylistManager";
	
	// Preferences keys
	public static final String STATUS                         = "STATUS";
	
	/**
	 * Last status set by this instance, mirrored into the STATUS preference by setStatus. A new
	 * service instance starts at UNKNOWN, while the preference still holds the last value written.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The operation in flight. It is volatile because onStartCommand and onDestroy on the main
	 * thread cancel it while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	private LocalBroadcastManager broadcastManager;
	
	public static String getPrefix() {
		return "com.zendero.btsnonet.Audioplayer_1598101202_74d8b1ca94.PlaylistManager.";
	}
	
	/**
	 * Static, so it outlives any one service instance. LOAD and EXPAND replace it only on success,
	 * and getCurrentPlaylist and setCurrentPlaylist expose it to the rest of the package.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	public Audioplayer_1598101202_74d8b1ca94_PlaylistManager()
	{
		// The name given to super names the IntentService worker thread.
		super("Audioplayer_1598101202_74d8b1ca94_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtained once, before any queued intent is handled. Every broadcast path in this class
		// uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0L here, so intents built by it skip the staleness
				// check.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				// A null or empty filename skips loading and reports ERROR_LOADING with no
				// filename extra.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Cancellation is checked after loadPlaylist returns, because a CANCEL may
					// have arrived during the load. Any of the flag, the loader or a leftover
					// expander being cancelled yields CANCELLED_LOADING, even when a playlist came
					// back.
					if (cancelled || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only here on the LOAD path, so a failed load
							// keeps the previous playlist for EXPAND and SAVE.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.a(broadcastIntent);
						}
					}
					else {
						// A null result without cancellation means loadPlaylist left STALE,
						// NOT_FOUND or ERROR_LOADING. If the loader reported an error without
						// throwing, LOADING remains. That status name is sent along with the
						// filename.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.a(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a current playlist. Without one, ERROR_EXPANDING is reported
				// with neither filename nor id.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					// Missing resource ids default to 0 and reach getStringArray unchanged, where
					// Resources throws NotFoundException for an id it cannot find.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. When saving is requested,
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The new expander takes the original id and name, then the four
							// metadata fields below. The result keeps the playlist's identity and
							// tags while its tracks come from the resource arrays.
							playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistBuilder != null) {
								final String[] audioSrc = resources.getStringArray(filesResId);
	                            final String[] titles = resources.getStringArray(titlesResId);
	                            final String[] descriptions = resources.getStringArray(descriptionsResId);
	                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                            
	                            playlistBuilder.artist = playlist.artist;
	                            playlistBuilder.imageUrl = playlist.imageUrl;
	                            playlistBuilder.album = playlist.album;
	                            playlistBuilder.genre = playlist.genre;
								// The arrays are passed in file, title, description, type order.
								// How they are paired into tracks is left to the expander.
								expandedPlaylist = playlistBuilder.addTracks(audioSrc, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel set on the expander by onStartCommand or onDestroy during the build
					// outranks a built result.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// EXPANDED is recorded and AudioService is told before currentPlaylist is
						// replaced and the id is handed on.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
	
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.a(broadcastIntent);
						}
						
						// Saving runs after the expanded intent, and savePlaylist overwrites the
						// status with SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds. A null playlist or missing filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Reads the persisted status rather than an instance field, so callers can check progress with
	 * only a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates a loader per call and stores it in the field so a CANCEL can reach it. The playlist
	 * is returned only when the load finishes without cancel or error and passes the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Time is taken before loading, so the age is measured against the moment the
				// request started.
				final long currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasError()) {
					final long age = currentTime - loader.timestamp;
					// Example: with a maxAge of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the playlist is STALE. A timestamp in the future (negative age) is also
					// STALE, and a maxAge of 0 accepts any age.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					final Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent checks for
					// cancellation. It can therefore hold the playlist even when CANCELLED_LOADING
					// is then reported.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Replaces the loader field with one wrapping the playlist, so a CANCEL during the save also
	 * marks this loader cancelled. Success sends BROADCAST_PLAYLIST_SAVED; every other path falls
	 * through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A filename is required when saving a playlist.
		if (playlist != null && filename != null && !"".equals(filename))
		{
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
		// Reached on a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns the last known playlist status as recorded in the playlist status preferences.
	 * 
	 * @param context
	 * @return The last known playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		if (preferences.contains(STATUS)) {
    			// Stored strings come from name() in saveStatus. A name that is no longer a
    			// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
		return status;
	}
	
	/**
	 * Set only in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left untouched, so destroying the service does
		// not mark a save in progress as cancelled.
		if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isLoading() || loader.isPending())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
		
		if (playlistBuilder != null && (playlistBuilder.isExpanding() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			// Handled here, as each start request arrives, because a queued CANCEL would reach
			// onHandleIntent only after the running request finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null) playlistBuilder.cancel();
				
				stopSelf();
			}
		}
    	
    	// The intent still goes to super and is queued, where onHandleIntent ignores CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preference are updated together, so readStatus and broadcastError
		// agree.
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		// Save the status in the playlist manager's preferences.
		SharedPreferences preferences = Audioplayer_1598101202_74d8b1ca94_PlaylistManager.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Filename and id are added only when non-null, so receivers find the extra absent rather
		// than null.
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.a(broadcastIntent);
	}

	/**
	 * Creates an intent with the action set to {@link #ACTION_LOAD}, the
	 * {@link #EXTRA_FILENAME} set to the filename specified by the caller and
	 * the {@link #EXTRA_MAX_AGE_MILLISECS} set to 0 (no maximum age).
	 *
	 * @param context The context.
	 * @param filename The filename of the playlist to load. 
	 *
	 * @return An intent to be passed to this.startService().
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101202_74d8b1ca94_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The value must be a long. An int extra would make getLongExtra fall back to the one-day
        // default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Only replaces the playlist that EXPAND and SAVE use. No status is recorded.
		currentPlaylist = playlist;
	}
}
