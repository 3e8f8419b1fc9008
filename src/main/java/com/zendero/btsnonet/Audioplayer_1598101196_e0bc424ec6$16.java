/*
 * Result listener for loading one audio item: a result is passed with the item to the activity's
 * access$3300.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101196_e0bc424ec6$16
  implements LoadTask.ResultListener
{
  final Audioplayer_1598101196_e0bc424ec6 this$0;
  final AudioItem val$item;

  Audioplayer_1598101196_e0bc424ec6$16(Audioplayer_1598101196_e0bc424ec6 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    Audioplayer_1598101196_e0bc424ec6.access$3300(this$0, val$item, result);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Only error codes -3 and -1 keep their message in lastErrorMessage, and any other error is
    // dropped.
    if ((errorCode == -3) || (errorCode == -1)) {
      this$0.lastErrorMessage = message;
    }
  }
}
