/*
 * Opens dialog 2 for one audio item with only its title and URL after closing dialog 3. Artist,
 * album, genre and comment are blanked, the same fields the track-info listener fills on a null
 * result.
 */
package com.zendero.btsnonet;

final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity outer;
  final AudioItem item;

  AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    AudioplayerActivity.access$5300(this.outer);
    AudioplayerActivity.access$5500(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoUrl = this.item.url;
    AudioplayerActivity.access$5100(this.outer);
    this.outer.trackInfoChanged = true;
    this.outer.showDialog(2);
  }
}
