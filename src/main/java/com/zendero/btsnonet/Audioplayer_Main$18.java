/*
 * Runnable that shows dialog 2 for one AudioItem without track details. After removing dialog 3
 * and calling access$5300 and access$5500, it takes only title and description from the item,
 * clears artist, album, year and comment, and marks the info dialog shown.
 */
package com.zendero.btsnonet;

final class Audioplayer_Main$18 implements Runnable
    {
    final Audioplayer_Main owner;
    final AudioItem item;

    @Override
    public final void run()
        {
        owner.removeDialog(3);
        Audioplayer_Main.access$5300(owner);
        Audioplayer_Main.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_Main.access$5100(owner);
        owner.infoDialogShown = true;
        owner.showDialog(2);
        }

    Audioplayer_Main$18(Audioplayer_Main audioplayerMain, AudioItem audioitem)
        {
        owner = audioplayerMain;
        item = audioitem;
        }
    }
