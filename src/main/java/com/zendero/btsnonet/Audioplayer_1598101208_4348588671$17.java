/*
 * Receives track details for the item, closes dialog 3 and stops loading. It then fills the about
 * fields from the track, or with empty strings when the track is null, refreshes the image, saves
 * the track info and shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101208_4348588671$17 implements TrackInfoListener {
final AudioItem val$item; final Audioplayer_1598101208_4348588671 this$0;

Audioplayer_1598101208_4348588671$17(Audioplayer_1598101208_4348588671 this$0, AudioItem val$item) {
this.this$0 = this$0;
this.val$item = val$item;
}

@Override
public final void onTrackInfo(TrackInfo track) {
// Dismiss the loading dialog

this$0.removeDialog(3);

this$0.stopLoading();

this$0.aboutTitle = val$item.title;

if (track != null) {
 this$0.aboutArtist = track.artist;
 this$0.aboutAlbum = track.album;
 this$0.aboutDescription = track.description;
} else {
 this$0.aboutArtist = "";
 this$0.aboutAlbum = "";
 this$0.aboutDescription = "";
}

this$0.aboutComment = "";
this$0.aboutUrl = val$item.url;

this$0.updateTrackImage();

// Marked ready only after every about field has been set, just before the save and showDialog(2).
this$0.aboutInfoReady = true;

this$0.saveTracksInfoPreference();

this$0.showDialog(2);
}

}
