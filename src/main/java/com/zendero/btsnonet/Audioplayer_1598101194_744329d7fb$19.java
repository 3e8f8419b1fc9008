/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; no track
 * fields are changed and no other dialog is shown.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101194_744329d7fb$19 implements Runnable {
    final Audioplayer_1598101194_744329d7fb activity;

    Audioplayer_1598101194_744329d7fb$19(final Audioplayer_1598101194_744329d7fb activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
                activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
