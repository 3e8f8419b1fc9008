package com.zendero.btsnonet;

import android.widget.Toast;

/**
 * A runnable used in case track information retrieval failed
 * 
 */
final class TrackInfoErrorRunnable implements Runnable {
    /**
     * Reference to outer class
     */
    final Audioplayer_1598101195_84a38864ca this$0;

    /**
     * Constructs a track info error runnable using the outer class reference
     * 
     * @param this$0 the outer class reference
     */
    TrackInfoErrorRunnable(Audioplayer_1598101195_84a38864ca this$0) {
        this.this$0 = this$0;
    }

    /**
     * Clears up the "progress" dialog and displays an error message in a toast
     */
    @Override
    public final void run() {
        // removeDialog discards the managed dialog, so a later showDialog with the same id creates
        // a new one.
        this$0.removeDialog(3);
        // The outer activity serves as the Context for the toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
