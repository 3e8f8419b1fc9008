/*
 * Passes TrackLoader results for one audio item to the player: each result goes to the player's
 * static onTrackLoaded together with the item, and status messages are kept for only two codes.
 */
package com.zendero.btsnonet;

final class TrackLoadCallback
  implements TrackLoader.ResultListener
{
  private final Audioplayer_1598101201_4e91101fe9 player;
  private final AudioItem item;

  TrackLoadCallback(final Audioplayer_1598101201_4e91101fe9 player, final AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onResult(final LoadResult loadResult)
  {
    Audioplayer_1598101201_4e91101fe9.onTrackLoaded(this.player, this.item, loadResult);
  }

  @Override
  public final void onStatus(final String message, final int code)
  {
    // Only codes -3 and -1 overwrite trackErrorMessage; other codes are ignored and the previous
    // message stays.
    if ( (code == -3) || (code == -1) )
      this.player.trackErrorMessage = message;
  }
}
