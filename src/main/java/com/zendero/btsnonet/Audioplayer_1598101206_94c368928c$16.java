/*
 * Callback for a track-info lookup on one audio item: a result is passed with that item to the
 * activity's _showTrackInfo, and a failure records its message on the activity only when its code
 * is -3 or -1, ignoring any other code.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_94c368928c$16 implements TrackLoader.ResultListener {
    final /* synthetic */ Audioplayer_1598101206_94c368928c activity;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1598101206_94c368928c$16(Audioplayer_1598101206_94c368928c audioplayer_1598101206_94c368928c, AudioItem audioItem) {
        this.activity = audioplayer_1598101206_94c368928c;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.activity._showTrackInfo(this.val$item, loadResult);
    }

    @Override
    public final void onFailure(String string, int n) {
        if (n != -3 && n != -1) {
            return;
        }
        this.activity.lastErrorMessage = string;
    }
}
