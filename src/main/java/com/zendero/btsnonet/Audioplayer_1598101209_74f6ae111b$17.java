/*
 * Receives fetched track info for one audio item, fills the activity's track-info fields from it
 * and then shows the info dialog.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101209_74f6ae111b$17 implements TrackInfoListener {
  final Audioplayer_1598101209_74f6ae111b this$0;
  final AudioItem item;

  Audioplayer_1598101209_74f6ae111b$17(Audioplayer_1598101209_74f6ae111b activity, AudioItem item) {
    this.this$0 = activity;
    this.item = item; }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed and the pending request cancelled before any field is filled or dialog 2
    // is shown.
    this.this$0.removeDialog(3);
    Audioplayer_1598101209_74f6ae111b.cancelTrackInfoRequest(this.this$0);
    this.this$0.trackInfoTitle = this.item.title;
    // With null info, artist, album and year fall back to empty strings rather than keeping values
    // from an earlier track.
    if (info != null) {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year; }
    else  {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = ""; }
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoPath = this.item.path;
    Audioplayer_1598101209_74f6ae111b.updateTrackInfoViews(this.this$0);
    // The ready flag is set only after the views are updated, just before the dialog is prepared
    // and shown.
    this.this$0.trackInfoReady = true;
    Audioplayer_1598101209_74f6ae111b.prepareTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2); }
}
