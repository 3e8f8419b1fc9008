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
 * Retrieves playlist resource in background thread
 *
 * <p>Helper methods: {@link #loadIntent(Context context, String filename)}
 * </p>
 *
 * <p>Status: FRESH, STALE, SAVED, LOADING, SAVING, EXPANDING, UNKNOWN, NOT_FOUND,
 *   ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING</p>
 */
public class Audioplayer_1598101193_aea50ededf_PlaylistManager extends IntentService {

  /* Public */

  /**
   * Starts this service to perform an load action with the given parameters. If
   * the service is already performing a task this action will be queued (FIFO).
   *
   * @see {@link #loadIntent(Context, String)}
   */
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  /**
   * Same key string as EXTRA_FILENAME_PACKAGE, so a request and the broadcasts it causes carry the
   * filename under one name.
   */
  private static final String EXTRA_FILENAME = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Starts this service to perform an expand action with the given parameters. If
   * the service is already performing a task this action will be queued (FIFO).
   */
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Starts this service to perform a save action with the given parameters. If
   * the service is already performing a task this action will be queued (FIFO).
   */
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Used mainly for cancelling before the service finishes queued tasks
   */
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  /**
   * Notify broadcast listeners
   */
  private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

  // playlist_status broadcast data fields

  // filename for loaded, not_loaded, error, error_notify, saved
  public static final String EXTRA_FILENAME_PACKAGE = "com.zendero.btsnonet.PlaylistManager.extra.FILENAME";
  // status sent for not_loaded and error
  public static final String EXTRA_STATUS = "com.zendero.btsnonet.PlaylistManager.extra.STATUS";
  // playlist id for loaded, expanded, error
  public static final String EXTRA_PLAYLIST_ID_PACKAGE = "com.zendero.btsnonet.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Used as prefix to all action names defined in {@link Audioplayer_1598101193_aea50ededf_PlaylistManager}
   * @return Prefix string
   */
  public static String getActionPrefix() {
    // Returns a literal so the static action constants that call this during class initialisation
    // never see a partly initialised value.
    return "com.zendero.btsnonet.Audioplayer_1598101193_aea50ededf.PlaylistManager.";
  }

  public Audioplayer_1598101193_aea50ededf_PlaylistManager() {
    super("Audioplayer_1598101193_aea50ededf_PlaylistManager");
  }

  /**
   * Create playlist load intent.
   *
   * <p>Action is {@link Audioplayer_1598101193_aea50ededf_PlaylistManager#ACTION_LOAD}. Service logs playlist
   * status in shared preferences.
   * </p>
   *
   * @param playlistFile
   *          Name of playlist file to load
   *
   * @return Playlist load intent
   */
  static Intent loadIntent(final Context context, final String playlistFile) {
    // Explicit component intent: only this service handles it, whatever the action string.
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598101193_aea50ededf_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, playlistFile);

    // use default of 0 (0=always load)
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Loads playlist from saved file and broadcasts to subscribers
   *
   * @see #loadIntent(Context, String)
   * @param filename Name of saved playlist file to load
   * @param maxAgeMillisecs Max age in milliseconds of the playlist. Default is 1 day.
   *          0=always load
   * @return Playlist that was loaded, or null if loading not-started/cancelled or error
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    long now;
    long age;

    // Stored in the field rather than a local so onStartCommand and onDestroy, on the main thread,
    // can mark this running load as cancelled.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The time is taken before load(), so the time spent loading is not counted in the age.
        now = System.currentTimeMillis();

        loader.load(this, filename);

        if (loader.isCancelled() || loader.isFailed()) {
          // Status is left as it was (LOADING when called from onHandleIntent), and the caller
          // picks between the cancelled and not-loaded broadcasts.
          return playlist;
        } else {
          // Example: maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now gives age
          // 90000000, which counts as stale.
          age = now - loader.timestamp;

          // A maxAgeMillisecs of zero or less skips the age check. A negative age, meaning a
          // timestamp later than now, is treated as stale.
          if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
            // too old, so we return null
            setStatus(PlaylistStatus.STALE);
            return playlist;
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // currentPlaylist is not set here; broadcastPlaylistLoaded sets it when the playlist
            // is not null.
            AudioService.onPlaylistLoaded(playlist);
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

  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  /* Preferences */
  private static final String STATUS_PREFS = "com.zendero.btsnonet.Audioplayer_1598101193_aea50ededf.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /* Status */

  /**
   * Saves playlist to file and broadcasts the result
   *
   * @param playlistToSave
   *          Playlist to save
   * @param filename
   *          Name of file to save to
   */
  private void savePlaylist(Playlist playlistToSave, String filename) {
    // A null or empty filename is rejected before any file access. The error broadcast then
    // carries no filename extra.
    if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Replaces any load loader. onDestroy leaves it running while status is SAVING.
    loader = new Playlist.PlaylistLoader(playlistToSave);

    if (loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  // in-memory status also store in persistent storage
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private void setStatus(PlaylistStatus playlistStatus) {
    // The field is set before prefs are written. broadcastError and broadcastPlaylistNotLoaded
    // read this field, so callers must set status before broadcasting.
    status = playlistStatus;

    putStatus(PREF_STATUS, status);
  }

  /**
   * Broadcast playlist saved event
   *
   * @param playlistFile
   *          Name of saved file
   */
  private void broadcastSaved(String playlistFile) {
    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME_PACKAGE, playlistFile);

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Store status for calling activity or service
   *
   * @param key
   *          Status key in preferences
   * @param value
   *          Status value
   */
  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences serviceSharedPreferences = getSharedPreferences(STATUS_PREFS,
        Context.MODE_PRIVATE);

    if (serviceSharedPreferences != null) {
      SharedPreferences.Editor editor = serviceSharedPreferences.edit();

      if (editor != null) {
        editor.putString(key, value.name());
        // commit() writes synchronously. That is acceptable because every caller runs inside
        // onHandleIntent on the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * Reads the last stored status from preferences
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences serviceSharedPreferences = context.getSharedPreferences(
        STATUS_PREFS, Context.MODE_PRIVATE);

    // valueOf throws if the stored name matches no PlaylistStatus constant, so renaming a constant
    // breaks any value already saved under the old name.
    if ((serviceSharedPreferences != null) && (serviceSharedPreferences.contains(PREF_STATUS))) {
      playlistStatus = PlaylistStatus.valueOf(serviceSharedPreferences.getString(
          PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return playlistStatus;
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // always add status value
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME_PACKAGE, filename);
    }

    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_PACKAGE, playlistId);
    }

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * @return True if playlist is expanding
   */
  static boolean isExpanding(ContextWrapper context) {
    // Reads persisted prefs, so this reflects the last status even after the service has stopped.
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * @return True if playlist is loading or expanding
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  };

  /**
   * @return True if playlist is saving or expanding
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  };

  /**
   * Global broadcast manager to deliver events to listeners in same app
   * @see android.support.v4.content.LocalBroadcastManager
   *
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives service instances. It is set only by setCurrentPlaylist and the loaded
   * and expanded broadcasts.
   */
  private static Playlist currentPlaylist;

  @Override
  public void onCreate() {
    super.onCreate();

    // All broadcast helpers need this, so no intent can be handled before onCreate has run.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // while saving should not cancel
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if ((loader.isRunning()) || (loader.isPending())) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    if (expander != null) {
      if ((expander.isPending()) || (expander.isRunning())) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action;

    if (intent != null) {
      action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default (24*60*60*1000) applies only when the extra is absent. loadIntent
        // always supplies 0.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            86400000L);

        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        if (!cancelled) {
          // A cancelled expander from an earlier expand also turns this load result into
          // CANCELLED_LOADING.
          if (((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
            if (playlist != null) {
              broadcastPlaylistLoaded(filename, playlist);
            } else {
              broadcastPlaylistNotLoaded(filename);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Snapshot of the static playlist, so a concurrent setCurrentPlaylist does not change what
        // is expanded.
        Playlist playlistToSave = currentPlaylist;

        if (playlistToSave != null) {
          String currentPlaylistId = playlistToSave.id;
          Playlist expandedPlaylist = null;
          String[] fileIds;
          String[] trackTitles;
          String[] trackDescriptions;
          String[] trackTypes;
          String filename;

          // Each id defaults to 0. getStringArray throws Resources.NotFoundException for an id
          // that does not exist, so senders must supply all four.
          int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving is off for an empty filename. A null filename with the flag set reaches
          // savePlaylist, which reports ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(filename) ? false : (intent.getBooleanExtra(
              EXTRA_SAVE_AFTER_EXPANDING, false)));

          // The cancel flag is checked before any resources are read. On that path,
          // expandedPlaylist stays null.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToSave.id);
          } else {
            Resources resources = getResources();

            if (resources != null) {
              expander = new Playlist.PlaylistExpander(playlistToSave.id, playlistToSave.title);

              if (expander != null) {
                fileIds = resources.getStringArray(filesResourceId);
                trackTitles = resources.getStringArray(titlesResourceId);
                trackDescriptions = resources.getStringArray(descriptionsResourceId);
                trackTypes = resources.getStringArray(trackTypesResourceId);

                expander.description = playlistToSave.description;
                expander.album = playlistToSave.album;
                expander.artist = playlistToSave.artist;
                expander.artwork = playlistToSave.artwork;

                expandedPlaylist = expander.setTracks(fileIds, trackTitles, trackDescriptions,
                    trackTypes).build();
              }
            }
          }

          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return;
          }

          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService gets the expanded playlist, which also becomes current through
            // broadcastPlaylistExpanded.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              broadcastPlaylistExpanded(expandedPlaylist);
            }

            // save if requested
            if (saveAfterExpanding) {
              // Runs after the expanded broadcast, so listeners see EXPANDED before SAVED or a
              // save error.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }

          return;
        }

        // Reached only when no current playlist exists to expand.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Saves the static current playlist. That is null until a load or expand has succeeded,
        // which gives ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker.
        // Cancelling here takes effect without waiting behind queued intents, and the shared
        // fields are volatile for that reason.
        cancelled = true;

        // cancel only loading task
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // cancel expanding
        if (expander != null) {
          expander.cancel();
        }

        // onDestroy then also cancels a pending or running loader or expander.
        stopSelf();
      }
    }

    // CANCEL is still queued by super. onHandleIntent matches no branch for it and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist == null) {
      return;
    }

    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // Set before sending, so receivers calling getCurrentPlaylist see this playlist.
    setCurrentPlaylist(playlist);

    broadcastIntent.putExtra(EXTRA_FILENAME_PACKAGE, filename);
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_PACKAGE, playlist.id);

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // always add status value
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    broadcastIntent.putExtra(EXTRA_FILENAME_PACKAGE, filename);

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist == null) {
      return;
    }

    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    setCurrentPlaylist(playlist);

    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_PACKAGE, playlist.id);

    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
