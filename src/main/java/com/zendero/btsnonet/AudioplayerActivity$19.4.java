/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zendero.btsnonet;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
    {
        final AudioplayerActivity this$0;

        AudioplayerActivity$19(AudioplayerActivity paramAudioplayer)
        {
            this$0 = paramAudioplayer;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // The literal 1 is Toast.LENGTH_LONG.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
