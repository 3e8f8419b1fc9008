/*
 * Handles arriving track info for one AudioItem by closing dialog 3 and filling the player's info
 * fields from the item and the TrackInfo. It then marks the info dialog as shown and opens dialog
 * 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101207_8fd321c673$17
  implements TrackInfoListener
{
  final Audioplayer_1598101207_8fd321c673 this$0;
  final AudioItem audioItem;

  Audioplayer_1598101207_8fd321c673$17(Audioplayer_1598101207_8fd321c673 paramAudioplayer_1598101207_8fd321c673, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1598101207_8fd321c673;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audioplayer_1598101207_8fd321c673.access$5300(this.this$0);
    this.this$0.infoTitle = this.audioItem.title;
    // A null TrackInfo blanks artist, album and genre to empty strings, so values from an earlier
    // track are not carried into the dialog.
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    // The comment field is always cleared, whether or not info arrived.
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.audioItem.location;
    Audioplayer_1598101207_8fd321c673.access$5100(this.this$0);
    this.this$0.infoDialogShown = true;
    Audioplayer_1598101207_8fd321c673.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
