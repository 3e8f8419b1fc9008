/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast with duration 1,
 * which is Toast's long length.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101196_e0bc424ec6$19
  implements Runnable
{
  final Audioplayer_1598101196_e0bc424ec6 this$0;

  Audioplayer_1598101196_e0bc424ec6$19(Audioplayer_1598101196_e0bc424ec6 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
