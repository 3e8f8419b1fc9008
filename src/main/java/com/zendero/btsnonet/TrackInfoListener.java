/*
 * Callback for read tags; InfoDialogListener also accepts a null TrackInfo.
 */
package com.zendero.btsnonet;

/**
 * Told a track's info once it has been read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
