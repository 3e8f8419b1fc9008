/*
 * Plays one file at a time. Each PLAY intent resets the single MediaPlayer to the new path,
 * prepares it synchronously and moves the service to the foreground with a notification. A source
 * that fails to open stops the service. currentPlaylist is set from outside through the two static
 * hooks and is read only when a notification is built.
 */
package com.zendero.btsnonet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The playback service: plays the file a PLAY intent names, and shows what plays, with the title
 * of the playlist PlaylistManager handed it, in its notification.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.zendero.btsnonet.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.zendero.btsnonet.extra.PATH";
    static final String EXTRA_TITLE = "com.zendero.btsnonet.extra.TITLE";

    /**
     * Volatile because it is written through static calls that may come from a thread other than
     * the one that reads it in play.
     */
    static volatile Playlist currentPlaylist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TITLE));
        }
        // The service is not restarted with a null intent if the process is killed.
        return START_NOT_STICKY;
    }

    private void play(String path, String title) {
        if (player == null) {
            player = new MediaPlayer();
        }
        // reset returns a reused player to the idle state, the only state in which setDataSource
        // is allowed.
        player.reset();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            stopSelf();
            return;
        }
        player.start();
        // Creating a channel that already exists is a no-op, so doing it on every play only
        // repeats the same call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("playback", getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Playlist playlist = currentPlaylist;
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, "playback")
                .setContentTitle(title)
                .setContentText(playlist != null ? playlist.title : "")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
