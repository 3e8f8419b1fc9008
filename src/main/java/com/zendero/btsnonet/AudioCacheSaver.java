/*
 * Writes under the map's own lock, so setters on the live map wait until the file is written. The
 * notification is posted before any work and removed before the reply goes out, and the request's
 * extras ride along on the reply.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService holds under FILENAME (getCache) to that file of
 * the app; answers SAVED or ERROR. Started as a foreground service, so it enters the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the notification of the cache's foreground writers, on AudioCacheService's channel.
    static Notification savingNotification(Context context) {
        // AudioCacheUpdater uses this too, so both writers show the same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A service started with startForegroundService is stopped by the system if it does not
        // enter the foreground in time.
        startForeground(R.id.audio_save_notification, savingNotification(this));
        String filename = intent.getStringExtra("com.zendero.btsnonet.extra.FILENAME");
        // With no map registered under FILENAME, nothing is written and the answer is ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String answer = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                answer = "SAVED";
            } catch (IOException e) {
                // answered with ERROR
            }
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.zendero.btsnonet.AudioCacheSaver.broadcast." + answer)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
