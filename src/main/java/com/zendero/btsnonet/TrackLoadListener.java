package com.zendero.btsnonet;

/**
 * Listener for the track loader of an audio item
 * 
 */

final class TrackLoadListener implements TrackLoader.ResultListener {
    /**
     * Reference to the outer class
     */
    final Audioplayer_1598101195_84a38864ca this$0;
    
    /**
     * Audio item whose track is being loaded
     */
    final AudioItem item;

    TrackLoadListener(Audioplayer_1598101195_84a38864ca this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    /**
     * This method is called when the track load operation is finished
     * 
     * @param v the load result
     */
    @Override
    public void onResult(LoadResult v) {
        // Passes the item along with the result so the outer class knows which track finished.
        this$0.onTrackLoaded(item, v);
    }

    /**
     * This method is called when an error occurs
     * 
     * @param error the error message
     * @param resultCode the error code
     */
    @Override
    public void onError(String error, int resultCode) {
        // only these error codes keep their message
        if (resultCode == -3 ||
                resultCode == -1) {
            // Any other code leaves an earlier message in place and drops this one.
            this$0.trackErrorMessage = error;
        }
    }
}
