/*
 * Passes a successful load result for one AudioItem, together with the player, to the player's
 * static handleLoadResult; on failure it stores the failure string as lastFailedTrack, but only
 * for codes -3 and -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101196_631ac19ae7$16 implements TrackLoader.ResultListener {
    final Audioplayer_1598101196_631ac19ae7 this$0;
    final AudioItem val$item;

    Audioplayer_1598101196_631ac19ae7$16(Audioplayer_1598101196_631ac19ae7 outer, AudioItem audioitem) {
        this$0 = outer;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        Audioplayer_1598101196_631ac19ae7.handleLoadResult(this$0, val$item, loadresult);
    }
    @Override
    public final void onFailure(String s, int i) {
        if (i == -3 || i == -1)
            this$0.lastFailedTrack = s;
    }
}
