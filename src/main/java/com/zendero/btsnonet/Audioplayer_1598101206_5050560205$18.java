/*
 * Shows dialog 2 for one item without any fetched info. Only the title and location are filled in,
 * as in the null case of the track-info listener.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_5050560205$18 implements Runnable 
{
  final Audioplayer_1598101206_5050560205 activity;
  final AudioItem item;
  
  Audioplayer_1598101206_5050560205$18 (Audioplayer_1598101206_5050560205 pActivity, AudioItem pItem) {
    activity = pActivity;
    item = pItem;
  }
  
  @Override
  public final void run () {
    activity.removeDialog(3);
    activity.stopTrackInfoRequest();
    // Here the pending request is cleared before the fields are filled.
    activity.clearPendingRequest();
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackLocation = item.location;
    activity.updateTrackInfo();
    activity.showTrackInfo = true;
    activity.showDialog(2);
  }
}
