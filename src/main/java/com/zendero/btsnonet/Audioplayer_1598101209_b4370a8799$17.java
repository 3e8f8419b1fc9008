/*
 * Fills the outer object's info fields for the captured item when track info arrives, then shows
 * dialog 2 after removing dialog 3; title and url always come from the item, while artist, album
 * and genre come from trackinfo.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101209_b4370a8799$17
        implements TrackInfoListener {
    Audioplayer_1598101209_b4370a8799$17(Audioplayer_1598101209_b4370a8799 audioplayer, final AudioItem item) {
        super();
        this$0 = audioplayer;
        val$item = item;
    }

    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1598101209_b4370a8799.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null trackinfo blanks these fields, so values left from an earlier track are not kept.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Audioplayer_1598101209_b4370a8799.access$5100(this$0);
        this$0.trackInfoReady = true;
        Audioplayer_1598101209_b4370a8799.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1598101209_b4370a8799 this$0;
    final AudioItem val$item;
}
