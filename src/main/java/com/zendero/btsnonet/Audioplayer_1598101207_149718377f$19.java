/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class UnableToGetInfoRunnable
  implements Runnable
{

  UnableToGetInfoRunnable(Audioplayer_1598101207_149718377f thisactivity)
  {
    activity = thisactivity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }

    final Audioplayer_1598101207_149718377f activity;
}
