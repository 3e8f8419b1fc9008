/*
 * Static check of ConnectivityManager's active network; context must be set before the first call,
 * or getSystemService is invoked on null.
 */
package com.zendero.btsnonet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online.
 */
final class NetworkChecker {

    // the application context; the application sets it at start.
    static Context context;

    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network at all counts as offline.
        return network != null && network.isConnected();
    }
}
