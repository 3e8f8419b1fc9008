/*
 * Fills the activity's info fields from the item alone, leaving artist, album, genre and extra
 * blank. It then marks infoLoaded and shows dialog 2 after removing dialog 3.
 */
package com.zendero.btsnonet;

// Shows the info dialog with only the item's own name and path
final class Audioplayer_1598101195_3ece292700$18
	implements Runnable
{

	@Override
	public final void run()
	{
        outer.removeDialog(3);
        Audioplayer_1598101195_3ece292700.access$5300(outer);
        // Unlike the track-info listener, access$5500 runs here before the fields are set and
        // before infoLoaded is true.
        Audioplayer_1598101195_3ece292700.access$5500(outer);
        outer.itemName = item.name;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.extra = "";
        outer.itemPath = item.path;
        Audioplayer_1598101195_3ece292700.access$5100(outer);
        outer.infoLoaded = true;
        outer.showDialog(2);
	}

	Audioplayer_1598101195_3ece292700$18 (final Audioplayer_1598101195_3ece292700 activity, final AudioItem item)
	{
     outer = activity;
     this.item = item;
	}

	final Audioplayer_1598101195_3ece292700 outer;
	final AudioItem item;
}
