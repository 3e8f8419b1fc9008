/*
 * Applies track info fetched for one AudioItem to its owner: it removes dialog 3, fills the
 * owner's trackId, artist, album, title, genre and trackName fields, marks the info as loaded, and
 * then shows dialog 2.
 */
package com.zendero.btsnonet;

final class TrackInfoHandler implements TrackInfoListener
{
    final Audioplayer_1598101209_70b6b61762 owner;
    final AudioItem item;

    TrackInfoHandler(Audioplayer_1598101209_70b6b61762 audioplayer, AudioItem audioItem)
    {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        com.zendero.btsnonet.Audioplayer_1598101209_70b6b61762.access$5300(owner);
        owner.trackId = item.trackId;
        // A null info still completes the update, with artist, album and title set to empty
        // strings; genre is empty in every case.
        if (info != null)
        {
            owner.artist = info.artist;
            owner.album = info.album;
            owner.title = info.title;
        } else
        {
            owner.artist = "";
            owner.album = "";
            owner.title = "";
        }
        owner.genre = "";
        owner.trackName = item.trackName;
        com.zendero.btsnonet.Audioplayer_1598101209_70b6b61762.access$5100(owner);
        owner.infoLoaded = true;
        // access$5500 runs only after infoLoaded is true, and dialog 2 is shown last.
        com.zendero.btsnonet.Audioplayer_1598101209_70b6b61762.access$5500(owner);
        owner.showDialog(2);
    }
}
