/*
 * Runnable doing the same setup for val$item as the track-info callback, but with no track data,
 * so artist, title, album and extra are all left empty.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101203_928c88d84f$18 implements Runnable
{
    final Audioplayer_1598101203_928c88d84f this$0;
    final AudioItem val$item;

    Audioplayer_1598101203_928c88d84f$18(Audioplayer_1598101203_928c88d84f paramAudioplayer_1598101203_928c88d84f, AudioItem paramAudioItem)
    {
        this.this$0 = paramAudioplayer_1598101203_928c88d84f;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audioplayer_1598101203_928c88d84f.access$5300(this.this$0);
        // Unlike the track-info callback, access$5500 runs here before the fields are set and
        // before ready becomes true.
        Audioplayer_1598101203_928c88d84f.access$5500(this.this$0);
        this.this$0.itemId = this.val$item.id;
        this.this$0.artist = "";
        this.this$0.title = "";
        this.this$0.album = "";
        this.this$0.extra = "";
        this.this$0.itemDetail = this.val$item.detail;
        Audioplayer_1598101203_928c88d84f.access$5100(this.this$0);
        this.this$0.ready = true;
        this.this$0.showDialog(2);
    }
}
