/*
 * Shows dialog 2 for the captured item without any track data: dialog 3 is removed, title and
 * location come from the item, and the other info fields are blanked before showingInfo is set.
 */
package com.zendero.btsnonet;

final
class Audioplayer_Activity$18 implements Runnable
{
	final Audioplayer_Activity this$0;
	final AudioItem val$current;

	Audioplayer_Activity$18(Audioplayer_Activity this$0, AudioItem current)
	{
		this.this$0 = this$0;
		val$current = current;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_Activity.access$5300(this$0);
		Audioplayer_Activity.access$5500(this$0);
		this$0.infoTitle = val$current.title;
		this$0.infoArtist = ""; //$NON-NLS-1$
		this$0.infoAlbum = ""; //$NON-NLS-1$
		this$0.infoYear = ""; //$NON-NLS-1$
		this$0.infoComment = ""; //$NON-NLS-1$
		this$0.infoLocation = val$current.location;
		Audioplayer_Activity.access$5100(this$0);
		this$0.showingInfo = true;
		this$0.showDialog(2);
	}
}
