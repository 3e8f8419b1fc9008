/*
 * Shows the track-info dialog for one audio item with only its title and path, leaving artist,
 * album, year and comment empty.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101209_74f6ae111b$18 implements Runnable {
  final Audioplayer_1598101209_74f6ae111b this$0;
  final AudioItem item;

  Audioplayer_1598101209_74f6ae111b$18(Audioplayer_1598101209_74f6ae111b activity, AudioItem item) {
    this.this$0 = activity;
    this.item = item; }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audioplayer_1598101209_74f6ae111b.cancelTrackInfoRequest(this.this$0);
    // Here the dialog is prepared before the fields are set, and the views are then updated from
    // the new values.
    Audioplayer_1598101209_74f6ae111b.prepareTrackInfoDialog(this.this$0);
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoPath = this.item.path;
    Audioplayer_1598101209_74f6ae111b.updateTrackInfoViews(this.this$0);
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2); }
}
