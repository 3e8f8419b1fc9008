/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101206_5050560205$19 implements Runnable 
{
  final Audioplayer_1598101206_5050560205 activity;
  
  Audioplayer_1598101206_5050560205$19 (Audioplayer_1598101206_5050560205 pActivity) {
    activity = pActivity;
  }
  
  @Override
  public final void run () {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
