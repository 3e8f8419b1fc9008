/*
 * Callback tied to one activity and one AudioItem; it passes each load result to the activity
 * together with that item.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101207_651661f067$16 implements ResultLoader.ResultListener {
    final Audioplayer_1598101207_651661f067 activity;
    final AudioItem audioItem;

    Audioplayer_1598101207_651661f067$16(Audioplayer_1598101207_651661f067 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audioplayer_1598101207_651661f067.access$3300(this.activity, this.audioItem, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 store their message in lastErrorMessage; any other error is
        // ignored here.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.activity.lastErrorMessage = errorMessage;
        }
    }
}
