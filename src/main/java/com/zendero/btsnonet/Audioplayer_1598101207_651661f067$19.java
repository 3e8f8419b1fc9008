/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101207_651661f067$19 implements Runnable {
    final Audioplayer_1598101207_651661f067 activity;

    Audioplayer_1598101207_651661f067$19(Audioplayer_1598101207_651661f067 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
