/*
 * Handles the track info that arrives for one AudioItem. It closes dialog 3 and fills the player's
 * title, artist, album, genre, comment and description fields from the item and the info. It then
 * locks orientation, prepares the display options and shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101195_90e569525c$17 implements TrackInfoListener {
    final Audioplayer_1598101195_90e569525c mediaPlayer;
    final AudioItem audioItem;

    Audioplayer_1598101195_90e569525c$17(Audioplayer_1598101195_90e569525c mediaPlayer, AudioItem audioItem) {
        this.mediaPlayer = mediaPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo1) {
        mediaPlayer.removeDialog(3);
        mediaPlayer.onLoadingDialogRemoved();
        mediaPlayer.mediaTitle = audioItem.title;
        // Without track info the artist, album and genre are blanked, so no values are left over
        // from an earlier track.
        if (trackinfo1 != null) {
            mediaPlayer.mediaArtist = trackinfo1.artist;
            mediaPlayer.mediaAlbum = trackinfo1.album;
            mediaPlayer.mediaGenre = trackinfo1.genre;
        } else {
            mediaPlayer.mediaArtist = "";
            mediaPlayer.mediaAlbum = "";
            mediaPlayer.mediaGenre = "";
        }
        mediaPlayer.mediaComment = "";
        mediaPlayer.mediaDescription = audioItem.description;
        mediaPlayer.lockOrientation();
        mediaPlayer.mediaDisplayOptionsShown = true;
        mediaPlayer.prepareMediaDisplayOptions();
        mediaPlayer.showDialog(2);
    }
}
