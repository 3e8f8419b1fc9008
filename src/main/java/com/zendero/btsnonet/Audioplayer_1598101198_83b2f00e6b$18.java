/*
 * Opens the same dialog as the track-info listener but with no info: closes dialog 3, blanks
 * artist, album, genre and comment, and fills only title and path from the item.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101198_83b2f00e6b$18 implements Runnable {

    Audioplayer_1598101198_83b2f00e6b$18(final Audioplayer_1598101198_83b2f00e6b audioplayer, final AudioItem item) {
        this.owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audioplayer_1598101198_83b2f00e6b.access$5300(owner);


        // Unlike the track-info listener, access$5500 is called here before the fields are filled,
        // not after.
        Audioplayer_1598101198_83b2f00e6b.access$5500(owner);

        owner.dialogTitle = item.title;
        owner.dialogArtist = "";
        owner.dialogAlbum = "";
        owner.dialogGenre = "";
        owner.dialogComment = "";
        owner.dialogFilePath = item.filePath;

        Audioplayer_1598101198_83b2f00e6b.access$5100(owner);

        owner.dialogShown = true;
        owner.showDialog(2);
    }

    final Audioplayer_1598101198_83b2f00e6b owner;
    final AudioItem item;
}
