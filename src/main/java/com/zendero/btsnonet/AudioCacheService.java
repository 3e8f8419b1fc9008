/*
 * Keeps one audio cache map as the current one, answers AudioCache queries against it, and drives
 * separate download, loader, saver and updater services by intents whose results come back as
 * local broadcasts to the four receiver classes at the end. A download runs from startDownload to
 * FileDownloader and back through FileDownloaderReceiver, which updates item status and either
 * closes the operation or, for a download that belongs to another cache file, hands it to
 * startUpdater. activeOperations counts started downloads that keep the service in the foreground;
 * when it drops to zero, saveIfChanged may start the saver and the foreground notification is
 * removed. The static caches table shares maps by filename so the saver and loader can reach them,
 * while savingFilename and loadingFilename block a second start for a file already in progress.
 * lastChangeTime, set by the status listener, and lastSaveTime, set when a save completes, decide
 * whether a save is needed.
 */
package com.zendero.btsnonet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCache query below reads currentMap and falls back to an empty result (false, "", or
 * CacheItem.empty()) when it is null, which is the state left by onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {

    /* Android API */

    // Bound service: onBind() hands out a binder that gives direct access to this service.
    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder wrapping this service is created for every bind, so bound clients call
        // the public methods directly on the same instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the framework to call onRebind, rather than onBind, when clients
        // bind again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper and receiver registration below dereferences this manager, so it
        // has to be assigned before anything else in onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        /* Notifications have to be broadcast across a channel. Create that channel here. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the channel id passed to the builder in
            // getNotificationBuilder, or notifications on Android O and later have no channel to
            // post to; low importance with no badge, lights or vibration keeps frequent progress
            // updates quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // create and assign the cache map for starters.
        if (currentMap == null || currentMap == AudioCacheMap.empty) {
            // The field initializer already builds a map, so this only replaces a null map or the
            // shared AudioCacheMap.empty value.
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        // The status listener is a field declared after currentMap, so it was still null when the
        // initializer created the map; attaching it here is what makes status changes update
        // lastChangeTime and broadcast STATUS_CHANGE.
        currentMap.statusListener = statusListener;

        // register the broadcast receivers
        if (downloaderReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onDestroy
            // nulls it after unregistering, so one instance never holds a receiver registered
            // twice.
            IntentFilter downloaderFilter = new IntentFilter("com.zendero.btsnonet.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zendero.btsnonet.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zendero.btsnonet.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zendero.btsnonet.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zendero.btsnonet.FileDownloader.broadcast.ERROR");
            // The receivers' filters require CATEGORY_DEFAULT, so the downloader's broadcasts must
            // carry that category to reach this receiver.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {    // AudioCacheSaver broadcast receiver
            IntentFilter saverFilter = new IntentFilter("com.zendero.btsnonet.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zendero.btsnonet.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zendero.btsnonet.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing savingFilename lets startSaver accept any filename, since its guard
                // only refuses a name equal to the one being saved.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {    // AudioCacheLoader broadcast receiver
            IntentFilter loaderFilter = new IntentFilter("com.zendero.btsnonet.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zendero.btsnonet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zendero.btsnonet.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zendero.btsnonet.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Clearing loadingFilename likewise lets startLoader accept any filename on a
                // fresh start.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {    // AudioCacheUpdater broadcast receiver
            IntentFilter updaterFilter = new IntentFilter("com.zendero.btsnonet.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.zendero.btsnonet.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zendero.btsnonet.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so a SAVED broadcast for the save started just below is not
        // handled by this instance and savingFilename and lastSaveTime are not updated from it.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save has to start while currentMap is still set, because startSaver pushes the map
        // into the static caches table where the saver can still reach it once this service is
        // gone.
        saveIfChanged();
        if (currentMap != null) {
            // The map can outlive the service in the caches table, so its listeners are detached
            // to stop it calling back into a destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched by exact string; START does no work and exists only to get the
        // service running.
        String action = intent.getAction();
        if (action.equals("com.zendero.btsnonet.AudioCache.action.START")) {
            // no-op
        }
        else if (action.equals("com.zendero.btsnonet.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zendero.btsnonet.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename; if both are empty,
            // startSaver's guard makes the save a no-op.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.zendero.btsnonet.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED absent or false the save always starts; with it true the save
            // starts only when a status change is newer than the last completed save.
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.zendero.btsnonet.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zendero.btsnonet.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader ignores the request if that same filename is already loading.
            startLoader(filename);
        }
        else if (action.equals("com.zendero.btsnonet.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.zendero.btsnonet.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras default to false and a missing AUTOPLAY_INTENT
            // arrives as null, which is the same call that download(url) makes.
            startDownload(
                intent.getStringExtra("com.zendero.btsnonet.extra.FROM_URI"),
                intent.getBooleanExtra("com.zendero.btsnonet.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.zendero.btsnonet.extra.AUTOPLAY", false),
                (PendingIntent) intent.getParcelableExtra("com.zendero.btsnonet.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.zendero.btsnonet.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.zendero.btsnonet.extra.FROM_URI");
            // The result is reported later by broadcast, so the boolean from deleteCached is
            // dropped here.
            deleteCached(url);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }


    /* AudioCache Methods */

    // set the current cache on which this one will work.
    public void switchCacheTo(String filename) {
        // An empty filename is ignored and the current name returns at once; with no current
        // filename yet, switchToFile is asked to merge the current map into the target, and
        // otherwise the current map is stored under its old name and saved before the switch,
        // without merging.
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // copyFirst only merges when a map for the filename is already in caches; if
                    // none is there, switchToFile creates a fresh empty map and starts the loader
                    // instead.
                    switchToFile(filename, true);
                    return;
                }
                // Storing the map before saveCache matters because the saver looks the map up by
                // filename, and startSaver pushes currentMap under that same name.
                putCache(currentFilename, currentMap);
                // send the one we're leaving off to be saved.
                saveCache(currentFilename);
            }
            // This line is also reached when currentMap is null, so a switch still happens even
            // with no map to store or save.
            switchToFile(filename, false);
        }
    }

    public String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * CacheItem.empty() is returned instead of null so callers can read the item without a null
     * check.
     */
    public CacheItem getItem(String name) {
        if (currentMap != null) {
            return currentMap.getItem(name);
        }
        else {
            return CacheItem.empty();
        }
    }

    public boolean hasItem(String name) {
        return (currentMap != null && currentMap.hasItem(name));
    }

    public boolean isCachedFile(String url) {
        return (currentMap != null && currentMap.isCached(url));
    }

    public String getFilePath(String url) {
        if (currentMap != null) {
            return currentMap.getFilePath(url);
        }
        return "";
    }

    public String getItemName(String url) {
        if (currentMap != null) {
            return currentMap.getItemName(url);
        }
        return "";
    }

    /**
     * The flag is the item's downloaded flag; currentMap.setDownloaded is what stores it.
     */
    public void setItemFlag(String name, boolean flag) {
        if (currentMap != null) {
            currentMap.setDownloaded(name, flag);
        }
    }

    public void setItemStatus(String name, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(name, status);
        }
    }

    public void setItemProgress(String name, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(name, progress);
        }
    }

    public void setItemProgressAndStatus(String name, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgress(name, progress, status);
        }
    }

    /**
     * A filename equal to currentFilename or marked not found is skipped, so the current cache is
     * never merged into itself and a file that already failed is not tried again.
     */
    public void mergeAndDeleteFile(String filename) {
        // Files that could not be loaded before are marked in the SharedPreferences,
        // so they are not tried again.
        if (filename.length() > 0) {
            boolean known404 = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    // The key "notfound_" plus the filename is the same one markNotFound writes,
                    // and an absent key reads as false.
                    known404 = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!known404 && !filename.equals(currentFilename)) {
                // send it on to the loader, who will attempt to merge it in to the current cache, and delete it.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zendero.btsnonet.extra.FILENAME", filename);
                intent.putExtra("com.zendero.btsnonet.extra.MERGE_AND_DELETE", true);
                // The loader reports back with LOADED, FILE_NOT_FOUND or ERROR carrying
                // MERGE_AND_DELETE, and AudioCacheLoaderReceiver does the merge and the file
                // deletion.
                startService(intent);
            }
        }
    }

    public boolean download(String url) {
        // Plain download: no overwrite, no autoplay, and no intent to fire when done.
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the url is already pending, already cached with its file present, or a
     * download was started, and false otherwise; after startForegroundNotification each path
     * either calls finishOperation at once or leaves the operation open for a later result
     * broadcast to close.
     */
    public boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes before the count goes up, so asking twice for the same url opens only
        // one operation.
        if (isPendingDownload(url)) {
            // we're already downloading this one.
            return true;
        }
        // increment the active operation count and show the foreground notification
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        // A null map, null url or empty url skips straight to finishOperation and returns false.
        if (currentMap != null && url != null && url.length() > 0) {
            // check for no need to download
            if (!overwrite && currentMap.isCached(url)) {
                String outPath = currentMap.getFilePath(url);
                File outFile = new File(outPath);
                // A cached entry whose file is missing on disk falls through and is downloaded
                // again.
                if (outFile.exists()) {
                    currentMap.setStatus(url, CacheItem.Status.READY);
                    // In this case the operation opens and closes at once, e.g. activeOperations 0
                    // to 1 and back to 0, which also runs saveIfChanged and removes the foreground
                    // notification.
                    broadcastAlreadyInCache(url, outPath);
                    finishOperation();
                    return true;
                }
            }
            // start the download
            if (NetworkChecker.isNetworkAvailable()) {
                currentMap.setStatus(url, CacheItem.Status.QUEUED);
                File subdir = new File(currentMap.getDirectory());
                // mkdirs is called so the target directory exists before the downloader writes
                // into it; its boolean result is not checked.
                subdir.mkdirs();
                // The new path is stored in the map before the intent is built, so TO_PATH below
                // and later getFilePath calls agree.
                String outPath = currentMap.makeFilePath(url);
                currentMap.setFilePath(url, outPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zendero.btsnonet.extra.FROM_URI", url);
                intent.putExtra("com.zendero.btsnonet.extra.TO_PATH", currentMap.getFilePath(url));
                intent.putExtra("com.zendero.btsnonet.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zendero.btsnonet.extra.AUTOPLAY", autoplay);
                // The current cache filename travels with the download so FileDownloaderReceiver
                // can tell whether the result belongs to the cache file in use when it arrives.
                intent.putExtra("com.zendero.btsnonet.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.zendero.btsnonet.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.zendero.btsnonet.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite decision was already made above, so the downloader itself is
                // always told not to overwrite.
                intent.putExtra("com.zendero.btsnonet.extra.OVERWRITE", false);  // don't overwrite; we did that above
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.zendero.btsnonet.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The url is recorded only once the service has been started; the receivers remove
                // it when the download is finished, cancelled or fails.
                addPendingDownload(url);
                return true;
            }
        }
        finishOperation();
        return false;
    }

    /**
     * A cancel is sent only for QUEUED or DOWNLOADING items; the CANCELLED broadcast that follows
     * is what closes the operation and sets the item status.
     */
    public void cancelDownload(String url) {
        if (currentMap != null && url != null && url.length() > 0) {
            CacheItem.Status itemStatus = currentMap.getStatus(url);
            if (itemStatus == CacheItem.Status.QUEUED || itemStatus == CacheItem.Status.DOWNLOADING) {
                // The same TIMESTAMP and AUDIO_CACHE_FILENAME extras as the start request are sent
                // with the cancel.
                Intent intent = new Intent("com.zendero.btsnonet.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zendero.btsnonet.extra.FROM_URI", url);
                intent.putExtra("com.zendero.btsnonet.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zendero.btsnonet.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the url is cached with a path, even though removal finishes later in
     * the callback; it returns false when there is no map, no url, no network, or the url is not
     * cached.
     */
    public boolean deleteCached(String url) {
        // delete the file in a background task, asynchronously.
        if (currentMap != null && url != null && url.length() > 0 && NetworkChecker.isNetworkAvailable() && currentMap.isCached(url)) {
            final String path = currentMap.getFilePath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback runs when the deleter finishes: on success the item is marked
                    // not downloaded and READY and DELETED is broadcast, and on failure ERROR
                    // carries the url as FILE.
                    new FileDeleter(
                        new FileDeleter.DeleteCallback() {
                            @Override
                            public void onComplete(boolean deleted) {
                                if (deleted) {
                                    currentMap.setDownloaded(url, false);
                                    currentMap.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                }
                                else {
                                    // something reasonably informative.
                                    String message = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorFor(url, message);
                                }
                            }
                        }
                    ).execute(path);
                }
                else {
                    // already deleted; mark as not downloaded
                    currentMap.setDownloaded(url, false);
                    // No broadcast is sent here; the status change still reaches listeners through
                    // the map's status listener.
                    currentMap.setStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }


    /* Internal Implementation */

    // default capacity
    static final int DEFAULT_CAPACITY = 1024;
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    // data
    private String currentFilename = "";
    /**
     * When non-empty, the saver receiver starts the loader for this name once the current save
     * ends, and startLoader clears it when it starts that same name.
     */
    private String queuedFilename = "";
    /**
     * Name of the file being saved, or empty; startSaver refuses the same name until a SAVED,
     * CANCELLED or ERROR broadcast clears it.
     */
    private String savingFilename;
    /**
     * Name of the file being loaded, or empty; startLoader refuses the same name until a loader
     * broadcast clears it.
     */
    private String loadingFilename;
    /**
     * Number of open operations keeping the service in the foreground; every decrement clamps it
     * at zero.
     */
    private int activeOperations;
    /**
     * Urls with a download started or reported as downloading; the set is null whenever it is
     * empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Both are millisecond timestamps. hasChangesSinceSave is true only while the last status
     * change is strictly later than the start of the last completed save.
     */
    private long lastChangeTime;
    /**
     * Set to saveStartTime, not to the moment SAVED arrives, so a change made during the save
     * still counts: a save starting at 1000, a change at 1500 and SAVED at 2000 leave lastSaveTime
     * 1000 below lastChangeTime 1500.
     */
    private long lastSaveTime;
    /**
     * Recorded when the saver is started and copied into lastSaveTime only when the SAVED
     * broadcast for that file arrives.
     */
    private long saveStartTime;

    // Notification stuff
    private NotificationManager notificationManager;
    /**
     * The builder is built once and reused, so each progress update changes the same builder's
     * text and progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    // broadcast receivers
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Package-visible so code outside this class can use the manager once onCreate has assigned
     * it.
     */
    LocalBroadcastManager localBroadcastManager;

    // Cache maps shared by filename, so the saver and loader can reach them.
    private static Map<String, AudioCacheMap> caches;
    /**
     * A null or empty filename is ignored, a null map removes the entry, and the concurrent table
     * is created on first use because the saver and loader read it too.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, when the table does not exist yet, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length()>0 && caches != null) {
            return caches.get(filename);
        }
        else {
            return null;
        }
    }

    // Marking a file with the FILE_NOT_FOUND status function
    private static void markNotFound(Context context, String filename) {
        // The flag lives in the same "AudioCacheService" preferences that mergeAndDeleteFile
        // reads; apply() updates memory at once and writes to disk in the background.
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // add one to the count of active operations and show the foreground notification.
    private void startForegroundNotification(Notification notification) {
        // Each start reposts the foreground notification with the same id, so there is only ever
        // one download notification however many operations are open.
        ++activeOperations;
        startForeground(R.id.audio_download_notification, notification);
    }

    // subtract one from the count of active operations;
    // when none are left, save if changed and leave the foreground.
    private void finishOperation() {
        // Clamping stops a surplus call from driving the count negative; at zero, changes are
        // saved and stopForeground(true) removes the notification.
        --activeOperations;
        if (activeOperations <= 0) {
            activeOperations = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // get a notification builder, or create it if it doesn't already exist.
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is tied to the "audio_cache" channel created in onCreate and shows as
        // ongoing, with no timestamp and alerting only once.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // a basic function to retrieve a filename from a path
    private static String getItemNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            path = path.substring(i + 1);
        }
        return path;
    }

    // switch to another AudioCache document as identified by its filename.
    // If no map is known for it yet, an empty one is created and the loader is started.
    // Otherwise that map becomes the current one; with copyFirst, the current map's
    // contents are merged into it first.
    private void switchToFile(String filename, boolean copyFirst) {
        // A map found in caches is one the loader or an earlier switch stored, so it becomes
        // current without starting the loader again.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            currentMap.statusListener = statusListener;
            // The new empty map is registered at once so the loader and saver can find it under
            // this name.
            putCache(filename, currentMap);
            // then start the loader
            startLoader(filename);
        }
        else {
            // update the listeners
            newCache.deleteListener = mapListener;
            // A map taken from caches may still hold listeners from a destroyed instance, so both
            // listeners are reattached before it becomes current.
            newCache.statusListener = statusListener;
            // only copyFirst if the cache isn't already us,
            // and the current map is valid.
            if (copyFirst && currentMap != null && newCache != currentMap) {
                newCache.mergeFrom(currentMap);
            }
            // make this cache the current cache.
            currentMap = newCache;
        }
        // currentFilename changes in both branches, so later saves and downloads are tagged with
        // the new file.
        currentFilename = filename;
    }

    /**
     * Saves currentMap under currentFilename only when a status change is newer than the last
     * completed save; with an empty currentFilename, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFilename, currentMap);
        }
    }

    // start the audiocache loader, causing it to begin loading the file whose filename we gave it.
    final void startLoader(String filename) {
        // loadingFilename is set before the service starts, so a second call for the same name
        // before the loader answers is ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zendero.btsnonet.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A queued name that is started here no longer needs the saver receiver to start it.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    // start the audiocache saver, causing it to begin saving the file whose filename we gave it.
    private void startSaver(String filename, AudioCacheMap map) {
        // A null or empty filename, a null map, or a name already being saved means no new save
        // starts.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);    // push it first, so that the Saver can get it when it needs it.
            intent.putExtra("com.zendero.btsnonet.extra.FILENAME", filename);
            savingFilename = filename;
            // The start time is taken before the service starts, so a status change during the
            // save ends up later than lastSaveTime and keeps the state marked as changed.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // hand a finished download of another cache file over to the AudioCacheUpdater.
    private void startUpdater(String cacheFilename, String key, String path, Intent source) {
        // All extras of the downloader's broadcast are copied first, so AUTOPLAY and
        // AUTOPLAY_INTENT travel on, and then the cache filename, key and path are set; any empty
        // argument means nothing is sent.
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.zendero.btsnonet.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.zendero.btsnonet.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("com.zendero.btsnonet.extra.KEY", key);
            intent.putExtra("com.zendero.btsnonet.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Always saves currentMap, whatever filename is passed; startSaver stores that map under the
     * given name.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    // Pending Download bookkeeping
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // Adding a url that is already there leaves the set unchanged, so repeated DOWNLOADING
        // broadcasts do not duplicate it.
        pendingDownloads.add(url);
    }

    private void removePendingDownload(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            // Dropping the empty set to null keeps isPendingDownload's null check as the empty
            // case.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Returns false for a null url or when no download is pending.
     */
    final boolean isPendingDownload(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the save start is treated as
     * already saved.
     */
    private boolean hasChangesSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    // Listenerish functions needed by subsidiary receivers and services
    void broadcastLoaded(String filename) {
        // Every broadcast below carries CATEGORY_DEFAULT and goes through the local broadcast
        // manager, so only receivers in this process with matching filters get it.
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.btsnonet.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.btsnonet.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.btsnonet.extra.FROM_URI", uri);
        intent.putExtra("com.zendero.btsnonet.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.btsnonet.extra.FROM_URI", uri);
        intent.putExtra("com.zendero.btsnonet.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The generic error carries an empty FILE extra and no ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.btsnonet.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Callers in this class pass a url, not a cache filename, so FILE names the item that failed.
     */
    void broadcastErrorFor(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.btsnonet.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zendero.btsnonet.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.btsnonet.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.btsnonet.extra.FROM_URI", uri);
        intent.putExtra("com.zendero.btsnonet.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Given to every map this service creates or adopts, so deletions performed by a map turn into
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            }
            else {
                // inform the user that something has gone wrong.
                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in textual order, so mapListener above is already set here while
     * statusListener below is still null, which is why onCreate attaches the status listener.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
    // This is how the map notifies us of changes in media status.
    private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
        @Override
        public void onStatusChanged(String name, CacheItem.Status status) {
            // This timestamp is the only thing that marks the cache as changed, so every status
            // change in the current map makes the next saveIfChanged write it.
            lastChangeTime = System.currentTimeMillis();
            // broadcast the fact that the status has changed.
            Intent intent = new Intent();
            intent.setAction("com.zendero.btsnonet.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zendero.btsnonet.extra.STATUS", status.name());
            intent.putExtra("com.zendero.btsnonet.extra.FILE", name);
            localBroadcastManager.sendBroadcast(intent);
            // call the back-up listener.
            if (listener != null) {
                // The fallback listener is called after the broadcast, so it sees the same change
                // and the same ordering.
                listener.onStatusChanged(name, status);
            }
        }
    };
    /**
     * Called from statusListener after each broadcast when set; nothing in this class assigns it.
     */
    private AudioCache.StatusListener listener;    // fall-back listener for those who need to know about status.

    // For Saver, Loader, Updater and Downloader
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zendero.btsnonet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zendero.btsnonet.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    // this isn't the file we are saving.
                    return;
                }
                // Only a successful save moves lastSaveTime; cancelled or failed saves leave the
                // cache marked as changed.
                lastSaveTime = saveStartTime;
                Intent messageIntent = new Intent();
                messageIntent.setAction("com.zendero.btsnonet.AudioCache.broadcast.SAVED");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra("com.zendero.btsnonet.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(messageIntent);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    // start the loader with the new file we're supposed to load.
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }
            else if ("com.zendero.btsnonet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zendero.btsnonet.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // this was our file; notify that it's not happening.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // start the loader with the new file we're supposed to load.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.zendero.btsnonet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zendero.btsnonet.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // this was our filename; notify that an error occurred
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // start the loader with the new file we're supposed to load.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * LOADED with MERGE_AND_DELETE folds another file's map into the current cache and deletes
     * that file; a plain LOADED is applied only to the current file, and FILE_NOT_FOUND and ERROR
     * are matched against loadingFilename or the merge flag.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zendero.btsnonet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zendero.btsnonet.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.zendero.btsnonet.extra.MERGE_AND_DELETE", false)) {
                        // merge it in to the current map, and delete its file.
                        boolean fileDeleted = false;
                        // The merge needs the loaded map to be stored in caches under the loaded
                        // filename; if it is not there, nothing changes and nothing is broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCache(filename);
                            if (map != null) {
                                // update the listeners
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;
                                // The current items are merged into the loaded map and that map
                                // then replaces the current one, so the current file's name ends
                                // up holding both sets of items.
                                if (map != currentMap && currentMap != null) {
                                    // merge the current map into it
                                    map.mergeFrom(currentMap);
                                }
                                // set the current map
                                currentMap = map;
                                // store it under the current filename.
                                putCache(currentFilename, currentMap);
                                // Queue up the deletion of this file.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean deleted) {
                                                    // nothing to do once deleted.
                                                }
                                            }
                                    ).execute(path);
                                }
                                // then mark as not found, so that we don't try to find it again in the future.
                                markNotFound(AudioCacheService.this, filename);
                                fileDeleted = true;
                                // remove the item from the caches table.
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                            }
                        }
                        if (fileDeleted) {
                            // The merge counts as a change so the merged map is written out on the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // By now the loaded map sits in caches under this name; copyFirst merges
                        // the placeholder map's items, such as downloads started during the load,
                        // into it before it becomes current.
                        switchToFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // then clear this out.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.zendero.btsnonet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zendero.btsnonet.extra.FILENAME");
                // Cancels for other files are ignored so an unrelated load does not clear
                // loadingFilename.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    // clear this one.
                    loadingFilename = "";
                }
            }
            else if ("com.zendero.btsnonet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zendero.btsnonet.extra.FILENAME");
                // For a merge request a missing file is only recorded in preferences;
                // loadingFilename is not touched because merges never set it.
                if (intent.getBooleanExtra("com.zendero.btsnonet.extra.MERGE_AND_DELETE", false)) {
                    // mark it as not found so that we don't keep trying again in the future.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    // Sorry--that one wasn't found.
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.zendero.btsnonet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zendero.btsnonet.extra.FILENAME");
                // Merge errors are dropped without marking the file, so mergeAndDeleteFile can try
                // it again later.
                if (intent.getBooleanExtra("com.zendero.btsnonet.extra.MERGE_AND_DELETE", false)) {
                    // do nothing
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * Handles results for downloads that were recorded into another cache file via startUpdater;
     * the same decrement, clamp, save and stopForeground steps as finishOperation close the
     * operation when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zendero.btsnonet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zendero.btsnonet.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zendero.btsnonet.extra.PATH");
                    // The autoplay intent is fired before the downloaded broadcast; a cancelled
                    // PendingIntent is skipped.
                    if (intent.getBooleanExtra("com.zendero.btsnonet.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.zendero.btsnonet.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // nothing to do if it was cancelled.
                            }
                        }
                    }
                    // When the key is no longer pending, its operation was already closed by
                    // FileDownloaderReceiver, so only the broadcast is sent.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // we remove the count of currently-executing operations.
                        --activeOperations;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.zendero.btsnonet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zendero.btsnonet.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates send no broadcast; they only drop the pending
                    // key and close its operation.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeOperations;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.zendero.btsnonet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zendero.btsnonet.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeOperations;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Each broadcast is applied when it belongs to the current cache file or its url is an item of
     * the current map; a finished download for another cache file is also forwarded to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.zendero.btsnonet.extra.AUDIO_CACHE_FILENAME");
            // whether the download belongs to the cache file we are working on
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.zendero.btsnonet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.zendero.btsnonet.extra.FROM_URI");
                // The url is added to the pending set here too, so a download started by another
                // cache file can still be tracked and closed from this map.
                if (url != null && url.length() > 0 && (isCurrent || currentMap.hasItem(url))) {
                    String path = intent.getStringExtra("com.zendero.btsnonet.extra.TO_PATH");
                    currentMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(url);
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.zendero.btsnonet.AudioCache.broadcast.DOWNLOADING");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra("com.zendero.btsnonet.extra.FROM_URI", url);
                    messageIntent.putExtra("com.zendero.btsnonet.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(messageIntent);
                }
            }
            else if ("com.zendero.btsnonet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.zendero.btsnonet.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentMap.hasItem(url)) {
                        String path = intent.getStringExtra("com.zendero.btsnonet.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so listeners
                        // reacting to DOWNLOADED already see the flag set.
                        currentMap.setDownloaded(url, true);
                        currentMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.zendero.btsnonet.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.zendero.btsnonet.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // nothing to do if it was cancelled.
                                }
                            }
                        }
                        // For the current cache file the operation is closed even when the url is
                        // missing from the pending set; for other files only a pending url closes
                        // one.
                        boolean wasPending = isCurrent || isPendingDownload(url);
                        removePendingDownload(url);
                        broadcastDownloaded(url, path);
                        if (wasPending) {
                            finishOperation();
                        }
                    }
                    // This runs even when the block above already handled the url through hasItem,
                    // so a url shared by both caches is recorded in both.
                    if (!isCurrent) {
                        // the download belongs to another cache file; let the updater record it there.
                        String path = intent.getStringExtra("com.zendero.btsnonet.extra.TO_PATH");
                        startUpdater(cacheFilename, url, path, intent);
                    }
                }
            }
            else if ("com.zendero.btsnonet.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.zendero.btsnonet.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentMap.hasItem(url))) {
                    // The byte counts are cast to int for the bar: 5,000,000 of 10,000,000 bytes
                    // shows a half-filled bar, and the text is the file name taken from the target
                    // path.
                    long progressBytes = intent.getLongExtra("com.zendero.btsnonet.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.zendero.btsnonet.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.zendero.btsnonet.extra.TO_PATH");
                    String name = path != null ? getItemNameFromPath(path) : "";
                    Notification notification = getNotificationBuilder().setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Using the foreground notification's id replaces that notification rather
                    // than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.zendero.btsnonet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.zendero.btsnonet.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentMap.hasItem(url))) {
                    // The status is set before the operation is closed, so a save triggered by
                    // finishOperation includes the CANCELLED status.
                    currentMap.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPendingDownload(url)) {
                        removePendingDownload(url);
                        finishOperation();
                    }
                }
            }
            else if ("com.zendero.btsnonet.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.zendero.btsnonet.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentMap.hasItem(url))) {
                    currentMap.setStatus(url, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.zendero.btsnonet.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.zendero.btsnonet.AudioCache.broadcast.ERROR");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A non-empty downloader message goes out in the FILE extra of ERROR; with
                        // no message, the generic error with an empty FILE is sent.
                        messageIntent.putExtra("com.zendero.btsnonet.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(messageIntent);
                    }
                    else {
                        broadcastError();
                    }
                    // Same closing rule as for DOWNLOADED and CANCELLED: for the current file, or
                    // a url still pending, the url is removed and one operation is closed.
                    if (isCurrent || isPendingDownload(url)) {
                        removePendingDownload(url);
                        finishOperation();
                    }
                }
            }
        }
    }
}
