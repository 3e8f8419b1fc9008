/*
 * Once track info arrives, fills the activity's info fields for the captured item and replaces
 * dialog 3 with dialog 2. Title and description come from the item; artist, album and year come
 * from the TrackInfo, or are set to empty when it is null; the comment is always cleared.
 * trackInfoLoaded is set before access$5500 and showDialog run.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101195_f4886acf4c$17 implements TrackInfoListener {
  final Audioplayer_1598101195_f4886acf4c activity;
  final AudioItem item;

  Audioplayer_1598101195_f4886acf4c$17(Audioplayer_1598101195_f4886acf4c paramAudioPlayerActivity, AudioItem paramAudioItem) {
    this.activity = paramAudioPlayerActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.activity.removeDialog(3);
    Audioplayer_1598101195_f4886acf4c.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null TrackInfo still opens dialog 2, with empty tag fields.
    if (paramTrackInfo != null) {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoYear = paramTrackInfo.year;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audioplayer_1598101195_f4886acf4c.access$5100(this.activity);
    this.activity.trackInfoLoaded = true;
    Audioplayer_1598101195_f4886acf4c.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
