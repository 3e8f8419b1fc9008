/*
 * Fills the player's track fields for one audio item once track info arrives, then closes dialog
 * 3, stops the scan progress thread and opens dialog 2. The location and format always come from
 * the item. The title, artist and album come from trackInfo, or are empty strings when it is null.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101200_21d4150332$17 implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1598101200_21d4150332 audioplayer;
    final /* synthetic */ AudioItem audioItem;

    Audioplayer_1598101200_21d4150332$17(Audioplayer_1598101200_21d4150332 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.stopScanProgressThread();
        audioplayer.trackLocation = audioItem.location;
        if (trackInfo != null) {
            audioplayer.trackTitle = trackInfo.title;
            audioplayer.trackArtist = trackInfo.artist;
            audioplayer.trackAlbum = trackInfo.album;
        } else {
            audioplayer.trackTitle = "";
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
        }

        // trackInfo supplies no comment, so the comment is cleared in both branches.
        audioplayer.trackComment = "";
        audioplayer.trackFormat = audioItem.format;
        // This runs after the location and format are set, so it sees this item's values.
        audioplayer.extractAndSaveTrackId();
        audioplayer.enteringTrackInfo = true;
        // updateMediaPlayer runs here only after enteringTrackInfo is true.
        audioplayer.updateMediaPlayer();
        audioplayer.showDialog(2);
    }
}
