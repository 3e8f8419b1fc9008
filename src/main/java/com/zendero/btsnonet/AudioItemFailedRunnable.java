/*
 * Runs when a track's details cannot be fetched: removes dialog 3 and shows a long toast saying
 * the track info is unavailable.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class AudioItemFailedRunnable
  implements Runnable
{
  final AudioplayerActivity outer;

  AudioItemFailedRunnable(AudioplayerActivity outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
