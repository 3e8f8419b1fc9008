/*
 * Listener bound to one Audioplayer_1598101209_b4370a8799 and one AudioItem: it hands each load
 * result, with that item, to access$3300 on the outer object, and on status codes -3 or -1 stores
 * the message in its errorMessage field.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101209_b4370a8799$16
        implements TrackLoader.ResultListener {
    final Audioplayer_1598101209_b4370a8799 this$0;

    final /* synthetic */ AudioItem val$item;


    Audioplayer_1598101209_b4370a8799$16(Audioplayer_1598101209_b4370a8799 audioplayer, final AudioItem item) {
        super();
        this$0 = audioplayer;
        val$item = item;
    }


    public final void onResult(LoadResult loadresult) {
        Audioplayer_1598101209_b4370a8799.access$3300(this$0, val$item, loadresult);
    }

    public final void onStatus(String s, int i) {
        if (i == -3 || i == -1)
        this$0.errorMessage = s;
    }
}
