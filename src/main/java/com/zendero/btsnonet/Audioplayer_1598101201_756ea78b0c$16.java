/*
 * Result listener bound to one activity and one audio item. A successful load result goes to the
 * activity's showTrackInfoOrPlay. On error, it keeps the message only for codes -3 and -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101201_756ea78b0c$16 implements TrackLoader.ResultListener
{
    final com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c this$0;
    final com.zendero.btsnonet.AudioItem val$item;

    @Override
    public final void onResult(com.zendero.btsnonet.LoadResult loadresult)
    {
        this$0.showTrackInfoOrPlay(val$item, loadresult);
    }

    @Override
    public final void onError(java.lang.String s, int i)
    {
        // Any other error code leaves the activity's errorMessage unchanged.
        if(i == -3 || i == -1)
            this$0.errorMessage = s;
    }

    Audioplayer_1598101201_756ea78b0c$16(Audioplayer_1598101201_756ea78b0c activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
