/*
 * Receives track info for one audio item, fills the activity's info fields from it and the item,
 * refreshes the details, loads album art, and swaps dialog 3 for dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_94c368928c$17 implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1598101206_94c368928c activity;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1598101206_94c368928c$17(Audioplayer_1598101206_94c368928c audioplayer_1598101206_94c368928c, AudioItem audioItem) {
        this.activity = audioplayer_1598101206_94c368928c;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // The previous album art is removed before new art is loaded, so old art is not left on
        // screen.
        this.activity._removeAlbumArt();
        this.activity.infoTitle = this.val$item.title;
        // A null info still opens the dialog, with artist, album and genre set to empty strings
        // rather than left from an earlier track.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoAlbum = "";
            this.activity.infoArtist = "";
            this.activity.infoGenre = "";
        }
        // Extra is always cleared and the description comes from the item, never from trackInfo.
        this.activity.infoExtra = "";
        this.activity.infoDescription = this.val$item.description;
        this.activity.updateTrackDetails();
        this.activity.trackInfoReady = true;
        this.activity.loadAlbumArt();
        this.activity.showDialog(2);
    }
}
