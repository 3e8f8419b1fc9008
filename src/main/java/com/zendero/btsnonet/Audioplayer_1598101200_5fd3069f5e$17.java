/*
 * Fills the outer activity's info fields from a fetched TrackInfo and the item, closes dialog 3
 * and then shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101200_5fd3069f5e$17 implements TrackInfoListener{
    final Audioplayer_1598101200_5fd3069f5e this$0;
    final AudioItem val$item;

    Audioplayer_1598101200_5fd3069f5e$17(final Audioplayer_1598101200_5fd3069f5e this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1598101200_5fd3069f5e.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null TrackInfo still leads to dialog 2, with artist, album and genre set to empty
        // strings so values from an earlier track don't remain.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment field is cleared on both paths because TrackInfo supplies nothing for it
        // here.
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.location;
        Audioplayer_1598101200_5fd3069f5e.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        Audioplayer_1598101200_5fd3069f5e.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
