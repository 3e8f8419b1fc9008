/*
 * Fallback for one audio item when no track info is used. It repeats the track-info listener's
 * steps with every text field empty, so only the location and format come from the item.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101200_21d4150332$18 implements Runnable {
    final /* synthetic */ Audioplayer_1598101200_21d4150332 audioplayer;
    final /* synthetic */ AudioItem audioItem;

    Audioplayer_1598101200_21d4150332$18(Audioplayer_1598101200_21d4150332 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.stopScanProgressThread();
        // Unlike the track-info listener, this refreshes the media player before the track fields
        // and enteringTrackInfo are set.
        audioplayer.updateMediaPlayer();
        audioplayer.trackLocation = audioItem.location;
        audioplayer.trackTitle = "";
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackComment = "";
        audioplayer.trackFormat = audioItem.format;
        audioplayer.extractAndSaveTrackId();
        audioplayer.enteringTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
