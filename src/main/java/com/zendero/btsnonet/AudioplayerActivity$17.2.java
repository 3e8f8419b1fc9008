/*
 * Handles track info that arrives for one audio item: it removes dialog 3, fills the activity's
 * info fields from the item and the track info, sets infoDialogShown and then shows dialog 2.
 */
package com.zendero.btsnonet;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        AudioplayerActivity.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and genre set to empty
        // strings so no values from an earlier item remain.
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
        this.activity.infoLocation = this.item.location;
        AudioplayerActivity.access$5100(this.activity);
        this.activity.infoDialogShown = true;
        AudioplayerActivity.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
