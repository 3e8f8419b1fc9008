/*
 * Runnable that dismisses dialog 3 and, instead of a track-info dialog, reports in a long toast
 * that track info could not be had; no track field is touched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

/******************************************************************************/

final 
class NoInfoToastRunnable implements Runnable {
    
    final AudioPlayerActivity activity;
    
    NoInfoToastRunnable(final AudioPlayerActivity activity) {
    
        super();
        
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        
        activity.removeDialog(3);
        
        // Toast needs a thread with a Looper, so run() belongs on the main thread.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }
    
}

/******************************************************************************/
