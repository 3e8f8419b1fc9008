/*
 * Passes a finished load for one audio item back to the activity, and keeps the message of codes
 * -3 and -1 as the activity's last error.
 */
package com.zendero.btsnonet;

final class AudioplayerActivity$16
  implements ResultLoader.ResultListener
{
  final AudioplayerActivity outer;
  final AudioItem item;

  AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    AudioplayerActivity.access$3300(this.outer, this.item, result);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.outer.lastErrorMessage = message;
  }
}
