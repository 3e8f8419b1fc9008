/*
 * Receives fetched TrackInfo for one AudioItem and fills the owning
 * Audioplayer_1598101195_507a7068aa's info fields. The item's title and description are combined
 * with the artist, album and genre from the result; the fields are then applied, the info is
 * marked ready, the views are refreshed and dialog 2 opens.
 */
package com.zendero.btsnonet;

final class AudioItemTrackInfoListener  implements TrackInfoListener {

    final Audioplayer_1598101195_507a7068aa outer;
    final AudioItem item;

    AudioItemTrackInfoListener(
        Audioplayer_1598101195_507a7068aa audioplayer,
        AudioItem item) {

        this.outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.hideProgress();
        outer.infoTitle = item.title;

        // A null result leaves artist, album and genre as empty strings, so the dialog still opens
        // showing only the item's title and description.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;

        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.applyTrackInfo();
        outer.trackInfoReady = true;
        outer.refreshViews();
        outer.showDialog(2);
    }
}
