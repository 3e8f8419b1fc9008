/*
 * Shows the item's title and description in dialog 2 after removing dialog 3, with summary,
 * details, notes and extra all empty.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101208_1b931b3d9b$18
    implements Runnable
{
    final Audioplayer_1598101208_1b931b3d9b this$0;
    final AudioItem val$item;

    Audioplayer_1598101208_1b931b3d9b$18(Audioplayer_1598101208_1b931b3d9b activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1598101208_1b931b3d9b.access$5300(this$0);
        // Here access$5500 runs before the info fields are filled, while the track info listener
        // calls it after setting showingTrackInfo, so keep both orders in mind when changing
        // either.
        Audioplayer_1598101208_1b931b3d9b.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoSummary = "";
        this$0.infoDetails = "";
        this$0.infoNotes = "";
        this$0.infoExtra = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1598101208_1b931b3d9b.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
