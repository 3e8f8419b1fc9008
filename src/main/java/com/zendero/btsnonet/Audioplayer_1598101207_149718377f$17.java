/*
 * Receives track info for one audio item, copies title, artist and album into the activity's info
 * fields with the item's location and details, then removes dialog 3 and shows dialog 2.
 */
package com.zendero.btsnonet;

final class AudioItemTrackInfoListener
  implements TrackInfoListener
{

  AudioItemTrackInfoListener(Audioplayer_1598101207_149718377f thisactivity, AudioItem pItem)
  {
    activity = thisactivity;
    item = pItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo ptrackinfo)
  {
    activity.removeDialog(3);
    Audioplayer_1598101207_149718377f.access$5300(activity);
    activity.infoLocation = item.location;
    // A null result blanks the three tag fields instead of keeping values left from an earlier
    // item.
    if (ptrackinfo != null)
    {
      activity.infoTitle = ptrackinfo.title;
      activity.infoArtist = ptrackinfo.artist;
      activity.infoAlbum = ptrackinfo.album;
    } else
    {
      activity.infoTitle = "";
      activity.infoArtist = "";
      activity.infoAlbum = "";
    }
    activity.infoComment = "";
    activity.infoDetails = item.details;
    Audioplayer_1598101207_149718377f.access$5100(activity);
    activity.showTrackInfo = true;
    Audioplayer_1598101207_149718377f.access$5500(activity);
    activity.showDialog(2);
  }

    final AudioItem item;
    final Audioplayer_1598101207_149718377f activity;
}
