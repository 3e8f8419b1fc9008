/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string on the
 * outer Audioplayer_1598101209_b4370a8799.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101209_b4370a8799$19 implements Runnable {
    Audioplayer_1598101209_b4370a8799$19(Audioplayer_1598101209_b4370a8799 audioplayer) {
        super();
        this$0 = audioplayer;
    }


    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1598101209_b4370a8799 this$0;
}
