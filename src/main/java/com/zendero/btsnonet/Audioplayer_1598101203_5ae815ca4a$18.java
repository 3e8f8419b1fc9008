/*
 * A Runnable for one AudioItem that closes dialog 3 and shows dialog 2 with only the item's title
 * and location, leaving every other info field blank.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101203_5ae815ca4a$18 implements Runnable
{
    final Audioplayer_1598101203_5ae815ca4a this$0;
    final AudioItem audioItem;

    Audioplayer_1598101203_5ae815ca4a$18(Audioplayer_1598101203_5ae815ca4a audioplayer, AudioItem item)
    {
        this$0 = audioplayer;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1598101203_5ae815ca4a.access$5300(this$0);
        // Unlike the track-info listener, this path calls access$5500 before the info fields are
        // filled, not after.
        Audioplayer_1598101203_5ae815ca4a.access$5500(this$0);
        this$0.infoTitle = audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = audioItem.location;
        Audioplayer_1598101203_5ae815ca4a.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
