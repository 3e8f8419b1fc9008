/*
 * Fills the player's track info fields from a track info callback for one item, refreshes the
 * views, then closes dialog 3 and shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_9512559524$17 implements Audioplayer_1598101206_9512559524_TrackInfoListener {
    final Audioplayer_1598101206_9512559524 audioplayer;
    final AudioItem item;

    Audioplayer_1598101206_9512559524$17(Audioplayer_1598101206_9512559524 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(Audioplayer_1598101206_9512559524_TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.cancelTrackInfoTask();
        audioplayer.infoTitle = item.title;

        // A null result still completes: artist, album and genre become empty strings, while title
        // and location always come from the item.
        if (trackInfo != null) {
            audioplayer.infoArtist = trackInfo.artist;
            audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoGenre = trackInfo.genre;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }

        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.location;
        audioplayer.updateTrackInfoViews();
        // The flag is set only after the views hold the new values.
        audioplayer.trackInfoAvailable = true;
        audioplayer.clearTrackInfoCallbacks();
        audioplayer.showDialog(2);
    }
}
