/*
 * Handles a track-info reply for one AudioItem: it closes dialog 3, stops the info task, fills the
 * activity's info fields and shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101210_a95594f04e$17 implements TrackInfoListener {
    final Audioplayer_1598101210_a95594f04e activity;
    final AudioItem audioItem;

    Audioplayer_1598101210_a95594f04e$17(Audioplayer_1598101210_a95594f04e
                                                       activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoTask();
        this.activity.infoTitle = this.audioItem.title;
        // Title and path come from the captured item either way; only artist, album and genre
        // depend on trackInfo, and a null reply blanks them so values from an earlier track are
        // not shown.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.audioItem.path;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.updateControls();
        this.activity.showDialog(2);
    }
}
