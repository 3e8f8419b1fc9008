/*
 * Fills the activity's track fields for one audio item without any lookup: only title and path
 * come from the item and the rest are blank, then dialog 3 gives way to dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101196_e0bc424ec6$18
  implements Runnable
{
  final Audioplayer_1598101196_e0bc424ec6 this$0;
  final AudioItem val$item;

  Audioplayer_1598101196_e0bc424ec6$18(Audioplayer_1598101196_e0bc424ec6 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1598101196_e0bc424ec6.access$5300(this$0);
    // access$5500 runs here before trackInfoLoaded is set.
    Audioplayer_1598101196_e0bc424ec6.access$5500(this$0);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackPath = val$item.path;
    Audioplayer_1598101196_e0bc424ec6.access$5100(this$0);
    this$0.trackInfoLoaded = true;
    this$0.showDialog(2);
  }
}
