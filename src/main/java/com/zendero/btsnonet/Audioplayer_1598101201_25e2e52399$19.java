/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, since 1 is the
 * value of Toast.LENGTH_LONG.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101201_25e2e52399$19 implements Runnable {
    final Audioplayer_1598101201_25e2e52399 activity;

    Audioplayer_1598101201_25e2e52399$19(Audioplayer_1598101201_25e2e52399 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
