/*
 * Relays the callbacks of a track lookup for one audio item back to the player that was given when
 * the listener was built.
 */
package com.zendero.btsnonet;

final class AudioItemResultListener implements AudioSourceCallbacks.ResultListener {
  final Audioplayer_1598101193_b875be5760 player;
  final AudioItem item;

  AudioItemResultListener(final Audioplayer_1598101193_b875be5760 player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onResult(final TrackResult result) {
    Audioplayer_1598101193_b875be5760.access$3300(this.player, this.item, result);
  }

  @Override
  public final void onStatus(final String message, final int code) {
    // Only codes -3 and -1 overwrite lastErrorMessage; a status message with any other code is
    // dropped.
    if (code == -3 || code == -1) {
      this.player.lastErrorMessage = message;
    }
  }
}
