/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message, using the activity
 * as the Context.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101199_aa4c92f6cf$19 implements Runnable {
    Audioplayer_1598101199_aa4c92f6cf$19(Audioplayer_1598101199_aa4c92f6cf audioplayer_1598101199_aa4c92f6cf) {
        this.activity = audioplayer_1598101199_aa4c92f6cf;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1598101199_aa4c92f6cf activity;
}
