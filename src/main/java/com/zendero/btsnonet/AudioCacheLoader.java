/*
 * Runs each load request on IntentService's single worker thread, one at a time. The map is parsed
 * from disk and is registered with AudioCacheService only when parsing succeeds. The request's own
 * extras are echoed on the reply, so receivers can tell which file it answers.
 */
package com.zendero.btsnonet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved under FILENAME in the app's files and hands it to
 * AudioCacheService (putCache); answers LOADED, FILE_NOT_FOUND or ERROR with the extras it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.zendero.btsnonet.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder.
        File file = getFileStreamPath(filename);
        String answer = "LOADED";
        if (!file.exists()) {
            answer = "FILE_NOT_FOUND";
        }
        else {
            try {
                // read trims to this capacity, so an oversized file loses its oldest entries, and
                // their files, here.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                map.read(file);
                AudioCacheService.putCache(filename, map);
            } catch (IOException e) {
                answer = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.zendero.btsnonet.AudioCacheLoader.broadcast." + answer)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
