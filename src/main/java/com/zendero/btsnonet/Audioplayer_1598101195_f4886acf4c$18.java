/*
 * Runnable that opens dialog 2 for the captured item without track tags: it removes dialog 3,
 * takes the title and description from the item, and sets artist, album, year and comment to
 * empty.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101195_f4886acf4c$18 implements Runnable {
  final Audioplayer_1598101195_f4886acf4c activity;
  final AudioItem item;

  Audioplayer_1598101195_f4886acf4c$18(Audioplayer_1598101195_f4886acf4c paramAudioPlayerActivity, AudioItem paramAudioItem) {
    this.activity = paramAudioPlayerActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audioplayer_1598101195_f4886acf4c.access$5300(this.activity);
    // Here access$5500 runs before the fields are filled and before trackInfoLoaded is set, unlike
    // in the TrackInfoListener.
    Audioplayer_1598101195_f4886acf4c.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audioplayer_1598101195_f4886acf4c.access$5100(this.activity);
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
  }
}
