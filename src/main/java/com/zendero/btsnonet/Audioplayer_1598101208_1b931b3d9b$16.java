/*
 * Hands a track loader's result for one captured audio item to the activity and keeps certain
 * loader messages as the activity's last error message.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101208_1b931b3d9b$16 implements TrackLoader.ResultListener
{
    final Audioplayer_1598101208_1b931b3d9b this$0;
    final AudioItem val$item;

    Audioplayer_1598101208_1b931b3d9b$16(Audioplayer_1598101208_1b931b3d9b activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audioplayer_1598101208_1b931b3d9b.access$3300(this$0, val$item, loadresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only message codes -3 and -1 overwrite lastErrorMessage; messages with any other code
        // are dropped.
        if (i == -3 || i == -1)
        {
            this$0.lastErrorMessage = s;
        }
    }
}
