/*
 * Closes dialog 3 and shows a long toast, since 1 equals Toast.LENGTH_LONG, saying track details
 * could not be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class AudioplayerActivity$19
  implements Runnable
{
  final AudioplayerActivity outer;

  AudioplayerActivity$19(AudioplayerActivity activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
