/*
 * Copies the item's name and path, and the track info's artist, album and genre, into the
 * activity. It then clears extra, sets infoLoaded and shows dialog 2 once dialog 3 is removed.
 */
package com.zendero.btsnonet;

// Fills in the track details once the track info is available and shows the info dialog
final class Audioplayer_1598101195_3ece292700$17
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        outer.removeDialog(3);
        Audioplayer_1598101195_3ece292700.access$5300(outer);
        outer.itemName = item.name;
        // With null track info the dialog still opens, with artist, album and genre left blank.
        if (trackInfo != null)
        {
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.genre = trackInfo.genre;
        } else
        {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        outer.extra = "";
        outer.itemPath = item.path;
        Audioplayer_1598101195_3ece292700.access$5100(outer);
        outer.infoLoaded = true;
        // This runs only after infoLoaded is true, and showDialog comes last, once every field is
        // set.
        Audioplayer_1598101195_3ece292700.access$5500(outer);
        outer.showDialog(2);
	}

	Audioplayer_1598101195_3ece292700$17 (final Audioplayer_1598101195_3ece292700 activity, final AudioItem item){
		outer = activity;
		this.item = item;
	}

	final Audioplayer_1598101195_3ece292700 outer;
	final AudioItem item;
}
