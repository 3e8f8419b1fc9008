/*
 * Receives track info for a captured audio item and fills the activity's info fields: the title
 * and location come from the item, the artist, album and year come from the info or are empty
 * strings when it is null, and the comment is always empty. Dialog 3 is removed before the fields
 * change, and dialog 2 is shown only after the view is updated, the shown flag is set and the
 * display is refreshed.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101201_25e2e52399$17 implements TrackInfoListener {
    final Audioplayer_1598101201_25e2e52399 activity;
    final AudioItem audioItem;

    Audioplayer_1598101201_25e2e52399$17(Audioplayer_1598101201_25e2e52399 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1598101201_25e2e52399.resetTrackState(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoLocation = this.audioItem.location;
        Audioplayer_1598101201_25e2e52399.updateTrackView(this.activity);
        this.activity.trackInfoShown = true;
        Audioplayer_1598101201_25e2e52399.refreshDisplay(this.activity);
        this.activity.showDialog(2);
    }
}
