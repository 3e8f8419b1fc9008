/*
 * Fills the owner's track-info fields for the captured AudioItem from a TrackInfo and shows them:
 * dialog 3 is removed and track info unlocked first, a null info blanks artist, album and year,
 * the comment is always cleared, and dialog 2 opens last, after trackInfoLoaded is set.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101209_e0acc3ba60$17 implements TrackInfoListener {
	final AudioItem audioItem;
    final Audioplayer_1598101209_e0acc3ba60 owner;

    Audioplayer_1598101209_e0acc3ba60$17(Audioplayer_1598101209_e0acc3ba60 owner, AudioItem item) {
        this.owner = owner;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.unlockTrackInfo();
		owner.infoTitle = audioItem.title;
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoPath = audioItem.path;
		owner.showTrackInfo();
		owner.trackInfoLoaded = true;
		owner.showSourceAndFormatInfo();
		owner.showDialog(2);
	}
}
