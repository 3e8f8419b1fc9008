/*
 * Fills the outer player's info fields from a received TrackInfo and the captured AudioItem, then
 * sets showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101195_836ee3b9de$17 implements TrackInfoListener {
    final Audioplayer_1598101195_836ee3b9de this$0;
    final AudioItem val$item;

    Audioplayer_1598101195_836ee3b9de$17(Audioplayer_1598101195_836ee3b9de this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1598101195_836ee3b9de.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoSource = this.val$item.source;
        // access$5100 runs after every info field is assigned, and access$5500 runs after
        // showingTrackInfo is set.
        Audioplayer_1598101195_836ee3b9de.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1598101195_836ee3b9de.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
