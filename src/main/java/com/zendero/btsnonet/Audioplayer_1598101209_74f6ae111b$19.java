/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class Audioplayer_1598101209_74f6ae111b$19 implements Runnable {
  final Audioplayer_1598101209_74f6ae111b this$0;

  Audioplayer_1598101209_74f6ae111b$19(Audioplayer_1598101209_74f6ae111b activity) {
    this.this$0 = activity; }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); }
}
