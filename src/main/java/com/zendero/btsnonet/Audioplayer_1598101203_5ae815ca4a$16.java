/*
 * A listener tied to one AudioItem: it forwards each load result, with that item, to the outer
 * player's access$3300, and onMessage keeps the text as the player's errorMessage only for codes
 * -3 and -1, ignoring all others.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101203_5ae815ca4a$16 implements TrackLoader.ResultListener
{
    final Audioplayer_1598101203_5ae815ca4a this$0;
    final AudioItem audioItem;

    Audioplayer_1598101203_5ae815ca4a$16(Audioplayer_1598101203_5ae815ca4a audioplayer, AudioItem item)
    {
        this$0 = audioplayer;
        audioItem = item;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        Audioplayer_1598101203_5ae815ca4a.access$3300(this$0, audioItem, result);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        case -3:
        case -1:
            this$0.errorMessage = s;
            break;
        }
    }
}
