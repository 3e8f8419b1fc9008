/*
 * Mutable fields whose defaults describe an unknown URL: blank name and path, not downloaded,
 * READY, progress zero.
 */
package com.zendero.btsnonet;

/**
 * One entry of an AudioCacheMap: the file of one URL.
 */
final class CacheItem {

    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String name = "";
    String path = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
