/*
 * Fills the activity's track-info fields for one audio item from a track info result, then removes
 * dialog 3 and opens dialog 2.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101208_1b931b3d9b$17 implements TrackInfoListener
{
    final Audioplayer_1598101208_1b931b3d9b this$0;
    final AudioItem val$item;

    Audioplayer_1598101208_1b931b3d9b$17(Audioplayer_1598101208_1b931b3d9b activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1598101208_1b931b3d9b.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null result still opens the dialog, with summary, details and notes set to empty
        // strings so values from an earlier item are not left behind.
        if (trackinfo != null)
        {
            this$0.infoSummary = trackinfo.summary;
            this$0.infoDetails = trackinfo.details;
            this$0.infoNotes = trackinfo.notes;
        } else
        {
            this$0.infoSummary = "";
            this$0.infoDetails = "";
            this$0.infoNotes = "";
        }
        // The extra field is cleared in both cases.
        this$0.infoExtra = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1598101208_1b931b3d9b.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1598101208_1b931b3d9b.access$5500(this$0);
        this$0.showDialog(2);
    }
}
