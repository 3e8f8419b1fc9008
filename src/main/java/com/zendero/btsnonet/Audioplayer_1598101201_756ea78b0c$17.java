/*
 * Track-info callback for one item. It clears the pending dialog, closes the mini player, copies
 * the item's title and path plus the artist, album and year from the TrackInfo into the activity's
 * fields (empty strings when the info is null), then shows the track-info player and its dialog.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101201_756ea78b0c$17 implements TrackInfoListener
{
    final com.zendero.btsnonet.Audioplayer_1598101201_756ea78b0c this$0;
    final com.zendero.btsnonet.AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.closeMiniPlayer();
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The comment is cleared in both branches because TrackInfo supplies none here.
        this$0.trackInfoComment = "";
        this$0.trackInfoPath = val$item.path;
        this$0.showTrackInfoPlayer();
        // The flag is set before switchState, so that call sees the info view as shown.
        this$0.trackInfoShown = true;
        this$0.switchState();
        this$0.showDialog(2);
    }

    Audioplayer_1598101201_756ea78b0c$17(Audioplayer_1598101201_756ea78b0c activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
