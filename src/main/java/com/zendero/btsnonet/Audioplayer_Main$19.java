/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long Toast (duration 1).
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_Main$19 implements Runnable
    {
    final Audioplayer_Main owner;

    @Override
    public final void run()
        {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }

    Audioplayer_Main$19(Audioplayer_Main audioplayerMain)
        {
        owner = audioplayerMain;
        }
    }
