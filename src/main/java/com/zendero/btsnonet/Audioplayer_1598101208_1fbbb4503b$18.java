/*
 * Runnable that shows dialog 2 using only the captured item's title and URL. It first removes
 * dialog 3 and blanks artist, album, genre and comment.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101208_1fbbb4503b$18 implements Runnable 
{
	final Audioplayer_1598101208_1fbbb4503b this$0;
	final AudioItem val$item;
	Audioplayer_1598101208_1fbbb4503b$18(Audioplayer_1598101208_1fbbb4503b audioplayer, AudioItem audioitem)
	{
		super();
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1598101208_1fbbb4503b.access$5300(this$0);
		// Unlike the TrackInfoListener version, access$5500 runs here before the info fields and
		// trackInfoShown are set.
		Audioplayer_1598101208_1fbbb4503b.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = val$item.url;
		Audioplayer_1598101208_1fbbb4503b.access$5100(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
