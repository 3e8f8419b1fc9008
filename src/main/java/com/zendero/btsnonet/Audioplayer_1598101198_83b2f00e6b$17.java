/*
 * When track info arrives for an item, closes dialog 3, fills the owner's dialog fields from the
 * item and the info, then shows dialog 2 with dialogShown set.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101198_83b2f00e6b$17 implements TrackInfoListener {

    Audioplayer_1598101198_83b2f00e6b$17(final Audioplayer_1598101198_83b2f00e6b audioplayer, final AudioItem item) {
        this.owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);

        Audioplayer_1598101198_83b2f00e6b.access$5300(owner);

        owner.dialogTitle = item.title;

        // A null info blanks artist, album and genre rather than failing; title and file path
        // always come from the item.
        if(trackInfo != null) {
            owner.dialogArtist = trackInfo.artist;
            owner.dialogAlbum = trackInfo.album;
            owner.dialogGenre = trackInfo.genre;
        } else {
            owner.dialogArtist = "";
            owner.dialogAlbum = "";
            owner.dialogGenre = "";
        }

        owner.dialogComment = "";
        owner.dialogFilePath = item.filePath;

        Audioplayer_1598101198_83b2f00e6b.access$5100(owner);

        owner.dialogShown = true;
        Audioplayer_1598101198_83b2f00e6b.access$5500(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1598101198_83b2f00e6b owner;
    final AudioItem item;
}
