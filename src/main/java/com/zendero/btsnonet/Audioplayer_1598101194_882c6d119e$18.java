/*
 * Fills the owner's track fields from the item alone, leaving artist, album, year and comment
 * empty. Unlike the track-info listener, it shows progress before setting the fields, then
 * refreshes the display, marks the info ready and shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101194_882c6d119e$18 implements Runnable
{
	final Audioplayer_1598101194_882c6d119e owner;
	final AudioItem item;

	Audioplayer_1598101194_882c6d119e$18(Audioplayer_1598101194_882c6d119e mp, AudioItem audioItem)
	{
		this.owner = mp;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audioplayer_1598101194_882c6d119e.resetTrackInfo(this.owner);
		Audioplayer_1598101194_882c6d119e.showTrackProgress(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackComment = "";
		this.owner.trackDescription = this.item.description;
		Audioplayer_1598101194_882c6d119e.updateTrackDisplay(this.owner);
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
	}
}
