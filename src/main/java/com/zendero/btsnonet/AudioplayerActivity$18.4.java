/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and location filled,
 * leaving the other track fields blank.
 */
package com.zendero.btsnonet;

final class AudioplayerActivity$18 implements Runnable
    {
        final AudioplayerActivity this$0;
        final AudioItem val$item;

        AudioplayerActivity$18(AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem)
        {
            this$0 = paramAudioplayer;
            val$item = paramAudioItem;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            AudioplayerActivity.access$5300(this$0);
            // Unlike the track-info listener, this calls access$5500 before the fields are filled
            // and before trackInfoLoaded is set.
            AudioplayerActivity.access$5500(this$0);
            this$0.trackTitle = val$item.title;
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
            this$0.trackComment = "";
            this$0.trackLocation = val$item.location;
            AudioplayerActivity.access$5100(this$0);
            this$0.trackInfoLoaded = true;
            this$0.showDialog(2);
        }
    }
