/*
 * Passes each lookup result to the activity's handleTrackResult with the item it was looked up
 * for, and keeps status messages only for certain codes.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101203_cad87f0fca_TrackResultListener implements TrackLookup.ResultListener {
    final Audioplayer_1598101203_cad87f0fca activity;
    final AudioItem item;
    Audioplayer_1598101203_cad87f0fca_TrackResultListener(Audioplayer_1598101203_cad87f0fca activity, AudioItem audioitem){
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        activity.handleTrackResult(item, trackresult);
    }

    /**
     * Messages for other codes are dropped, so trackLookupMessage keeps the last message for code
     * -3 or -1.
     */
    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 keep their message
        if(i == -3 || i == -1)
            activity.trackLookupMessage = s;
    }
}
