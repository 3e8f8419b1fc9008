/*
 * Callback for one track load: it forwards each result, together with the item it was created for,
 * to the owner's static access$3300. An error only records its message in the owner, and only for
 * codes -3 and -1; other codes are dropped.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101194_275cd4304a$16
  implements TrackLoader.ResultListener
{
  final Audioplayer_1598101194_275cd4304a owner;
  final AudioItem item;

  Audioplayer_1598101194_275cd4304a$16(Audioplayer_1598101194_275cd4304a owner, AudioItem aItem)
  {
    this.owner = owner;
    this.item = aItem;
  }

  @Override
  public final void onResult(LoadResult result) {
    Audioplayer_1598101194_275cd4304a.access$3300(this.owner, this.item, result);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.owner.trackErrorMessage = message;
  }
}
