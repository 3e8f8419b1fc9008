/*
 * When track info arrives for an audio item, closes dialog 3 and leaves the current track. It
 * fills the player's title and artwork from the item and its artist, album and genre from the
 * info, then initializes the player, flags info as available, updates control metadata and shows
 * dialog 2.
 */
package com.zendero.btsnonet;

final class AudioItemTrackInfoListener implements TrackInfoListener {
    final Audioplayer_1598101196_d2ecdbb84b outer;
    final AudioItem item;

    AudioItemTrackInfoListener(Audioplayer_1598101196_d2ecdbb84b activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.exitToNextTrack();
        outer.trackTitle = item.title;
        // A null info leaves artist, album and genre as empty strings rather than null.
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackGenre = info.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackArtwork = item.artwork;
        outer.initializeAudioPlayer();
        outer.trackInfoAvailable = true;
        outer.setControlMetaData();
        outer.showDialog(2);
    }
}
