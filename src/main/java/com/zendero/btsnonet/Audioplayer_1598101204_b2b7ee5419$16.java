/*
 * Passes one AudioItem's track-load callbacks to the outer activity: some messages become its load
 * error text, and each result goes, with the item, to an outer helper.
 */
package com.zendero.btsnonet;

final class AudioItemResultListener implements TrackLoader.ResultListener {

    final Audioplayer_1598101204_b2b7ee5419 outer;
    final AudioItem item;

    AudioItemResultListener(Audioplayer_1598101204_b2b7ee5419 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public final void onMessage(String result, int level) {
        // Only levels -3 and -1 are kept; any other level is ignored, and a later kept message
        // overwrites an earlier one.
        switch (level) {
        case -3:
        case -1:
            outer.loadErrorMessage = result;
            break;
        }
    }

    @Override
    public final void onResult(LoadResult res) {
        Audioplayer_1598101204_b2b7ee5419.access$3300(outer, item, res);
    }

}
