package com.zendero.btsnonet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. PlaylistManager hands it the playlist it plays from.
 */
public class AudioService extends Service {

    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
