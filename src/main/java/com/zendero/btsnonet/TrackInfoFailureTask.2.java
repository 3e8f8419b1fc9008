/*
 * Closes the player's dialog 3 and shows a long toast saying the track info could not be fetched,
 * run as a posted Runnable.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class TrackInfoFailureTask
  implements Runnable
{
  private final Audioplayer_1598101201_4e91101fe9 player;

  TrackInfoFailureTask(final Audioplayer_1598101201_4e91101fe9 player)
  {
    this.player = player;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
  }
}
