/*
 * Closes dialog 3 and shows the unable-to-get-track-info message, using the player as the context.
 * Unlike the other handlers, it leaves every track field and the scan thread untouched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101200_21d4150332$19 implements Runnable {
    final /* synthetic */ Audioplayer_1598101200_21d4150332 audioplayer;

    Audioplayer_1598101200_21d4150332$19(Audioplayer_1598101200_21d4150332 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
