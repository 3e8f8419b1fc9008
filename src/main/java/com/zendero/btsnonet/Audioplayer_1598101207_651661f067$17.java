/*
 * Once track info arrives, fills the activity's track fields and swaps dialog 3 for dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101207_651661f067$17 implements TrackInfoListener {
    final Audioplayer_1598101207_651661f067 activity;
    final AudioItem audioItem;

    Audioplayer_1598101207_651661f067$17(Audioplayer_1598101207_651661f067 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1598101207_651661f067.access$5300(activity);
        activity.trackTitle = this.audioItem.title;
        // With a null trackInfo the dialog still opens, but artist, album and year are blanked
        // rather than left from the previous track.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackDescription = this.audioItem.description;
        Audioplayer_1598101207_651661f067.access$5100(activity);
        // Here access$5500 runs after the fields and trackInfoShown are set.
        activity.trackInfoShown = true;
        Audioplayer_1598101207_651661f067.access$5500(activity);
        activity.showDialog(2);
    }
}
