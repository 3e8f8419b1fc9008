/*
 * Closes dialog 3 and tells the user, with a toast, that track info could not be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101194_275cd4304a$19
  implements Runnable
{
  final Audioplayer_1598101194_275cd4304a owner;

  Audioplayer_1598101194_275cd4304a$19(Audioplayer_1598101194_275cd4304a owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
