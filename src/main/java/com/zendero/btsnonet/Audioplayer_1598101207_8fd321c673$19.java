/*
 * Closes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101207_8fd321c673$19
  implements Runnable
{
  final Audioplayer_1598101207_8fd321c673 this$0;

  Audioplayer_1598101207_8fd321c673$19(Audioplayer_1598101207_8fd321c673 paramAudioplayer_1598101207_8fd321c673)
  {
    this.this$0 = paramAudioplayer_1598101207_8fd321c673;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
