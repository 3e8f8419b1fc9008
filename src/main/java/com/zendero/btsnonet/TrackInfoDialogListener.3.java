/*
 * Receives the result of a track-info lookup for one audio item and shows it in the player's
 * dialog 2 after removing dialog 3. The player's info fields are filled first, then applyTrackInfo
 * and resetTrackInfoDialog run before showDialog.
 */
package com.zendero.btsnonet;

final class TrackInfoDialogListener
  implements TrackInfoListener
{
  private final Audioplayer_1598101201_4e91101fe9 player;
  private final AudioItem item;

  TrackInfoDialogListener(final Audioplayer_1598101201_4e91101fe9 player, final AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    this.player.removeDialog(3);
    Audioplayer_1598101201_4e91101fe9.hideTrackInfoProgress(this.player);
    this.player.infoTitle = this.item.title;
    // A null result still opens the dialog, with the item's title and file name and blank artist,
    // album and genre.
    if (trackInfo == null)
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
      this.player.infoComment = "";
      this.player.infoFileName = this.item.fileName;
      Audioplayer_1598101201_4e91101fe9.applyTrackInfo(this.player);
      this.player.trackInfoDialogRequested = true;
      Audioplayer_1598101201_4e91101fe9.resetTrackInfoDialog(this.player);
      this.player.showDialog(2);
      return;
    }
    this.player.infoArtist = trackInfo.artist;
    this.player.infoAlbum = trackInfo.album;
    this.player.infoGenre = trackInfo.genre;
    // The comment field is blank on both paths, whatever the lookup returned.
    this.player.infoComment = "";
    this.player.infoFileName = this.item.fileName;
    Audioplayer_1598101201_4e91101fe9.applyTrackInfo(this.player);
    this.player.trackInfoDialogRequested = true;
    Audioplayer_1598101201_4e91101fe9.resetTrackInfoDialog(this.player);
    this.player.showDialog(2);
  }
}
