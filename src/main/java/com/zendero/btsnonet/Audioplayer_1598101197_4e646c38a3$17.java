/*
 * Fills the track-info dialog fields for one audio item. Dialog 3 is removed, title and path come
 * from the item, artist, album and year come from the info, and dialog 2 is shown after
 * trackInfoReady is set.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101197_4e646c38a3$17 implements TrackInfoListener {
    final Audioplayer_1598101197_4e646c38a3 outer;
    final AudioItem item;

    Audioplayer_1598101197_4e646c38a3$17(Audioplayer_1598101197_4e646c38a3 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audioplayer_1598101197_4e646c38a3.access$5300(outer);
        outer.dialogTitle = item.title;
        // A null info blanks the three tag fields instead of keeping values from an earlier item.
        if (info != null) {
            outer.dialogArtist = info.artist;
            outer.dialogAlbum = info.album;
            outer.dialogYear = info.year;
        } else {
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogYear = "";
        }
        outer.dialogComment = "";
        outer.dialogPath = item.path;
        Audioplayer_1598101197_4e646c38a3.access$5100(outer);
        outer.trackInfoReady = true;
        Audioplayer_1598101197_4e646c38a3.access$5500(outer);
        outer.showDialog(2);
    }
}
