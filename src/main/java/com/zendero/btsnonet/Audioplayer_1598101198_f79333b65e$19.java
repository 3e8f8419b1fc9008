/*
 * A Runnable that removes dialog 3 from the player and shows a long toast (duration 1 is
 * LENGTH_LONG) saying track info could not be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101198_f79333b65e$19 implements Runnable {

    final Audioplayer_1598101198_f79333b65e this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1598101198_f79333b65e$19(Audioplayer_1598101198_f79333b65e audioplayer_1598101198_f79333b65e) {
        this$0 = audioplayer_1598101198_f79333b65e;
    }
}
