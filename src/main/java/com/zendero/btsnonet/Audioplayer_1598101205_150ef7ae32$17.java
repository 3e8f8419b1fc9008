/*
 * Fills the player's track-info fields for a captured item when track info arrives, then shows
 * dialog 2 with that info.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101205_150ef7ae32$17 implements TrackInfoListener
{
    final Audioplayer_1598101205_150ef7ae32 this$0;
    final AudioItem item;

    Audioplayer_1598101205_150ef7ae32$17(Audioplayer_1598101205_150ef7ae32 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens at the end.
        this$0.removeDialog(3);
        Audioplayer_1598101205_150ef7ae32.access$5300(this$0);
        this$0.infoTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and genre set to empty
        // strings; the year is set empty in both cases.
        if (trackinfo != null)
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
        this$0.infoYear = "";
        this$0.infoLocation = item.location;
        Audioplayer_1598101205_150ef7ae32.access$5100(this$0);
        // showTrackInfo is set before the last helper call and showDialog(2), so it is already
        // true when they run.
        this$0.showTrackInfo = true;
        Audioplayer_1598101205_150ef7ae32.access$5500(this$0);
        this$0.showDialog(2);
    }
}
