/*
 * Receives load results and status for one AudioItem: each result goes with the item to the
 * activity's access$3300, and status texts with codes -3 or -1 are kept as the activity's
 * trackErrorMessage.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101199_aa4c92f6cf$16 implements TrackLoader.ResultListener {
    Audioplayer_1598101199_aa4c92f6cf$16(Audioplayer_1598101199_aa4c92f6cf audioplayer_1598101199_aa4c92f6cf, AudioItem audioitem) {
        this.activity = audioplayer_1598101199_aa4c92f6cf;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult) {
        Audioplayer_1598101199_aa4c92f6cf.access$3300(activity, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Any other code leaves trackErrorMessage unchanged.
        if (i == -3 || i == -1)
        {
            activity.trackErrorMessage = s;
        }
    }

    final Audioplayer_1598101199_aa4c92f6cf activity;
    final AudioItem item;
}
