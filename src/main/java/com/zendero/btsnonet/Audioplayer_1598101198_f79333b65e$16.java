/*
 * A load listener bound to one player and one AudioItem: it passes the load result, together with
 * that item, to the player through access$3300, and stores the status text as the player's
 * errorMessage only for codes -3 and -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101198_f79333b65e$16 implements ItemLoader.Listener {

    final Audioplayer_1598101198_f79333b65e this$0;

    final AudioItem val$item;

    @Override
    public final void onLoaded(LoadResult loadresult) {
        Audioplayer_1598101198_f79333b65e.access$3300(this$0, val$item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        if (i == -3 || i == -1)
            this$0.errorMessage = s;
    }

    Audioplayer_1598101198_f79333b65e$16(Audioplayer_1598101198_f79333b65e audioplayer_1598101198_f79333b65e, AudioItem audioitem) {
        this$0 = audioplayer_1598101198_f79333b65e;
        val$item = audioitem;
    }
}
