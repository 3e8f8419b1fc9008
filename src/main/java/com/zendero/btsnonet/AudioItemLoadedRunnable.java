/*
 * Fills the activity's track-info fields from the AudioItem alone (title and file, other fields
 * blank), applies them, then swaps dialog 3 for dialog 2.
 */
package com.zendero.btsnonet;

final class AudioItemLoadedRunnable
  implements Runnable
{
  final AudioplayerActivity outer;
  final AudioItem item;

  AudioItemLoadedRunnable(AudioplayerActivity outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.prepareTrackInfoDialog();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoFile = item.file;
    outer.applyTrackInfo();
    outer.trackInfoShown = true;
    outer.showDialog(2);
  }
}
