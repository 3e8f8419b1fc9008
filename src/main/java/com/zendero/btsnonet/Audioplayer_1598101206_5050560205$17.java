/*
 * Handles arriving track info for one item. It closes dialog 3, stops the info request, and fills
 * the activity's track fields from the item and the info. It then shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_5050560205$17 implements TrackInfoListener 
{
  final Audioplayer_1598101206_5050560205 activity;
  final AudioItem item;
  
  Audioplayer_1598101206_5050560205$17 (Audioplayer_1598101206_5050560205 pActivity, AudioItem pItem) {
    activity = pActivity;
    item = pItem;
  }
  
  @Override
  public final void onTrackInfo (TrackInfo pTrackInfo) {
    activity.removeDialog(3);
    activity.stopTrackInfoRequest();
    activity.trackTitle = item.title;
    if (pTrackInfo != null) {
      activity.trackArtist = pTrackInfo.artist;
      activity.trackAlbum = pTrackInfo.album;
      activity.trackGenre = pTrackInfo.genre;
    }
    else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackLocation = item.location;
    activity.updateTrackInfo();
    activity.showTrackInfo = true;
    activity.clearPendingRequest();
    activity.showDialog(2);
  }
}
