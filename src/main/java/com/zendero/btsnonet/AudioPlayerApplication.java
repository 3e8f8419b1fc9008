/*
 * Runs once per process, before any activity or service of the app is created, so
 * NetworkChecker.context and AudioCacheMap.directory are set before those run.
 */
package com.zendero.btsnonet;

import android.app.Application;

import java.io.File;

/**
 * Hands NetworkChecker and AudioCacheMap what they need at start.
 */
public class AudioPlayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.context = this;
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
    }
}
