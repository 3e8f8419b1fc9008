/*
 * Result listener tied to one AudioItem: it passes each load result, with that item, to
 * access$3300 on the outer Audioplayer_1598101208_e0ef432ea9, and stores some messages in its
 * lastErrorMessage.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101208_e0ef432ea9$16 implements TrackLoader.ResultListener {

    Audioplayer_1598101208_e0ef432ea9$16(Audioplayer_1598101208_e0ef432ea9 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audioplayer_1598101208_e0ef432ea9.access$3300(this$0, item, loadResult);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 are kept, and a newer message overwrites the older one; messages
        // with other codes are dropped.
        if (code == -3 || code == -1) {
            this$0.lastErrorMessage = message;
        }
    }

    final Audioplayer_1598101208_e0ef432ea9 this$0;
    final AudioItem item;
}
