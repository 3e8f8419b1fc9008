/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101195_90e569525c$19 implements Runnable {
    final Audioplayer_1598101195_90e569525c mediaPlayer;
    Audioplayer_1598101195_90e569525c$19(Audioplayer_1598101195_90e569525c mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public final void run() {
        mediaPlayer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(mediaPlayer, R.string.unable_to_get_track_info, 1).show();
    }
}
