/*
 * Result listener tied to one Audioplayer_Main and one AudioItem. A result is passed with both to
 * Audioplayer_Main.access$3300. An error with code -3 or -1 stores its message in the owner's
 * errorMessage; other codes are dropped.
 */
package com.zendero.btsnonet;

final class Audioplayer_Main$16 implements AudioSourceCallbacks.ResultListener
    {
    final Audioplayer_Main owner;
    final AudioItem item;

    @Override
    public final void onResult(LoadResult loadresult)
        {
        Audioplayer_Main.access$3300(owner, item, loadresult);
        }

    @Override
    public final void onError(String s, int i)
        {
        if (i == -3 || i == -1)
            owner.errorMessage = s;
        }

    Audioplayer_Main$16(Audioplayer_Main audioplayerMain, AudioItem audioitem)
        {
        owner = audioplayerMain;
        item = audioitem;
        }
    }
