/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, driven by intents
 * whose actions and extras are the constants below, and reports each outcome as a local broadcast.
 * Each job moves a status through setStatus, which keeps it in a field and also commits it to
 * shared preferences, so the static readStatus helpers can answer from any context. Loaded and
 * expanded playlists go into a static slot that EXPAND and SAVE read, so a LOAD (or
 * setCurrentPlaylist) must come before them. CANCEL is acted on in onStartCommand, before queuing,
 * so it can reach a job that is already running.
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

public class Audioplayer_1598101197_0ec7ca5355_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast names. Receivers must match these full strings exactly,
     * and getKeyPrefix exposes the prefix to other code.
     */
    private static final String KEY_PREFIX =
            "com.zendero.btsnonet.Audioplayer_1598101197_0ec7ca5355.PlaylistManager.";

    /**
     * Name of the preference file that holds the status under SHARED_PREF_KEY. The writer,
     * persistStatus, and the reader, readStatus, must use this same name.
     */
    private static final String PREFS_NAME =
            "com.zendero.btsnonet.Audioplayer_1598101197_0ec7ca5355.PlaylistManager";

    static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own fixed prefix, not KEY_PREFIX, so senders and receivers must use
     * these constants rather than build the names again.
     */
    static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers registered inside this
     * app's process get it.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            KEY_PREFIX + "broadcast.ERROR";

    private static final String SHARED_PREF_KEY = "STATUS";

    /**
     * Static, so it outlives each intent and this service instance. LOAD and EXPAND replace it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy, which run on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save, so onDestroy and CANCEL act on the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    public Audioplayer_1598101197_0ec7ca5355_PlaylistManager() {
        super(Audioplayer_1598101197_0ec7ca5355_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so callers outside the service get an
     * answer even when the service is not running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been committed yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    SHARED_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
     * loads. Without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1598101197_0ec7ca5355_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the save loader, so it is left alone then. Only a
        // pending or running load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            // Cancel loading.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is committed first, so readStatus sees the job in progress while the file is
            // read.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is one day. It applies only when the extra is missing, because
            // createLoadIntent always sets 0.
            long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
        	if (filename != null && !"".equals(filename)) {
        		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        		// Cancellation is checked after loading returns. A cancelled job broadcasts ERROR
        		// with CANCELLED_LOADING even if a playlist came back, and the current playlist is
        		// not replaced.
        		if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
        			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
        			this.broadcastError(filename, null);
        		} else {
        			if (playlist != null) {
        				if (playlist != null) {
        					// Create the result Intent and broadcast it.
        					Intent resultIntent = new Intent();
        					// Set the action of the Intent.
        					resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	
        					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	
        					// The playlist becomes current before the broadcast, so a receiver can
        					// fetch it with getCurrentPlaylist using the id in the intent.
        					Audioplayer_1598101197_0ec7ca5355_PlaylistManager.setCurrentPlaylist(playlist);
        	
        					// Add data to the Intent.
        					resultIntent.putExtra(EXTRA_FILENAME, filename);
        					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	
        					// Broadcast it.
        					this.broadcastManager.sendBroadcast(resultIntent);
        				}
        			} else {
        				// Create the result Intent and broadcast it.
        				Intent resultIntent = new Intent();
        				// Set the action of the Intent.
        				resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	
        				// The status tells receivers why nothing loaded, as loadPlaylist left it:
        				// for example STALE when the file is older than the max age, or NOT_FOUND
        				// when it is missing.
        				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	
        				// Add data to the Intent.
        				resultIntent.putExtra(EXTRA_STATUS, this.status.name());
        				resultIntent.putExtra(EXTRA_FILENAME, filename);
        				// Broadcast it.
        				this.broadcastManager.sendBroadcast(resultIntent);
        			}
        		}
        	} else {
            	// A null or empty filename is reported as ERROR_LOADING without creating a loader.
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
        		this.broadcastError(filename, null);
        	}
        } else if (ACTION_EXPAND.equals(action)) {
        	this.setStatus(PlaylistStatus.EXPANDING);

        	// Expanding works on the playlist left by a previous LOAD or setCurrentPlaylist. With
        	// none, ERROR is broadcast with neither filename nor id.
        	Playlist unexpandedPlaylist = Audioplayer_1598101197_0ec7ca5355_PlaylistManager.getCurrentPlaylist();
        	if (unexpandedPlaylist != null) {
        		String playlistId = unexpandedPlaylist.id;
        		
        		Playlist expandedPlaylist = null;
        		// All four ids must name string-array resources, because getStringArray throws
        		// Resources.NotFoundException for an unknown id, including the 0 default.
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With a null filename this is still true when the flag is set. In that case
                // savePlaylist reports ERROR_SAVING and broadcasts ERROR.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		// A CANCEL that arrived earlier in this service instance stops the expand before
        		// any resources are read.
        		if (cancelled) {
        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			this.broadcastError(null, unexpandedPlaylist.id);
        			return;
        		} else {
        			if (unexpandedPlaylist != null) {
        				Resources appResources = this.getResources();
        				if (appResources != null) {
        					// Kept in the field so that CANCEL in onStartCommand, or onDestroy,
        					// can cancel it in the middle of expand.
        					this.expander =
                                    new Playlist.PlaylistExpander(
                                            unexpandedPlaylist.id,
                                            unexpandedPlaylist.name);
        					if (this.expander != null) {
        						String[] filenames = appResources.getStringArray(filesResId);
        						String[] titles = appResources.getStringArray(titlesResId);
        						String[] descriptions = appResources.getStringArray(descriptionsResId);
        						String[] trackTypes = appResources.getStringArray(trackTypesResId);
        						// The constructor takes only the id and name, so the other
        						// metadata is copied onto the expander before expand is called.
        						this.expander.description = unexpandedPlaylist.description;
        						this.expander.category = unexpandedPlaylist.category;
                                this.expander.author = unexpandedPlaylist.author;
                                this.expander.coverImage = unexpandedPlaylist.coverImage;
        						expandedPlaylist = this.expander
        								.expand(filenames,
        										titles,
        										descriptions,
                                                trackTypes)
        								.getPlaylist();
        					}
        				}
        			}
        		}
        		// Cancellation wins over a result. A cancelled expander reports
        		// CANCELLED_EXPANDING with the id of the playlist it started from.
        		if (this.expander != null && this.expander.isCancelled()) {
        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			this.broadcastError(null, playlistId);
        		} else {
        			if (expandedPlaylist != null) {
        				this.setStatus(PlaylistStatus.EXPANDED);
        				// AudioService is told before the broadcast and before the expanded
        				// playlist becomes current.
        				AudioService.onPlaylistExpanded(expandedPlaylist);
        				if (expandedPlaylist != null) {
        					// Create the result Intent and broadcast it.
        					Intent resultIntent = new Intent();
        					// Set the action of the Intent.
        					resultIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
        	
        					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	
        					// Add data to the Intent.
        					Audioplayer_1598101197_0ec7ca5355_PlaylistManager.setCurrentPlaylist(
                                    expandedPlaylist);
        					resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);

        					// Broadcast it.
        					this.broadcastManager.sendBroadcast(resultIntent);
        				}

                        // Saving runs after the EXPANDED broadcast, on the same worker thread, and
                        // sends its own SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
        			} else {
            			// When there is no expanded playlist and no cancellation, the job ends as
            			// ERROR_EXPANDING with the source playlist's id.
            			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                		this.broadcastError(null, playlistId);
        			}
        		}
        	} else {
        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, null);
        	}
        } else if (ACTION_SAVE.equals(action)) {
        	this.setStatus(PlaylistStatus.SAVING);
        	// SAVE writes whatever playlist is current, so after an EXPAND it saves the expanded
        	// one.
        	Playlist playlist = Audioplayer_1598101197_0ec7ca5355_PlaylistManager.getCurrentPlaylist();
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	this.savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so these flags
            // reach a load or expand that the worker is still running. The CANCEL intent itself
            // then does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancellation for any
                // pending or running loader and expander.
                this.stopSelf();
            }
        }
        // The super call is what queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisec) {

        Playlist result = null;
        // A fresh loader per call replaces any earlier one in the field.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the load started.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the loader ends cancelled or failed, null is returned and the status is left
                // unchanged.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example: with maxAge 86,400,000 and now minus timestamp equal to 90,000,000,
                    // the playlist is STALE and null is returned, which onHandleIntent reports as
                    // NOT_LOADED.
                    long ageInMillisec = now - this.loader.timestamp;

                    // A negative age means the timestamp lies after now, and that also counts as
                    // stale. A maxAge of 0 or less skips the check entirely.
                    if (maxAgeMillisec > 0 && 
                            (ageInMillisec < 0 || ageInMillisec > maxAgeMillisec)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    result = this.loader.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);

                    // AudioService is told only about a fresh playlist, before onHandleIntent
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND, separately from other read errors.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename each fail as ERROR_SAVING with an
        // ERROR broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // The save loader replaces this.loader. The status is SAVING during the write, which
            // keeps onDestroy from cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the status is stored before the job goes on, and readStatus
     * in another context sees it.
     */
    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs =
                this.getSharedPreferences(
                        PREFS_NAME,
                        MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored value stay the same.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.persistStatus(SHARED_PREF_KEY, this.status);
    }

    /**
     * Broadcast the playlist saved Intent.
     * 
     * @param filename	The name of the saved file.
     */
    private void broadcastPlaylistSaved(final String filename) {
    	// Create the result Intent and broadcast it.
        Intent resultIntent = new Intent();
        // Set the action of the Intent.
        resultIntent.setAction(
                BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add data to the Intent.
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast it.
        this.broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Broadcast an error Intent.
     * 
     * @param filename the name of the file being loaded or saved.
     * @param playlistId the id of the playlist being modified.
     */
    private void broadcastError(final String filename, final String playlistId) {
    	// Create the result Intent and broadcast it.
        Intent resultIntent = new Intent();
        // Set the action of the Intent.
        resultIntent.setAction(
                BROADCAST_ERROR);

        // The current status goes with every error, so receivers can tell cancellation from
        // failure. Filename and id are added only when known, so receivers must allow either to be
        // missing.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add data to the Intent.
        resultIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast it.
        this.broadcastManager.sendBroadcast(resultIntent);
	}
}
