/*
 * Passes a successful track load result, together with the item it was created for, to the
 * player's handleTrackLoaded, and keeps an error message only for error types -3 and -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101208_4348588671$16 implements TrackLoader.ResultListener {
final Audioplayer_1598101208_4348588671 this$0; final AudioItem val$item;

Audioplayer_1598101208_4348588671$16(Audioplayer_1598101208_4348588671 this$0, AudioItem val$item) {
this.this$0 = this$0;
this.val$item = val$item;
}

@Override
public final void onLoaded(LoadResult result) {
this$0.handleTrackLoaded(val$item, result);
}

@Override
public final void onError(String error, int errorType) {
if (errorType == -3
       || errorType == -1) {
    this$0.loadErrorMessage = error;
}
}
}
