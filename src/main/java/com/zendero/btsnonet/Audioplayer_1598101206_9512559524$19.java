/*
 * Runnable that closes dialog 3 and tells the user track info could not be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101206_9512559524$19 implements Runnable {
    final Audioplayer_1598101206_9512559524 audioplayer;

    Audioplayer_1598101206_9512559524$19(Audioplayer_1598101206_9512559524 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
