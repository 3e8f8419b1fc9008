/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * instead of opening dialog 2.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101195_f4886acf4c$19 implements Runnable {
  final Audioplayer_1598101195_f4886acf4c activity;

  Audioplayer_1598101195_f4886acf4c$19(Audioplayer_1598101195_f4886acf4c paramAudioPlayerActivity) {
    this.activity = paramAudioPlayerActivity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
