/*
 * Removes the activity's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioPlayerActivity activity;

    TrackInfoErrorRunnable(final AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
