/*
 * Failure path for the track-info flow: closes dialog 3 and tells the user, with the
 * unable_to_get_track_info string, that the info could not be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101206_94c368928c$19 implements Runnable {
    final /* synthetic */ Audioplayer_1598101206_94c368928c activity;

    Audioplayer_1598101206_94c368928c$19(Audioplayer_1598101206_94c368928c audioplayer_1598101206_94c368928c) {
        this.activity = audioplayer_1598101206_94c368928c;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
