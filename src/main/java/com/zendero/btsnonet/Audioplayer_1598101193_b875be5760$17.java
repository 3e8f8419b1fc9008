/*
 * Fills the player's track-info fields for one item with looked-up tag data. It then marks info as
 * showing and opens dialog 2, after removing dialog 3.
 */
package com.zendero.btsnonet;

final class AudioItemTrackInfoListener implements TrackInfoListener {
  final Audioplayer_1598101193_b875be5760 player;
  final AudioItem item;

  AudioItemTrackInfoListener(final Audioplayer_1598101193_b875be5760 player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    this.player.removeDialog(3);
    Audioplayer_1598101193_b875be5760.access$5300(this.player);
    this.player.infoTitle = this.item.title;
    // A null info still opens the dialog, with artist, album and genre set to empty strings so no
    // values from an earlier track remain.
    if (info != null) {
      this.player.infoArtist = info.artist;
      this.player.infoAlbum = info.album;
      this.player.infoGenre = info.genre;
    } else {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
    }

    // Comment is cleared whether or not info arrived.
    this.player.infoComment = "";
    this.player.infoDescription = this.item.description;
    Audioplayer_1598101193_b875be5760.access$5100(this.player);
    this.player.showingTrackInfo = true;
    final Audioplayer_1598101193_b875be5760 activity = this.player;
    Audioplayer_1598101193_b875be5760.access$5500(activity);
    activity.showDialog(2);
  }
}
