/*
 * Runnable that closes dialog 3 on the activity and shows a toast saying track info could not be
 * obtained.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101203_cad87f0fca_ToastRunnable implements Runnable {

    Audioplayer_1598101203_cad87f0fca_ToastRunnable(Audioplayer_1598101203_cad87f0fca activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1598101203_cad87f0fca activity;
}
