/*
 * Listener for loading the given item's track. A result goes with the item to the outer class's
 * access$3300. An error only records the failing URL in failedTrackUrl.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101200_5fd3069f5e$16 implements TrackLoader.ResultListener{
    final Audioplayer_1598101200_5fd3069f5e this$0;
    final AudioItem val$item;

    Audioplayer_1598101200_5fd3069f5e$16(final Audioplayer_1598101200_5fd3069f5e this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        Audioplayer_1598101200_5fd3069f5e.access$3300(this.this$0, this.val$item, loadResult);
    }
    
    @Override
    public final void onError(final String trackUrl, final int code) {
        // Only codes -1 and -3 store the URL. Any other code leaves failedTrackUrl as it was.
        switch (code) {
            case -1:
            case -3: {
                this.this$0.failedTrackUrl = trackUrl;
                break;
            }
        }
    }
}
