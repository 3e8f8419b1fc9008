/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message on the owner.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
    implements Runnable
{
    final Audioplayer_1598101209_70b6b61762 owner;


    ShowTrackInfoErrorRunnable(Audioplayer_1598101209_70b6b61762 audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
