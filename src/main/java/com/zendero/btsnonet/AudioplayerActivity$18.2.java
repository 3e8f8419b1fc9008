/*
 * Runnable that removes dialog 3 and shows dialog 2 for one audio item, with only its title and
 * location filled in.
 */
package com.zendero.btsnonet;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        AudioplayerActivity.access$5300(this.activity);
        AudioplayerActivity.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        // Artist, album, genre and comment are cleared on each run, so the dialog shows nothing
        // left over from an item shown earlier.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        AudioplayerActivity.access$5100(this.activity);
        this.activity.infoDialogShown = true;
        this.activity.showDialog(2);
    }
}
