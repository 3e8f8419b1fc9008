/*
 * Opens the track-info dialog 2 for an item with only its title and file name, leaving artist,
 * album, genre and comment blank. It matches the null-result path of TrackInfoDialogListener,
 * except that resetTrackInfoDialog runs before the fields are set.
 */
package com.zendero.btsnonet;

final class TrackInfoFallbackTask
  implements Runnable
{
  private final Audioplayer_1598101201_4e91101fe9 player;
  private final AudioItem item;

  TrackInfoFallbackTask(final Audioplayer_1598101201_4e91101fe9 player, final AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Audioplayer_1598101201_4e91101fe9.hideTrackInfoProgress(this.player);
    Audioplayer_1598101201_4e91101fe9.resetTrackInfoDialog(this.player);
    this.player.infoTitle = this.item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoGenre = "";
    this.player.infoComment = "";
    this.player.infoFileName = this.item.fileName;
    Audioplayer_1598101201_4e91101fe9.applyTrackInfo(this.player);
    this.player.trackInfoDialogRequested = true;
    this.player.showDialog(2);
  }
}
