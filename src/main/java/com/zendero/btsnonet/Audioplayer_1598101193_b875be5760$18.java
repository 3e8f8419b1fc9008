/*
 * Shows the track-info dialog for one item without any looked-up tag data, using only the item's
 * own title and description.
 */
package com.zendero.btsnonet;

final class AudioItemRunnable implements Runnable {
  final Audioplayer_1598101193_b875be5760 player;
  final AudioItem item;

  AudioItemRunnable(final Audioplayer_1598101193_b875be5760 player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    this.player.removeDialog(3);
    Audioplayer_1598101193_b875be5760.access$5300(this.player);
    Audioplayer_1598101193_b875be5760.access$5500(this.player);
    this.player.infoTitle = this.item.title;
    final Audioplayer_1598101193_b875be5760 activity = this.player;
    // The chained assignment blanks artist, album, genre and comment in one statement, so the
    // dialog shows no values left from a previous item.
    activity.infoArtist = activity.infoAlbum = activity.infoGenre = activity.infoComment = "";
    this.player.infoDescription = this.item.description;
    Audioplayer_1598101193_b875be5760.access$5100(this.player);
    this.player.showingTrackInfo = true;
    this.player.showDialog(2);
  }
}
