/*
 * Listens for one audio item's track load: it records the filename on two status codes and passes
 * the load result, together with the item, to access$3300 on the activity.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101210_acd87df095$16 implements TrackLoader.ResultListener {
    final Audioplayer_1598101210_acd87df095 this$0;
    final AudioItem val$a;

    Audioplayer_1598101210_acd87df095$16(Audioplayer_1598101210_acd87df095 activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onStatus(String filename, int responseCode) {
        // Only codes -3 and -1 update lastFilename; every other code is ignored.
        if (responseCode == -3 || responseCode == -1) {
            this$0.lastFilename = filename;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        Audioplayer_1598101210_acd87df095.access$3300(this$0, val$a, result);
    }
}
