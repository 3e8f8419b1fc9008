/*
 * Handles fetched track details for one audio item: closes dialog 3, fills the activity's info
 * fields from the item and the details, flags them as changed, then opens dialog 2.
 */
package com.zendero.btsnonet;

final class AudioplayerActivity$17
  implements TrackInfoListener
{
  final AudioplayerActivity outer;
  final AudioItem item;

  AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    AudioplayerActivity.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    // A null result still opens dialog 2, with the item's title and URL and blank artist, album
    // and genre.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoUrl = this.item.url;
    AudioplayerActivity.access$5100(this.outer);
    this.outer.trackInfoChanged = true;
    AudioplayerActivity.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
