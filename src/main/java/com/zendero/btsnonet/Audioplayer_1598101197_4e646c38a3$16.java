/*
 * Result listener tied to one audio item: a result is passed with the item to the outer object's
 * access$3300, and an error updates the outer trackErrorMessage only for error types -3 and -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101197_4e646c38a3$16 implements TrackLoader.ResultListener {
    final Audioplayer_1598101197_4e646c38a3 outer;
    final AudioItem item;

    Audioplayer_1598101197_4e646c38a3$16(
            Audioplayer_1598101197_4e646c38a3 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audioplayer_1598101197_4e646c38a3.access$3300(outer, item, result);
    }

    @Override
    public final void onError(String error, int errorType) {
        // only these error types keep their message
        if (errorType == -3 ||
                errorType == -1) {
            outer.trackErrorMessage = error;
        }
    }
}
