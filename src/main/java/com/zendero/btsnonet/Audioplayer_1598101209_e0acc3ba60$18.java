/*
 * Runnable that shows track info for the captured AudioItem with only the title and path filled
 * and the other fields blank; unlike the TrackInfo listener, it shows source and format info
 * before setting the fields.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101209_e0acc3ba60$18 implements Runnable {
	final AudioItem audioItem;
    final Audioplayer_1598101209_e0acc3ba60 owner;

    Audioplayer_1598101209_e0acc3ba60$18(Audioplayer_1598101209_e0acc3ba60 owner, AudioItem item) {
        this.owner = owner;
        audioItem = item;
    }

    @Override
    public final void run() {
		owner.removeDialog(3);
		owner.unlockTrackInfo();
		owner.showSourceAndFormatInfo();
		owner.infoTitle = audioItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoPath = audioItem.path;
		owner.showTrackInfo();
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	}
}
