/*
 * Runnable that fills the activity's info fields for one audio item from its location and details
 * alone, blanking every tag field, then shows dialog 2.
 */
package com.zendero.btsnonet;

final class AudioItemRunnable
  implements Runnable
{

  AudioItemRunnable(Audioplayer_1598101207_149718377f thisactivity, AudioItem pItem)
  {
    activity = thisactivity;
    item = pItem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audioplayer_1598101207_149718377f.access$5300(activity);
    Audioplayer_1598101207_149718377f.access$5500(activity);
    activity.infoLocation = item.location;
    // Blanked so that no tag text from an earlier item stays in the fields.
    activity.infoTitle = "";
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoComment = "";
    activity.infoDetails = item.details;
    Audioplayer_1598101207_149718377f.access$5100(activity);
    activity.showTrackInfo = true;
    activity.showDialog(2);
  }

    final AudioItem item;
    final Audioplayer_1598101207_149718377f activity;
}
