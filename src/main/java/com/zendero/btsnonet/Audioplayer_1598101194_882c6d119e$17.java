/*
 * Fills the owner's track fields when track info arrives for an item. It removes dialog 3 and
 * resets the info, takes the title and description from the item, and takes artist, album and year
 * from the info, or blanks when the info is null. It then refreshes the display, marks the info
 * ready, shows progress and shows dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101194_882c6d119e$17 implements TrackInfoListener
{
	final Audioplayer_1598101194_882c6d119e owner;
	final AudioItem item;

	Audioplayer_1598101194_882c6d119e$17(Audioplayer_1598101194_882c6d119e mp, AudioItem audioItem)
	{
		this.owner = mp;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		Audioplayer_1598101194_882c6d119e.resetTrackInfo(this.owner);
		this.owner.trackTitle = this.item.title;
		if (trackInfo != null)
		{
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		}
		else
		{
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackComment = "";
		this.owner.trackDescription = this.item.description;
		Audioplayer_1598101194_882c6d119e.updateTrackDisplay(this.owner);
		this.owner.trackInfoReady = true;
		Audioplayer_1598101194_882c6d119e.showTrackProgress(this.owner);
		this.owner.showDialog(2);
	}
}
