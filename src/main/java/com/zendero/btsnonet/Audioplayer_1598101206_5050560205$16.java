/*
 * Receives one item's track-load callbacks. It passes each result to the activity, and it keeps
 * the status message as the activity's last error only for codes -3 and -1.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101206_5050560205$16 implements TrackLoader.ResultListener 
{
  final Audioplayer_1598101206_5050560205 activity;
  final AudioItem item;
  
  Audioplayer_1598101206_5050560205$16 (Audioplayer_1598101206_5050560205 pActivity, AudioItem pItem) {
    activity = pActivity;
    item = pItem;
  }
  
  @Override
  public final void onResult (LoadResult pResult) {
    activity.onTrackLoaded(item, pResult);
  }
  
  @Override
  public final void onStatus (String pMsg, int pCode) {
    if (pCode == -3 || pCode == -1) {
      activity.lastErrorMessage = pMsg;
    }
  }
}
