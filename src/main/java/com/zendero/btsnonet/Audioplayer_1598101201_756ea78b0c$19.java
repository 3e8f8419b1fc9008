/*
 * Runnable that dismisses the pending dialog and shows the unable_to_get_track_info string to the
 * user as a toast.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101201_756ea78b0c$19 implements Runnable
{
    final com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1598101201_756ea78b0c$19(Audioplayer_1598101201_756ea78b0c activity)
    {
        this$0 = activity;
    }
}
