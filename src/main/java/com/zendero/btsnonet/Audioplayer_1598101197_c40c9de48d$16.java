/*
 * Passes each load result for the captured audio item to the activity's access$3300. On error code
 * -3 or -1 it stores the message in loadErrorMessage; it ignores any other code.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101197_c40c9de48d$16
        implements TrackLoader.ResultListener {
    Audioplayer_1598101197_c40c9de48d$16(Audioplayer_1598101197_c40c9de48d audioplayer, AudioItem t_sampleAudioItem) {
        activity = audioplayer;
        item = t_sampleAudioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audioplayer_1598101197_c40c9de48d.access$3300(activity, item, result);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1)
            activity.loadErrorMessage = message;
    }

    final Audioplayer_1598101197_c40c9de48d activity;
    final AudioItem item;
}
