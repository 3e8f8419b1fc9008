/*
 * Prepares the player for an audio item without any track info. It closes dialog 3, leaves the
 * current track and updates control metadata. It then takes the title and artwork from the item,
 * blanks artist, album, genre and comment, initializes the player, flags info as available and
 * shows dialog 2.
 */
package com.zendero.btsnonet;

final class AudioItemTrackInfoRunnable implements Runnable {
    final Audioplayer_1598101196_d2ecdbb84b outer;
    final AudioItem item;

    AudioItemTrackInfoRunnable(Audioplayer_1598101196_d2ecdbb84b activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.exitToNextTrack();
        outer.setControlMetaData();
        outer.trackTitle = item.title;
        outer.trackGenre = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.trackArtwork = item.artwork;
        outer.initializeAudioPlayer();
        outer.trackInfoAvailable = true;
        outer.showDialog(2);
    }
}
