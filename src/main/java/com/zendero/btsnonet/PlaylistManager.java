/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist from a file,
 * expanding the shared playlist with tracks from string-array resources, and saving the shared
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static readStatus and is… helpers can report progress from any
 * ContextWrapper without binding to the service. Results go out as local broadcasts carrying
 * filename, status and playlist id extras. A loaded or expanded playlist is kept in the static
 * sharedPlaylist, which later expand and save intents read. Cancel intents are acted on in
 * onStartCommand on the main thread rather than waiting behind queued work.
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

/******************************************************************************/

public class PlaylistManager extends IntentService {

        /**
         * Request actions; onHandleIntent dispatches on the first three, while ACTION_CANCEL is
         * acted on only in onStartCommand.
         */
        static final String ACTION_LOAD =
            "com.examplevendor.btsnonet.Audioplayer_1598101195_f4886acf4c.PlaylistManager.action.LOAD";
        static final String ACTION_EXPAND =
            "com.examplevendor.btsnonet.Audioplayer_1598101195_f4886acf4c.PlaylistManager.action.EXPAND";
        static final String ACTION_SAVE =
            "com.examplevendor.btsnonet.Audioplayer_1598101195_f4886acf4c.PlaylistManager.action.SAVE";
        static final String ACTION_CANCEL =
            "com.examplevendor.btsnonet.Audioplayer_1598101195_f4886acf4c.PlaylistManager.action.CANCEL";

        /**
         * Broadcast actions sent through the LocalBroadcastManager; each starts with the string
         * returned by getActionPrefix.
         */
        static final String PLAYLIST_SAVED =
            "com.examplevendor.btsnonet.Audioplayer_1598101195_f4886acf4c.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String PLAYLIST_LOADED =
            "com.examplevendor.btsnonet.Audioplayer_1598101195_f4886acf4c.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED =
            "com.examplevendor.btsnonet.Audioplayer_1598101195_f4886acf4c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_EXPANDED =
            "com.examplevendor.btsnonet.Audioplayer_1598101195_f4886acf4c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        /**
         * Sent for every failure and cancellation, with EXTRA_STATUS naming the status at that
         * moment.
         */
        static final String ERROR =
            "com.examplevendor.btsnonet.Audioplayer_1598101195_f4886acf4c.PlaylistManager.broadcast.ERROR";

        /**
         * Extra keys use a shorter prefix than the actions, so they do not start with
         * getActionPrefix().
         */
        static final String EXTRA_FILENAME =
            "com.examplevendor.btsnonet.PlaylistManager.extra.FILENAME";
        /**
         * Read as a long; zero or a negative value disables the age check in loadPlaylist, and
         * when the extra is absent onHandleIntent uses AGE_DAY.
         */
        static final String EXTRA_MAX_AGE_MILLISECS =
            "com.examplevendor.btsnonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String EXTRA_STATUS =
            "com.examplevendor.btsnonet.PlaylistManager.extra.STATUS";
        static final String EXTRA_PLAYLIST_ID =
            "com.examplevendor.btsnonet.PlaylistManager.extra.PLAYLIST_ID";
        /**
         * Resource IDs of string arrays for the expand action, read with a default of 0.
         */
        static final String EXTRA_FILES_RES_ID =
            "com.examplevendor.btsnonet.PlaylistManager.extra.FILES_RES_ID";
        static final String EXTRA_TITLES_RES_ID =
            "com.examplevendor.btsnonet.PlaylistManager.extra.TITLES_RES_ID";
        static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.examplevendor.btsnonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.examplevendor.btsnonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.examplevendor.btsnonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /**
         * Name of the private SharedPreferences file that holds the status under
         * PREFERENCES_KEY_STATUS.
         */
        static final String PREFERENCES =
            "com.examplevendor.btsnonet.Audioplayer_1598101195_f4886acf4c.PlaylistManager";
        static final String PREFERENCES_KEY_STATUS = "STATUS";

        /**
         * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
         */
        static final long AGE_DAY = 86400000L;

        /**********************************************************************/

        static Intent createLoadIntent(
                Context context,
                String filename ) {

            // Explicit intent, so it is delivered only to this service.
            Intent intent = new Intent(
                                ACTION_LOAD
                            ,   null
                            ,   context
                            ,   PlaylistManager.class
                            );
            
            intent.putExtra( EXTRA_FILENAME
                           , filename
                        );
            
            // Zero replaces the one-day default that onHandleIntent would otherwise apply, so a
            // file of any age is accepted.
            intent.putExtra( EXTRA_MAX_AGE_MILLISECS
                           , 0L // no age limit
                        );
            
            return intent;
        }
        
        /**********************************************************************/

        static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
            
            // Stays UNKNOWN when the key was never written; setStatus stores values via name(), so
            // valueOf maps them back to a constant.
            PlaylistStatus result = PlaylistStatus.UNKNOWN;
            
            SharedPreferences sp =
                contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            
            if (sp != null &&
                sp.contains(PREFERENCES_KEY_STATUS)) {
                
                result =
                    PlaylistStatus.valueOf(
                        sp.getString(
                            PREFERENCES_KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()
                        )
                    );
            }
            
            return result;
        }

        /**********************************************************************/

        public PlaylistManager() {
            // Names the IntentService worker thread.
            super("Audioplayer_1598101195_f4886acf4c_PlaylistManager");
        }
        
        /**
         * Shared prefix of every ACTION_ and broadcast constant above, ending with a dot.
         */
        public static String getActionPrefix() {
            return "com.examplevendor.btsnonet.Audioplayer_1598101195_f4886acf4c.PlaylistManager.";
        }

        /**********************************************************************/

        static void setSharedPlaylist(Playlist playlist) {
            // Static, so the playlist survives the service instance being destroyed between
            // requests and a later ACTION_EXPAND or ACTION_SAVE can use it.
            sharedPlaylist = playlist;
        }
        
        static Playlist getSharedPlaylist() {
            return sharedPlaylist;
        }
        
        /**
         * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
         * broadcast; otherwise writes through a new PlaylistLoader and broadcasts PLAYLIST_SAVED
         * unless the write threw.
         */
        private void savePlaylist(
                Playlist playlist,
                String filename) {
            
            if (playlist == null ||
                filename == null) {

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } else if (filename.equals("")) {
                
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } else {
                
                setStatus(PlaylistStatus.SAVING);
                
                // Kept in the field so onStartCommand can reach it; onDestroy leaves it alone
                // while status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                
                if (loader == null){
                    return;
                }
                
                try {
                    
                    loader.save(this, filename);
                    
                } catch (IOException ioe) {
                    ioe.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
                
                // Only the catch block above sets ERROR_SAVING after SAVING, so this test
                // separates a failed write from a successful one.
                if (status != PlaylistStatus.ERROR_SAVING) {
                
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                }
            }
        }

        /**
         * commit() writes synchronously, so the status is stored before the worker continues and
         * readStatus from another component sees it.
         */
        private void saveStatus(String key, PlaylistStatus status) {
            
            SharedPreferences sp = 
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            
            if (sp != null) {
                
                SharedPreferences.Editor edit = sp.edit();
                
                if (edit != null) {
                    edit.putString(key, status.name());
                    edit.commit();
                }
            }
        }
        
        private void setStatus(PlaylistStatus newStatus) {
            // also persisted, so that readStatus() can report it
            status = newStatus;
            saveStatus(PREFERENCES_KEY_STATUS, status);
        }
        
        private void broadcastPlaylistSaved(String filename) {
            
            // Implicit intent with no target; only receivers registered with the local broadcast
            // manager for PLAYLIST_SAVED get it.
            Intent intent = new Intent();
            
            intent.setAction(PLAYLIST_SAVED);
            
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, filename);
            
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * The status extra tells receivers which stage failed, e.g. ERROR_SAVING or
         * CANCELLED_LOADING; filename and id are added only when non-null.
         */
        private void broadcastError(String filename, String id) {
            
            Intent intent = new Intent();
            
            intent.setAction(ERROR);
            
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_STATUS, status.name());
            
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            
            if (id != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, id);
            }
            
            broadcastManager.sendBroadcast(intent);
        }

        private static Playlist                        sharedPlaylist;
        /**
         * Volatile because onStartCommand and onDestroy run on the main thread while
         * onHandleIntent runs on the worker thread.
         */
        private volatile PlaylistStatus                 status = PlaylistStatus.UNKNOWN;
        private volatile Playlist.PlaylistLoader        loader;
        private volatile Playlist.PlaylistExpander      expander;
        /**
         * Set by a cancel intent in onStartCommand and checked by the load and expand paths;
         * nothing in this class sets it back to false.
         */
        private volatile boolean                        cancelled;
        /**
         * Assigned in onCreate, which runs before any intent is delivered, so the broadcast
         * methods can use it without a null check.
         */
        private LocalBroadcastManager                   broadcastManager;
        
        /**
         * These helpers read the persisted status, not the field, so they work from any component
         * without an instance of this service.
         */
        static boolean isExpanding(ContextWrapper contextWrapper) {
            
            return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        }
        
        static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
            
            PlaylistStatus mgrStatus = readStatus(contextWrapper);
            
            return mgrStatus == PlaylistStatus.LOADING  ||
                   mgrStatus == PlaylistStatus.EXPANDING;
        }
        
        static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
            
            PlaylistStatus mgrStatus = readStatus(contextWrapper);
            
            return mgrStatus == PlaylistStatus.SAVING   ||
                   mgrStatus == PlaylistStatus.EXPANDING;
        }
        
        /**********************************************************************/

        private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs) {
            
            // Returns a playlist only when the loader finished without being cancelled or failing
            // and the file is fresh enough; otherwise returns null with status STALE, NOT_FOUND or
            // ERROR_LOADING, or with the caller's LOADING status if the loader was cancelled or
            // failed without throwing.
            Playlist playlist = null;
            
            loader = new Playlist.PlaylistLoader();
            
            if (loader != null){
                
                try {
                        
                    // Taken before loading, so time spent reading the file is not counted in the
                    // age.
                    long nowMillisecs = System.currentTimeMillis();
                    
                    loader.load(this, filename);
                    
                    if (!loader.isCancelled() &&
                        !loader.isFailed()) {
                        
                            // Example: with the one-day limit of 86,400,000 and a file saved 25
                            // hours ago, age is 90,000,000, which exceeds the limit and gives
                            // STALE; a timestamp in the future gives a negative age, which is also
                            // STALE.
                            long ageMillisecs = nowMillisecs - loader.timestampMillis;
                            
                            // a non-positive maximum age disables the check
                            if (maxAgeMillisecs > 0L &&
                                (ageMillisecs < 0 ||
                                 ageMillisecs > maxAgeMillisecs)) {
                            
                                setStatus(PlaylistStatus.STALE);
                            } else {
                            
                                playlist = loader.getPlaylist(this);

                                setStatus(PlaylistStatus.FRESH);
                                // AudioService is told of the playlist here, before onHandleIntent
                                // stores it in sharedPlaylist and broadcasts PLAYLIST_LOADED.
                                AudioService.onPlaylistLoaded(playlist);
                            }
                    }
                } catch (FileNotFoundException fnfe) {
                    
                    // Caught before IOException because FileNotFoundException is its subclass; the
                    // reverse order would not compile.
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            
            return playlist;
        }
        
        /**********************************************************************/

        @Override
        public void onCreate() {
            
            super.onCreate();

            broadcastManager = LocalBroadcastManager.getInstance(this);
            
        }
        
        @Override
        public void onDestroy() {
            
            // A loader in the middle of a save is not marked cancelled here; only load work and
            // expansion are stopped.
            if (status != PlaylistStatus.SAVING &&
                loader != null) {
                
                if (loader.isRunning() ||
                    loader.isPending()) {
                    
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }
            }
            
            if (expander != null) {
                
                if (expander.isRunning() ||
                    expander.isPending()) {
                    
                    expander.cancel();
                }
            }
            
            super.onDestroy();
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            
            if (intent == null) {
                return;
            }
            
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Without the extra the limit is one day; createLoadIntent sends 0 to turn the
                // limit off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                 AGE_DAY);
                
                // Checked before touching the loader, so an empty request fails with ERROR_LOADING
                // and an ERROR broadcast.
                if (filename == null ||
                    filename.equals("")) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAge);
                
                // Checked after loading so a cancel that arrived during the load wins over its
                // result; an expander cancelled earlier also counts.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                    
                }

                // The status extra tells which case applied: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader stopped without throwing.
                if (playlist == null) {
                    
                    // playlist is stale, missing or could not be read
                    //
                    Intent srcIntent = new Intent();
                    
                    srcIntent.setAction(PLAYLIST_NOT_LOADED);
                    
                    srcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
                    srcIntent.putExtra(EXTRA_STATUS, status.name());                    
                    srcIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(srcIntent);

                    return;
                }
                
                if (playlist != null) {

                    Intent xtraIntent = new Intent();
                    
                    xtraIntent.setAction(PLAYLIST_LOADED);
                    
                    xtraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
                    // Stored before the broadcast, so a receiver calling getSharedPlaylist already
                    // gets the new playlist.
                    sharedPlaylist = playlist;
                    
                    xtraIntent.putExtra(EXTRA_FILENAME, filename);
                    xtraIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                    
                    broadcastManager.sendBroadcast(xtraIntent);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the last loaded or expanded playlist; IntentService runs
                // intents one at a time in order, so a load queued earlier finishes first.
                Playlist source = sharedPlaylist;
                
                if (source == null) {
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                String id = source.id;
                
                int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID       , 0);
                int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID      , 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID , 0);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                   
                // A null filename passes this test, since "".equals(null) is false, and is then
                // rejected by savePlaylist with ERROR_SAVING; an empty filename skips saving.
                boolean doSave =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist playlist = null;
                
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                    
                } else {
                
                    Resources resources = getResources();
                    
                    if (resources != null) {

                        // The new playlist keeps the source's id and title; description, author,
                        // category and artwork are copied below.
                        expander = new Playlist.PlaylistExpander(
                                            source.id,
                                            source.title
                                       );
                        
                        if (expander != null) {
                            
                            // The four arrays are passed together to addTracks.
                            String[] files        = resources.getStringArray(filesResId);
                            
                            String[] titles       = resources.getStringArray(titlesResId);
                            
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            
                            String[] trackTypes   = resources.getStringArray(trackTypesResId);
                            
                            // Reads the volatile field once for the builder calls that follow.
                            Playlist.PlaylistExpander current = expander;
                            
                            current.description = source.description;
                            current.author      = source.author;
                            current.category    = source.category;
                            current.artwork     = source.artwork;
                            
                            playlist = current.addTracks(files, titles, descriptions, trackTypes)
                                              .build();
                        }
                    }
                }
                
                // Checked after building, so a cancel arriving during expansion discards the
                // result even when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                    
                if (playlist == null) {
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, as does sharedPlaylist below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {

                    Intent xtraIntent = new Intent();
                    
                    xtraIntent.setAction(PLAYLIST_EXPANDED);
                    
                    xtraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
                    // Replaces the source, so a following ACTION_SAVE writes the expanded
                    // playlist.
                    sharedPlaylist = playlist;
                    
                    xtraIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                    
                    broadcastManager.sendBroadcast(xtraIntent);
                }
                
                // Runs after the PLAYLIST_EXPANDED broadcast; savePlaylist then moves status
                // through SAVING to SAVED or ERROR_SAVING.
                if (doSave) {
                    savePlaylist(playlist, filename);
                }
                
            } else if (ACTION_SAVE.equals(action)) {

                // With no sharedPlaylist yet, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(sharedPlaylist, 
                             intent.getStringExtra(EXTRA_FILENAME)
                );

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }

        /**
         * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
         * so a cancel reaches work already running.
         */
        @Override
        public int onStartCommand(
            Intent intent,
            int    flags,
            int    startId) {
            
            if (intent != null) {
                
                final String action = intent.getAction();
                
                if (ACTION_CANCEL.equals(action)) {

                    cancelled = true;
                    
                    if (loader != null) {
                        
                        // Sets the loader state directly, as onDestroy does, instead of calling a
                        // cancel method.
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    
                    if (expander != null) {
                        
                        expander.cancel();
                    }
                    
                    // Requests the service to stop once the cancelled work returns; the cancel
                    // intent is still queued by the super call below and onHandleIntent ignores
                    // it.
                    stopSelf();
                }
            }
            
            return super.onStartCommand(intent, flags, startId);
        }
        
}

/******************************************************************************/
