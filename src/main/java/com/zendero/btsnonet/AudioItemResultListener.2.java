/*
 * Forwards a track loader's result for one audio item to the player's handleLoadResult. On error,
 * it stores the message in lastErrorMessage only for codes -3 and -1 and ignores every other code.
 */
package com.zendero.btsnonet;

final class AudioItemResultListener implements TrackLoader.ResultListener {
    final Audioplayer_1598101196_d2ecdbb84b outer;
    final AudioItem item;

    AudioItemResultListener(Audioplayer_1598101196_d2ecdbb84b activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        outer.handleLoadResult(item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastErrorMessage = errorMessage;
        }
    }
}
