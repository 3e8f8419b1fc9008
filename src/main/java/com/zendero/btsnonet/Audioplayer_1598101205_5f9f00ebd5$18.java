/*
 * Fallback that shows the same info dialog for one audio item without track details: it closes
 * dialog 3 and fills the title and description from the item. Artist, album, genre and comment are
 * left empty before dialog 2 opens.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101205_5f9f00ebd5$18 implements Runnable {
    final AudioItem val$audioItem;
    final Audioplayer_1598101205_5f9f00ebd5 this$0;

    Audioplayer_1598101205_5f9f00ebd5$18(Audioplayer_1598101205_5f9f00ebd5 this$0, AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1598101205_5f9f00ebd5.access$5300(this.this$0);
        Audioplayer_1598101205_5f9f00ebd5.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        Audioplayer_1598101205_5f9f00ebd5.access$5100(this.this$0);
        // Marked ready even though most fields are blank, so dialog 2 opens with just the title
        // and description.
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
