/*
 * Forwards one AudioItem's load result to the activity's handleTrackLoaded and keeps status
 * messages for codes -3 and -1 as trackErrorMessage.
 */
package com.zendero.btsnonet;

final class AudioItemResultListener
  implements TrackLoader.Listener
{
  final AudioplayerActivity outer;
  final AudioItem item;

  AudioItemResultListener(AudioplayerActivity outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    outer.handleTrackLoaded(item, result);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Other codes are ignored, so an earlier stored message stays until one of these two codes
    // replaces it.
    if ((code == -3) || (code == -1)) {
      outer.trackErrorMessage = message;
    }
  }
}
