/*
 * Fills the owner's info fields from the item alone, leaving artist, album, genre and comment
 * blank, then closes dialog 3 and shows dialog 2. Unlike the track-info listener, it calls
 * access$5500 before the fields are set rather than after.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101194_275cd4304a$18
  implements Runnable
{
  final Audioplayer_1598101194_275cd4304a owner;
  final AudioItem item;

  Audioplayer_1598101194_275cd4304a$18(Audioplayer_1598101194_275cd4304a owner, AudioItem aItem)
  {
    this.owner = owner;
    this.item = aItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audioplayer_1598101194_275cd4304a.access$5300(this.owner);
    Audioplayer_1598101194_275cd4304a.access$5500(this.owner);

    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoUrl = this.item.url;
    Audioplayer_1598101194_275cd4304a.access$5100(this.owner);

    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
