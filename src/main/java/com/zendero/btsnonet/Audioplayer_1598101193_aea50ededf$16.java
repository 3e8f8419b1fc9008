/*
 * Passes a track load result for the captured item to the activity through access$3300. On error
 * it stores the message as lastErrorMessage, but only when the int argument is -3 or -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101193_aea50ededf$16 implements TrackLoader.ResultListener {
    final Audioplayer_1598101193_aea50ededf this$0;
    final AudioItem val$item;

    Audioplayer_1598101193_aea50ededf$16(Audioplayer_1598101193_aea50ededf activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audioplayer_1598101193_aea50ededf.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this$0.lastErrorMessage = str;
        }
    }
}
