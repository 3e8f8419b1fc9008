/*
 * Replaces dialog 3 with the track-info dialog 2, filling title and file from the AudioItem and
 * artist, album and genre from the fetched TrackInfo.
 */
package com.zendero.btsnonet;

final class AudioItemTrackInfoListener
  implements TrackInfoListener
{
  final AudioplayerActivity outer;
  final AudioItem item;

  AudioItemTrackInfoListener(AudioplayerActivity outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.infoTitle = item.title;
    // A null TrackInfo still opens the dialog, with those three fields empty instead of failing.
    if (trackInfo != null)
    {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoGenre = trackInfo.genre;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoFile = item.file;
    outer.applyTrackInfo();
    outer.trackInfoShown = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
