/*
 * Takes the track loader's result for one captured audio item and passes it, with the player and
 * the item, to a static helper on the player class.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101205_150ef7ae32$16 implements TrackLoader.ResultListener
{
    final Audioplayer_1598101205_150ef7ae32 this$0;
    final AudioItem val$item;

    Audioplayer_1598101205_150ef7ae32$16(Audioplayer_1598101205_150ef7ae32 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audioplayer_1598101205_150ef7ae32.access$3300(this$0, val$item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message; any other code leaves the earlier
        // trackErrorMessage unchanged.
        if (i == -3 || i == -1)
            this$0.trackErrorMessage = s;
    }
}
