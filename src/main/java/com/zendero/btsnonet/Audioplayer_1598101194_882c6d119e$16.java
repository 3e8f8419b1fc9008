/*
 * Forwards track-loading callbacks for one audio item to its owning player: selected status
 * messages become the owner's error message, and the final result goes to the owner's static
 * handler together with the item.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101194_882c6d119e$16 implements TrackLoader.ResultListener
{
	final Audioplayer_1598101194_882c6d119e owner;
	final AudioItem item;

	Audioplayer_1598101194_882c6d119e$16(Audioplayer_1598101194_882c6d119e mp, AudioItem audioItem)
	{
		this.owner = mp;
		this.item = audioItem;
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Keep the message only for status codes -3 and -1
		if ((code == -3) || (code == -1)) {
			this.owner.errorMessage = message;
        }
	}

	@Override
	public final void onResult(LoadResult result)
	{
		Audioplayer_1598101194_882c6d119e.handleTrackResult(this.owner, this.item, result);
	}
}
