/*
 * Fills the outer player's track-info fields for one audio item once its details arrive, then
 * closes dialog 3 and shows dialog 2. Title and description always come from the item, while
 * artist, album and genre come from the track info, or are empty when none was found.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101205_5f9f00ebd5$17 implements TrackInfoListener {
    final AudioItem val$audioItem;
    final Audioplayer_1598101205_5f9f00ebd5 this$0;

    Audioplayer_1598101205_5f9f00ebd5$17(Audioplayer_1598101205_5f9f00ebd5 this$0, AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1598101205_5f9f00ebd5.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always cleared, since neither source supplies one.
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        Audioplayer_1598101205_5f9f00ebd5.access$5100(this.this$0);
        // The ready flag is set before access$5500 and showDialog(2) run; the fallback runnable
        // calls access$5500 earlier, before filling any field.
        this.this$0.trackInfoReady = true;
        Audioplayer_1598101205_5f9f00ebd5.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
