/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks read from string-array resources, and saving a playlist to a
 * file. Each step records its progress as a PlaylistStatus in both the volatile status field and
 * private SharedPreferences, so the static query helpers can read it from any context. Outcomes go
 * out as intents carrying the status, file name or playlist id. Successful loads and expansions
 * replace the static currentPlaylist, which later expand and save requests work on. Cancel
 * requests are acted on in onStartCommand, before queuing, so they reach a loader or expander that
 * is already running.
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

public class Audioplayer_1598101199_fceb1ed317_PlaylistManager extends IntentService {
    /**
     * getActionPrefix returns this value, and it is the leading part of every ACTION_ and
     * BROADCAST_ string below. The EXTRA_ keys use a shorter prefix.
     */
    private static final String PREFIX = "com.zendero.btsnonet.Audioplayer_1598101199_fceb1ed317.PlaylistManager.";
    /**
     * This preferences file holds only the STATUS key, which setStatus writes and getStatus reads.
     */
    private static final String PREFS_NAME = "com.zendero.btsnonet.Audioplayer_1598101199_fceb1ed317.PlaylistManager";

    static final String ACTION_LOAD = "com.zendero.btsnonet.Audioplayer_1598101199_fceb1ed317.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.zendero.btsnonet.Audioplayer_1598101199_fceb1ed317.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.zendero.btsnonet.Audioplayer_1598101199_fceb1ed317.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.zendero.btsnonet.Audioplayer_1598101199_fceb1ed317.PlaylistManager.action.CANCEL";

    static final String BROADCAST_ERROR = "com.zendero.btsnonet.Audioplayer_1598101199_fceb1ed317.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.btsnonet.Audioplayer_1598101199_fceb1ed317.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.btsnonet.Audioplayer_1598101199_fceb1ed317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.btsnonet.Audioplayer_1598101199_fceb1ed317.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.btsnonet.Audioplayer_1598101199_fceb1ed317.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Equals 24 * 60 * 60 * 1000.
     */
    private static final long MILLIS_PER_DAY = 86400000L;

    public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * These are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class sets this back to false. Once a cancel arrives, every later load or
	 * expand handled by the same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	static final String STATUS = "STATUS";

	/**
	 * This is static so it outlives a single service instance. A load fills it, and a later expand
	 * or save reads it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1598101199_fceb1ed317_PlaylistManager() {
		super(Audioplayer_1598101199_fceb1ed317_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf can parse the stored text because saveStatus
	 * only ever writes a PlaylistStatus name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// leave the loader alone while a playlist is being saved
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
			// The state is set directly instead of through a method. The worker checks it through
			// isCancelled when load returns.
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	static Intent createLoadIntent(Context packageContext, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1598101199_fceb1ed317_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// MILLIS_PER_DAY * 0 is 0, and loadPlaylist skips the age check unless the duration is
		// above zero. Loads built here therefore never end as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_PER_DAY * 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the allowed age is one day, so a file stamped 25 hours ago
				// becomes STALE.
				long duration = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * MILLIS_PER_DAY);
				// Both a null and an empty name fail at once, and no loader is created.
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName,duration);
					// Cancellation is checked after the load returns, because onStartCommand may
					// have flagged it while load was running. The expander checked here can be
					// left over from an earlier expand request.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName,null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist,fileName);
					}
					else {
						// Reached for stale, missing, failed or unreadable files. loadPlaylist has
						// already set the matching status, and the broadcast carries it.
						broadcastPlaylistNotLoaded(fileName);
					}
				}

			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied once, so the whole expansion works on one playlist
				// even if the field changes.
				Playlist xPlaylist = currentPlaylist;
				String playlistId = null;
				if (xPlaylist != null) {
					playlistId = xPlaylist.id;
					// All four resource ids must be supplied. A missing extra leaves 0, which
					// getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String localOutputFile = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A null name keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean toBeSaved = (!"".equals(localOutputFile)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist newpl = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, xPlaylist.id);
					}
					else {
						Resources resources =  this.getResources();
						if (resources != null) {
							// The new expander takes the id, title and metadata of the current
							// playlist, then builds a playlist from the four parallel resource
							// arrays.
							this.expander = new Playlist.PlaylistExpander(xPlaylist.id, xPlaylist.title);
							if (this.expander != null) {
								String[] filePaths = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								this.expander.creator = xPlaylist.creator;
								this.expander.info = xPlaylist.info;
								this.expander.annotation = xPlaylist.annotation;
								this.expander.image = xPlaylist.image;
								newpl = this.expander.addTracks(filePaths,titles,descriptions,trackTypes).build();
							}
						}
					}

					// Checked after build, because onStartCommand can cancel the expander while
					// addTracks is running.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newpl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. broadcastPlaylistExpanded then makes newpl
						// the current playlist.
						AudioService.playlistExpanded(newpl);
						broadcastPlaylistExpanded(newpl);
						if (toBeSaved) {
							// The save runs in the same request, so the status moves from EXPANDED
							// to SAVING to SAVED or ERROR_SAVING.
							savePlaylist(newpl,localOutputFile);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// currentPlaylist is null until a load or expand has succeeded. In that case
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may be busy. Setting the
			// flags here lets the running work notice the cancel without waiting in the queue.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued. Its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loads and is fresh. Otherwise it returns null, with
	 * the reason left in status. The clock is read before load, so the age is measured from when
	 * loading started. Example: with duration 86400000, a timestamp two days old gives a diff of
	 * 172800000, which exceeds the duration and gives STALE. A timestamp in the future gives a
	 * negative diff and is also STALE.
	 */
	private Playlist loadPlaylist(String fileName,long duration) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if ((this.loader != null)) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				// On cancel or failure the status stays LOADING, and the caller decides what to
				// broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {

				}
				else {
					long diffInMillis = now - this.loader.timestamp;
					// A duration of zero or less skips the age check entirely.
					if ((duration > 0L) && ((diffInMillis < 0L) || (diffInMillis > duration))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Every outcome is both stored in status and sent out as an intent: invalid input and
	 * IOException as an error, success as saved.
	 */
	private void savePlaylist(Playlist playlist, String outputFile) {
		if ((playlist == null) || (outputFile == null) || ("".equals(outputFile))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the loader field. While status is SAVING, onDestroy
			// leaves it running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
	                loader.save(this, outputFile);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(outputFile);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(outputFile, null);
				}
			}
		}
	}


	/**
	 * The field and the preferences are updated together. The broadcast helpers read the field,
	 * and the static helpers read the preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS,status);
	}
	
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so getStatus on another thread sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}
	
	// broadcasts
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers set the failure status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.a(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sending a loaded notice also makes this playlist the current one that expand and
			// save use.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.a(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.a(intent);
	}

    private void broadcastPlaylistExpanded(Playlist newpl) {
        if (newpl != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the one it was built from as the current playlist.
			currentPlaylist = newpl;
            intent.putExtra(EXTRA_PLAYLIST_ID, newpl.id);
            this.broadcastManager.a(intent);
        }
    }
	
	private void broadcastPlaylistSaved(String outputFile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, outputFile);
		this.broadcastManager.a(intent);
	}


}
