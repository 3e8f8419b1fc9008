/*
 * Closes dialog 3 and shows a toast saying the track information could not be retrieved.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101193_aea50ededf$19 implements Runnable {
    final Audioplayer_1598101193_aea50ededf this$0;

    Audioplayer_1598101193_aea50ededf$19(Audioplayer_1598101193_aea50ededf activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
