/*
 * Fills the about fields from the item alone, leaving artist, album, description and comment
 * empty, after closing dialog 3 and stopping loading, then shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101208_4348588671$18 implements Runnable {
final AudioItem val$item; final Audioplayer_1598101208_4348588671 this$0;

Audioplayer_1598101208_4348588671$18(Audioplayer_1598101208_4348588671 this$0, AudioItem val$item) {
this.this$0 = this$0;
this.val$item = val$item;
}

@Override
public final void run() {
// Dismiss the loading dialog

this$0.removeDialog(3);

this$0.stopLoading();

// Unlike the track-info listener, this saves the track info before any about field changes.
this$0.saveTracksInfoPreference();

this$0.aboutTitle = val$item.title;

this$0.aboutArtist = "";
this$0.aboutAlbum = "";
this$0.aboutDescription = "";
this$0.aboutComment = "";
this$0.aboutUrl = val$item.url;

this$0.updateTrackImage();

this$0.aboutInfoReady = true;

this$0.showDialog(2);
}

}
