/*
 * Track-load listener that keeps selected messages on the activity and hands the resolved result,
 * with the item it was created for, to Audioplayer_1598101204_820a16fe17.access$3300.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101204_820a16fe17$16 implements TrackLoader.ResultListener {
    final Audioplayer_1598101204_820a16fe17 outer;
    final AudioItem audioItem;

    Audioplayer_1598101204_820a16fe17$16(Audioplayer_1598101204_820a16fe17 activity,
                                         AudioItem audioItem) {
        this.outer = activity;
        this.audioItem = audioItem;
    }

    /**
     * Any other code leaves lastLoadMessage unchanged, so only those two codes can overwrite the
     * last kept message.
     */
    @Override
    public final void onMessage(String message, int code) {
        // only messages with code -3 or -1 are kept
        if ((code == -3) || (code == -1))
            this.outer.lastLoadMessage = message;
    }

    @Override
    public final void onResolved(LoadResult result) {
        Audioplayer_1598101204_820a16fe17.access$3300(this.outer, this.audioItem, result);
    }
}
