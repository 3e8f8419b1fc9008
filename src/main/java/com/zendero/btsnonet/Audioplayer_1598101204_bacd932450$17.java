/*
 * Fills the owning Audioplayer_1598101204_bacd932450's track info fields from a retrieved
 * TrackInfo for one AudioItem. It removes dialog 3 first and shows dialog 2 last.
 */
package com.zendero.btsnonet;

/**
 * Handles the TrackInfoListener method for track info retrieval.
 */
final class Audioplayer_1598101204_bacd932450$17 implements TrackInfoListener {

    final Audioplayer_1598101204_bacd932450 this$0;

    final AudioItem item;

    Audioplayer_1598101204_bacd932450$17(Audioplayer_1598101204_bacd932450 audioplayer,AudioItem item) {
        this.this$0 = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1598101204_bacd932450.access$5300(this.this$0);
        // Title and URL always come from the captured item, not from trackInfo, so they are filled
        // even when retrieval returns nothing.
        this.this$0.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment field is cleared in both branches because nothing from TrackInfo is copied
        // into it.
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.item.url;
        Audioplayer_1598101204_bacd932450.access$5100(this.this$0);
        // trackInfoShown is already true when showDialog(2) runs.
        this.this$0.trackInfoShown = true;
        Audioplayer_1598101204_bacd932450.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
