/*
 * Removes dialog 3, then shows a toast with the unable_to_get_track_info string.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101197_c40c9de48d$19
        implements Runnable {
    Audioplayer_1598101197_c40c9de48d$19(Audioplayer_1598101197_c40c9de48d audioplayer) {
        activity = audioplayer;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1598101197_c40c9de48d activity;
}
