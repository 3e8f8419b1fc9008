/*
 * Track-info listener for one AudioItem that fills the owner's info fields and shows dialog 2. It
 * first removes dialog 3 and calls access$5300. It takes title and description from the item and
 * artist, album and year from the TrackInfo, using empty strings when that is null.
 */
package com.zendero.btsnonet;

final class Audioplayer_Main$17 implements TrackInfoListener
    {
    final Audioplayer_Main owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
        {
        owner.removeDialog(3);
        Audioplayer_Main.access$5300(owner);
        owner.infoTitle = item.title;
        if (trackinfo != null)
            {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
            }
        else
            {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            }
        // Cleared whether or not track info arrived.
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_Main.access$5100(owner);
        owner.infoDialogShown = true;
        Audioplayer_Main.access$5500(owner);
        owner.showDialog(2);
        }

    Audioplayer_Main$17(Audioplayer_Main audioplayerMain, AudioItem audioitem)
        {
        owner = audioplayerMain;
        item = audioitem;
        }
    }
