/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the player.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
  final Audioplayer_1598101193_b875be5760 player;

  TrackInfoFailureRunnable(final Audioplayer_1598101193_b875be5760 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
