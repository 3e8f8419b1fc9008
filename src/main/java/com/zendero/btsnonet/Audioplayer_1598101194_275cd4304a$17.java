/*
 * Receives track info for one item, closes dialog 3 and fills the owner's info fields before
 * showing dialog 2. The item supplies title and URL, while artist, album and genre come from the
 * info, or are blank when it is null, and the comment is always blank. The owner's access$5500
 * runs after the fields are filled and showingTrackInfo is set.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101194_275cd4304a$17
  implements TrackInfoListener
{
  final Audioplayer_1598101194_275cd4304a owner;
  final AudioItem item;

  Audioplayer_1598101194_275cd4304a$17(Audioplayer_1598101194_275cd4304a owner, AudioItem aItem)
  {
    this.owner = owner;
    this.item = aItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.owner.removeDialog(3);
    Audioplayer_1598101194_275cd4304a.access$5300(this.owner);

    this.owner.infoTitle = this.item.title;
    if (info != null) {
      this.owner.infoArtist = info.artist;
      this.owner.infoAlbum = info.album;
      this.owner.infoGenre = info.genre;
    }
    else {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }

    this.owner.infoComment = "";
    this.owner.infoUrl = this.item.url;
    Audioplayer_1598101194_275cd4304a.access$5100(this.owner);

    this.owner.showingTrackInfo = true;
    Audioplayer_1598101194_275cd4304a.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
