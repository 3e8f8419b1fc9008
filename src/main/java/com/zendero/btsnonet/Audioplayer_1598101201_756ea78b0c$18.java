/*
 * Runnable that shows the track-info view for one item with only its title and path, leaving
 * artist, album, year and comment blank. Unlike the listener variant, it calls switchState before
 * filling the fields and before setting trackInfoShown.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101201_756ea78b0c$18 implements Runnable
{
    final com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c this$0;
    final com.zendero.btsnonet.AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.closeMiniPlayer();
        this$0.switchState();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoPath = val$item.path;
        this$0.showTrackInfoPlayer();
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    Audioplayer_1598101201_756ea78b0c$18(Audioplayer_1598101201_756ea78b0c activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
