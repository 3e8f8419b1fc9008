/*
 * Fills the outer activity's track-info fields for one AudioItem when track info arrives, then
 * swaps dialog 3 for dialog 2; title and URL always come from the item, never from the info.
 */
package com.zendero.btsnonet;

final class AudioItemInfoListener implements TrackInfoListener {

    final Audioplayer_1598101204_b2b7ee5419 outer;
    final AudioItem item;

    AudioItemInfoListener(Audioplayer_1598101204_b2b7ee5419 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audioplayer_1598101204_b2b7ee5419.access$5300(outer);
        outer.infoTitle = item.title;
        // A null info blanks artist, album and genre instead of leaving values from a track shown
        // earlier.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audioplayer_1598101204_b2b7ee5419.access$5100(outer);
        outer.trackInfoShown = true;
        Audioplayer_1598101204_b2b7ee5419.access$5500(outer);
        outer.showDialog(2);
    }
}
