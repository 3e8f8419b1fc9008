/*
 * Passes each load result for the captured AudioItem to the outer player through access$3300. On
 * error, it stores the message in lastErrorMessage only for codes -3 and -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101195_836ee3b9de$16 implements ResultLoader.ResultListener {
    final Audioplayer_1598101195_836ee3b9de this$0;
    final AudioItem val$item;

    Audioplayer_1598101195_836ee3b9de$16(Audioplayer_1598101195_836ee3b9de this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audioplayer_1598101195_836ee3b9de.access$3300(this.this$0, this.val$item, loadResult);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Any other error code is dropped and leaves lastErrorMessage as it was.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastErrorMessage = message;
                return;
            default:
                return;
        }
    }
}
