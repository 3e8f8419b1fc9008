/*
 * Prefers the map AudioCacheService already holds for the file, so the in-memory cache and the
 * file stay in step. Otherwise it reads a temporary map from disk, or starts an empty one when the
 * file is absent. Either way it then rewrites the whole file.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which need not
 * be the current one; answers SAVED or ERROR with the extras it was given (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started as a foreground service, so it enters the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_save_notification, AudioCacheSaver.savingNotification(this));
        String filename = intent.getStringExtra("com.zendero.btsnonet.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zendero.btsnonet.extra.KEY");
        File file = getFileStreamPath(filename);
        String answer = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                if (file.exists()) {
                    // A file that fails to parse answers ERROR and is left as it was.
                    map.read(file);
                }
            }
            // setFilePath creates the entry when it is missing, which can evict the oldest entry
            // and delete its file. The status change then reaches the live map's listener, while a
            // temporary map has none.
            map.setFilePath(key, intent.getStringExtra("com.zendero.btsnonet.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            answer = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.zendero.btsnonet.AudioCacheUpdater.broadcast." + answer)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
