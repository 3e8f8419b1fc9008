/*
 * Fills the player's media fields and shows dialog 2 when no track info is used: the title and
 * description come from the AudioItem and every other field is blanked. Unlike the track-info
 * listener, it prepares the display options before the fields are set.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101195_90e569525c$18 implements Runnable {
    final Audioplayer_1598101195_90e569525c mediaPlayer;
    final AudioItem audioItem;
    Audioplayer_1598101195_90e569525c$18(Audioplayer_1598101195_90e569525c mediaPlayer, AudioItem audioItem) {
        this.mediaPlayer = mediaPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        mediaPlayer.removeDialog(3);
        mediaPlayer.onLoadingDialogRemoved();
        mediaPlayer.prepareMediaDisplayOptions();
        mediaPlayer.mediaTitle = audioItem.title;
        mediaPlayer.mediaArtist = "";
        mediaPlayer.mediaAlbum = "";
        mediaPlayer.mediaGenre = "";
        mediaPlayer.mediaComment = "";
        mediaPlayer.mediaDescription = audioItem.description;
        mediaPlayer.lockOrientation();
        mediaPlayer.mediaDisplayOptionsShown = true;
        mediaPlayer.showDialog(2);
    }
}
