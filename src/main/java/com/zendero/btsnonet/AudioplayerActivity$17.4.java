/*
 * Applies loaded track info to the activity. It closes dialog 3, fills the track fields from the
 * item's title and location and from the info's artist, album and genre, marks the info as loaded,
 * and then shows dialog 2.
 */
package com.zendero.btsnonet;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$17(AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem) {
        this$0 = paramAudioplayer;
        val$item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo paramTrackInfo) {
      this$0.removeDialog(3);
      AudioplayerActivity.access$5300(this$0);
      this$0.trackTitle = val$item.title;
      // A null info still completes the flow, with blank artist, album and genre instead of
      // stopping.
      if (paramTrackInfo != null) {
        this$0.trackArtist = paramTrackInfo.artist;
        this$0.trackAlbum = paramTrackInfo.album;
        this$0.trackGenre = paramTrackInfo.genre;
      } else {
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
      }
      this$0.trackComment = "";
      this$0.trackLocation = val$item.location;
      AudioplayerActivity.access$5100(this$0);
      this$0.trackInfoLoaded = true;
      AudioplayerActivity.access$5500(this$0);
      this$0.showDialog(2);
    }
}
