/*
 * Fills the player's info fields when track info arrives for one AudioItem, then shows dialog 2
 * after removing dialog 3. Title and description always come from the AudioItem; artist, album and
 * year come from info, or become empty strings when info is null.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101211_84648fc8b8$17 implements TrackInfoListener {

	Audioplayer_1598101211_84648fc8b8$17(final Audioplayer_1598101211_84648fc8b8 audioplayer, final AudioItem audioItem) {
		this.this$0 = audioplayer;
		this.val$a = audioItem;
	}
	
	final Audioplayer_1598101211_84648fc8b8 this$0;
	final AudioItem val$a;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		Audioplayer_1598101211_84648fc8b8.access$5300(this.this$0);
			this.this$0.infoTitle = val$a.title;
			if (info != null) {
				this.this$0.infoArtist = info.artist;
				this.this$0.infoAlbum = info.album;
				this.this$0.infoYear = info.year;
			} else {
				this.this$0.infoArtist = "";
				this.this$0.infoAlbum = "";
				this.this$0.infoYear = "";
			}
			// Comment is cleared in both branches, since nothing here supplies one.
			this.this$0.infoComment = "";
			this.this$0.infoDescription = this.val$a.description;
			Audioplayer_1598101211_84648fc8b8.access$5100(this.this$0);
			// Set only after every info field is filled and access$5100 has run, and before
			// access$5500 and the dialog.
			this.this$0.trackInfoReady = true;
			Audioplayer_1598101211_84648fc8b8.access$5500(this.this$0);
			this.this$0.showDialog(2);
	}
}
