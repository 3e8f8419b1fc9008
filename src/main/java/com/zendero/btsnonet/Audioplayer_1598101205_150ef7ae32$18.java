/*
 * Runnable that opens dialog 2 for a captured item with only its title and location, leaving
 * artist, album, genre and year empty.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101205_150ef7ae32$18 implements Runnable
{
    final Audioplayer_1598101205_150ef7ae32 this$0;
    final AudioItem item;

    Audioplayer_1598101205_150ef7ae32$18(Audioplayer_1598101205_150ef7ae32 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1598101205_150ef7ae32.access$5300(this$0);
        // Unlike the track-info listener, this calls access$5500 before the info fields are filled
        // and before showTrackInfo becomes true.
        Audioplayer_1598101205_150ef7ae32.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoYear = "";
        this$0.infoLocation = item.location;
        Audioplayer_1598101205_150ef7ae32.access$5100(this$0);
        this$0.showTrackInfo = true;
        this$0.showDialog(2);
    }
}
