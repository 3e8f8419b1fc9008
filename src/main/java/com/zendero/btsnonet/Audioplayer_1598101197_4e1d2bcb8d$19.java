package com.zendero.btsnonet;

import android.widget.Toast;

// Tells the user that the track info could not be fetched.
final class Audioplayer_1598101197_4e1d2bcb8d$19 implements Runnable {
    final Audioplayer_1598101197_4e1d2bcb8d activity;

    Audioplayer_1598101197_4e1d2bcb8d$19(Audioplayer_1598101197_4e1d2bcb8d activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only the fetch dialog is closed. The track fields and trackDataAvailable keep their
        // earlier values.
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
