/*
 * Forwards a track loader's results for one audio item to the activity, and records message IDs of
 * selected severities on the activity.
 */
package com.zendero.btsnonet;

final class AudioItemResultListener
  implements TrackLoader.ResultListener
{

  AudioItemResultListener(Audioplayer_1598101207_149718377f thisactivity, AudioItem pItem)
  {
    activity = thisactivity;
    item = pItem;
  }

  @Override
  public final void onLoaded(LoadResult ploadresult)
  {
    Audioplayer_1598101207_149718377f.access$3300(activity, item, ploadresult);
  }

  @Override
  public final void onMessage(String pMessageID, int pSeverity)
  {
    // Only severities -3 and -1 overwrite lastMessageId; any other severity leaves the earlier
    // stored ID in place.
    if (pSeverity == -3 || pSeverity == -1)
      activity.lastMessageId = pMessageID;
  }

    final AudioItem item;
    final Audioplayer_1598101207_149718377f activity;
}
