/*
 * Passes a track load result for one AudioItem to the owning Audioplayer_1598101204_bacd932450,
 * along with that item. On failure it records the failing URL, but only for two result codes.
 */
package com.zendero.btsnonet;

/**
 * Handles the TrackLoader.ResultListener events for an audio item.
 */
final class Audioplayer_1598101204_bacd932450$16 implements TrackLoader.ResultListener {

    final Audioplayer_1598101204_bacd932450 this$0;

    final AudioItem item;

    Audioplayer_1598101204_bacd932450$16(Audioplayer_1598101204_bacd932450 audioplayer,AudioItem item) {
        this.this$0 = audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        // The item captured at construction goes along with the result, so each listener instance
        // is tied to exactly one AudioItem.
        Audioplayer_1598101204_bacd932450.access$3300(this.this$0, this.item, result);
    }

    @Override
    public final void onFailure(String url, int resultCode) {
        // Only result codes -3 and -1 store the URL in lastErrorUrl. Any other code returns
        // without change, so an earlier lastErrorUrl stays as it was.
        switch (resultCode) {
            case -3:
            case -1:
                this.this$0.lastErrorUrl = url;
                return;
            default:
                return;
        }
    }
}
