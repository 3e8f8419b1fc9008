/*
 * Declares what a bound client may ask of the audio cache: lookups by item name or URL, setters
 * for an item's flag, status and progress, switching or merging cache files, and starting,
 * cancelling or deleting downloads. StatusListener receives status changes keyed by name.
 */
package com.zendero.btsnonet;

import android.app.PendingIntent;

/**
 * The audio cache as a bound client sees it (AudioCacheService through LocalBinder).
 */
interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String name, CacheItem.Status status);
    }

    void switchCacheTo(String filename);

    CacheItem getItem(String name);

    boolean hasItem(String name);

    boolean isCachedFile(String url);

    String getFilePath(String url);

    String getItemName(String url);

    void setItemFlag(String name, boolean flag);

    void setItemStatus(String name, CacheItem.Status status);

    void setItemProgress(String name, int progress);

    void setItemProgressAndStatus(String name, int progress, CacheItem.Status status);

    void mergeAndDeleteFile(String filename);

    /**
     * AudioItemLoader reads a false result as no network.
     */
    boolean download(String url);

    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String url);

    boolean deleteCached(String url);
}
