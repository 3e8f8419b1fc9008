/*
 * Opens the same info dialog as the track-info listener, but fills only the item's title and
 * location and leaves artist, album, genre and comment blank.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101207_8fd321c673$18
  implements Runnable
{
  final Audioplayer_1598101207_8fd321c673 this$0;
  final AudioItem audioItem;

  Audioplayer_1598101207_8fd321c673$18(Audioplayer_1598101207_8fd321c673 paramAudioplayer_1598101207_8fd321c673, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1598101207_8fd321c673;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1598101207_8fd321c673.access$5300(this.this$0);
    // Unlike the listener path, access$5500 runs here before the info fields are filled.
    Audioplayer_1598101207_8fd321c673.access$5500(this.this$0);
    this.this$0.infoTitle = this.audioItem.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.audioItem.location;
    Audioplayer_1598101207_8fd321c673.access$5100(this.this$0);
    this.this$0.infoDialogShown = true;
    this.this$0.showDialog(2);
  }
}
