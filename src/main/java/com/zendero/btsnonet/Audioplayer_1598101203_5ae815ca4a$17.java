/*
 * Handles track info for one AudioItem by closing dialog 3, filling the player's info fields and
 * then opening dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101203_5ae815ca4a$17 implements TrackInfoListener
{
    final Audioplayer_1598101203_5ae815ca4a this$0;
    final AudioItem audioItem;

    Audioplayer_1598101203_5ae815ca4a$17(Audioplayer_1598101203_5ae815ca4a audioplayer, AudioItem item)
    {
        this$0 = audioplayer;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1598101203_5ae815ca4a.access$5300(this$0);
        this$0.infoTitle = audioItem.title;
        // A null trackinfo still shows the dialog, with artist, album and genre left blank; title
        // and location always come from the AudioItem.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment field is cleared on both paths, and showingTrackInfo is set just before
        // showDialog(2).
        this$0.infoComment = "";
        this$0.infoLocation = audioItem.location;
        Audioplayer_1598101203_5ae815ca4a.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1598101203_5ae815ca4a.access$5500(this$0);
        this$0.showDialog(2);
    }
}
