/*
 * Listener that removes dialog 3, fills the owning player's info fields from the captured
 * AudioItem and the received TrackInfo, marks track info as shown, and then shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101208_1fbbb4503b$17 implements TrackInfoListener 
{
	final Audioplayer_1598101208_1fbbb4503b this$0;
	final AudioItem val$item;
	Audioplayer_1598101208_1fbbb4503b$17(Audioplayer_1598101208_1fbbb4503b audioplayer, AudioItem audioitem)
	{
		super();
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1598101208_1fbbb4503b.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		// A null trackinfo blanks artist, album and genre so values from an earlier track are not
		// carried over. The title and URL always come from the item.
		if(trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// The comment is blanked on both paths.
		this$0.infoComment = "";
		this$0.infoUrl = val$item.url;
		Audioplayer_1598101208_1fbbb4503b.access$5100(this$0);
		this$0.trackInfoShown = true;
		Audioplayer_1598101208_1fbbb4503b.access$5500(this$0);
		this$0.showDialog(2);
	}
}
