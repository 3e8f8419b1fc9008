/*
 * A track-info callback for one item: it removes dialog 3, fills the player's info fields from the
 * item and the TrackInfo, marks hasTrackInfo, calls access$5500 and then shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101198_f79333b65e$17 implements TrackInfoListener {

    final Audioplayer_1598101198_f79333b65e this$0;

    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1598101198_f79333b65e.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null TrackInfo blanks artist, album and genre so that values from an earlier track are
        // not shown.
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
        this$0.infoDescription = val$item.description;
        Audioplayer_1598101198_f79333b65e.access$5100(this$0);
        this$0.hasTrackInfo = true;
        Audioplayer_1598101198_f79333b65e.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1598101198_f79333b65e$17(Audioplayer_1598101198_f79333b65e audioplayer_1598101198_f79333b65e, AudioItem audioitem) {
        this$0 = audioplayer_1598101198_f79333b65e;
        val$item = audioitem;
    }
}
