/*
 * Forwards TrackLoader results to the activity. A loaded result is passed, with the captured item,
 * to access$3300. An error message is stored in loadErrorMessage only when the code is -3 or -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101195_f4886acf4c$16 implements TrackLoader.ResultListener {
  final Audioplayer_1598101195_f4886acf4c activity;
  final AudioItem item;

  Audioplayer_1598101195_f4886acf4c$16(Audioplayer_1598101195_f4886acf4c paramAudioPlayerActivity, AudioItem paramAudioItem) {
    this.activity = paramAudioPlayerActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(LoadResult paramLoadResult) {
    Audioplayer_1598101195_f4886acf4c.access$3300(this.activity, this.item, paramLoadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Any other code returns without storing anything; for example, -2 leaves loadErrorMessage
    // unchanged.
    if (paramInt != -3) {
      if (paramInt != -1)
        return;
    }
    this.activity.loadErrorMessage = paramString;
  }
}
