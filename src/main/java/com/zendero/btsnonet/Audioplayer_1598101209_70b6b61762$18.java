/*
 * Runnable that fills the owner's track fields for one AudioItem with only its trackId and
 * trackName, leaves artist, album, title and genre empty, then marks the info as loaded and shows
 * dialog 2.
 */
package com.zendero.btsnonet;

final class ResetTrackInfoRunnable
    implements Runnable
{
    final Audioplayer_1598101209_70b6b61762 owner;
    final AudioItem item;


    ResetTrackInfoRunnable(Audioplayer_1598101209_70b6b61762 audioplayer, AudioItem audioItem)
    {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        com.zendero.btsnonet.Audioplayer_1598101209_70b6b61762.access$5300(owner);
        // Unlike in TrackInfoHandler, access$5500 runs here before the fields are filled and
        // before infoLoaded becomes true.
        com.zendero.btsnonet.Audioplayer_1598101209_70b6b61762.access$5500(owner);
        owner.trackId = item.trackId;
        owner.artist = "";
        owner.album = "";
        owner.title = "";
        owner.genre = "";
        owner.trackName = item.trackName;
        com.zendero.btsnonet.Audioplayer_1598101209_70b6b61762.access$5100(owner);
        owner.infoLoaded = true;
        owner.showDialog(2);
    }
}
