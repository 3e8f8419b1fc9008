/*
 * Fills the owner's track-info fields for the captured item from a TrackInfo, sets trackInfoShown
 * and then shows dialog 2, after first removing dialog 3.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101207_9b52f84851$17 implements TrackInfoListener {
    final Audioplayer_1598101207_9b52f84851 owner;
    final AudioItem val$item;

    Audioplayer_1598101207_9b52f84851$17(final Audioplayer_1598101207_9b52f84851 Audioplayer_1598101207_9b52f84851, final AudioItem val$item) {
        this.owner = Audioplayer_1598101207_9b52f84851;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.owner.removeDialog(3);
        Audioplayer_1598101207_9b52f84851.access$5300(this.owner);
        this.owner.infoSource = this.val$item.source;
        // A null info gives an empty title, artist and album, so values from an earlier track are
        // always overwritten; source and name still come from the item either way.
        if (info != null) {
            this.owner.infoTitle = info.title;
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
        }
        else {
            this.owner.infoTitle = "";
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
        }
        // The note is cleared in both branches because TrackInfo supplies none.
        this.owner.infoNote = "";
        this.owner.infoName = this.val$item.name;
        Audioplayer_1598101207_9b52f84851.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        Audioplayer_1598101207_9b52f84851.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
