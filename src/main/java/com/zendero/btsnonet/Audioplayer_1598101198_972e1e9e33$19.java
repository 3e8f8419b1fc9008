/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101198_972e1e9e33$19 implements Runnable {
    final /* synthetic */ com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33 activity;
    
    Audioplayer_1598101198_972e1e9e33$19(com.zendero.btsnonet.Audioplayer_1598101198_972e1e9e33 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
