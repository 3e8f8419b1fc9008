/*
 * Fills the activity's track fields for one audio item from a looked-up TrackInfo, taking title
 * and path from the item. It then marks the info as loaded and shows dialog 2 in place of dialog
 * 3.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101196_e0bc424ec6$17
  implements TrackInfoListener
{
  final Audioplayer_1598101196_e0bc424ec6 this$0;
  final AudioItem val$item;

  Audioplayer_1598101196_e0bc424ec6$17(Audioplayer_1598101196_e0bc424ec6 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audioplayer_1598101196_e0bc424ec6.access$5300(this$0);
    this$0.trackTitle = val$item.title;
    // A null result blanks artist, album and genre instead of keeping earlier values.
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackGenre = trackInfo.genre;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackPath = val$item.path;
    Audioplayer_1598101196_e0bc424ec6.access$5100(this$0);
    this$0.trackInfoLoaded = true;
    Audioplayer_1598101196_e0bc424ec6.access$5500(this$0);
    this$0.showDialog(2);
  }
}
