/*
 * Receives track info for the AudioItem in val$item, copies artist, title and album into the
 * fields of this$0 (clearing them when no info arrives), then sets ready and replaces dialog 3
 * with dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101203_928c88d84f$17 implements TrackInfoListener {


    final Audioplayer_1598101203_928c88d84f this$0;
    final AudioItem val$item;


    Audioplayer_1598101203_928c88d84f$17(Audioplayer_1598101203_928c88d84f paramAudioplayer_1598101203_928c88d84f, AudioItem paramAudioItem) {
        this.this$0 = paramAudioplayer_1598101203_928c88d84f;
        this.val$item = paramAudioItem;
    }



    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1598101203_928c88d84f.access$5300(this.this$0);
        // The id and detail come from the captured item, not from the track info, so they are
        // filled in even when paramTrackInfo is null.
        this.this$0.itemId = this.val$item.id;
        if (paramTrackInfo != null) {
            this.this$0.artist = paramTrackInfo.artist;
            this.this$0.title = paramTrackInfo.title;
            this.this$0.album = paramTrackInfo.album;
        } else {
            this.this$0.artist = "";
            this.this$0.title = "";
            this.this$0.album = "";
        }
        this.this$0.extra = "";
        this.this$0.itemDetail = this.val$item.detail;


        Audioplayer_1598101203_928c88d84f.access$5100(this.this$0);
        // ready becomes true only after every field above has been assigned and access$5100 has
        // run.
        this.this$0.ready = true;
        Audioplayer_1598101203_928c88d84f.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
