/*
 * Runnable that shows dialog 2 for the item without track details, filling in only its title and
 * location after closing dialog 3.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101200_5fd3069f5e$18 implements Runnable{
    final Audioplayer_1598101200_5fd3069f5e this$0;
    final AudioItem val$item;

    Audioplayer_1598101200_5fd3069f5e$18(final Audioplayer_1598101200_5fd3069f5e this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1598101200_5fd3069f5e.access$5300(this.this$0);
        // Here access$5500 runs before the info fields are filled; the TrackInfo listener calls it
        // after access$5100.
        Audioplayer_1598101200_5fd3069f5e.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // Artist, album, genre and comment are all blanked so nothing from a previously shown
        // track stays in them.
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.location;
        Audioplayer_1598101200_5fd3069f5e.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
