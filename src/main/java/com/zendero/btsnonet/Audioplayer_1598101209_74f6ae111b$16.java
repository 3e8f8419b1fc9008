/*
 * Routes a track loader's callbacks for one audio item back to the owning activity, which handles
 * the loaded result.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101209_74f6ae111b$16 implements TrackLoader.ResultListener {
  final Audioplayer_1598101209_74f6ae111b this$0;

  final AudioItem item;  
  Audioplayer_1598101209_74f6ae111b$16(Audioplayer_1598101209_74f6ae111b activity, AudioItem item) {
    this.this$0 = activity;
    this.item = item; }

  @Override
  public final void onResult(LoadResult result) {
    this.this$0.onTrackLoaded(this.item, result); }

  @Override
  public final void onMessage(String message, int status) {
    // Only statuses -3 and -1 store the message; any other status leaves the activity's earlier
    // message unchanged.
    switch(status) {
    case -3:
    case -1:
      this.this$0.trackLoadMessage = message;
      break; } }
}
