/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101196_631ac19ae7$19 implements Runnable {
    final Audioplayer_1598101196_631ac19ae7 this$0;

    Audioplayer_1598101196_631ac19ae7$19(Audioplayer_1598101196_631ac19ae7 outer) {
        this$0 = outer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
