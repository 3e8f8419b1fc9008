/*
 * Receives loading callbacks for one audio item, handing the result together with that item to the
 * outer player and keeping some status messages on it.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101205_5f9f00ebd5$16 implements ResultLoader.ResultListener {
    final AudioItem val$audioItem;
    final Audioplayer_1598101205_5f9f00ebd5 this$0;

    Audioplayer_1598101205_5f9f00ebd5$16(Audioplayer_1598101205_5f9f00ebd5 this$0, AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // The captured item is passed along so the outer player knows which item the result
        // belongs to.
        Audioplayer_1598101205_5f9f00ebd5.access$3300(this.this$0, this.val$audioItem, loadResult);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only codes -3 and -1 replace the player's statusMessage; every other code is ignored.
        if (i == -3 || i == -1) {
            this.this$0.statusMessage = str;
        }
    }
}
