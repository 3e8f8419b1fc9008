/*
 * Passes a track load result, along with the audio item captured at creation, to the activity's
 * static onTrackLoaded. On an error, codes -3 and -1 only record the folder on the activity, and
 * any other code is ignored.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101201_25e2e52399$16 implements TrackLoader.ResultListener {
    final Audioplayer_1598101201_25e2e52399 activity;
    final AudioItem audioItem;

    Audioplayer_1598101201_25e2e52399$16(Audioplayer_1598101201_25e2e52399 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audioplayer_1598101201_25e2e52399.onTrackLoaded(this.activity, this.audioItem, loadResult);
    }

    @Override
    public final void onError(String folder, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.errorFolder = folder;
        }
    }
}
