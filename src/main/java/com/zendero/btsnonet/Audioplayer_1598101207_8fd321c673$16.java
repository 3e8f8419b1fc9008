/*
 * Listens to a track resolver for one AudioItem. Results are passed to the outer player's
 * access$3300 together with that item, and only status codes -3 and -1 store their message in the
 * player's statusMessage.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101207_8fd321c673$16
  implements TrackResolver.ResultListener
{
  final Audioplayer_1598101207_8fd321c673 this$0;
  final AudioItem audioItem;

  Audioplayer_1598101207_8fd321c673$16(Audioplayer_1598101207_8fd321c673 paramAudioplayer_1598101207_8fd321c673, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1598101207_8fd321c673;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackResult paramTrackResult)
  {
    Audioplayer_1598101207_8fd321c673.access$3300(this.this$0, this.audioItem, paramTrackResult);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Any other status code is ignored, so statusMessage keeps its earlier text.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.statusMessage = paramString;
    }
  }
}
