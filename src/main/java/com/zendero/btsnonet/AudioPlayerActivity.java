/*
 * Wires the track grid to two background flows, through local broadcasts and a bound service.
 * playlistReceiver refills tracks from PlaylistManager's shared playlist whenever a load or
 * expansion finishes. cacheConnection holds the AudioCache that playTrack and showTrackInfo need.
 * Track info reaches dialog 2 through fields on the activity, since onCreateDialog takes only an
 * id.
 */
package com.zendero.btsnonet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a grid of the playlist's tracks. At start it has PlaylistManager load the saved
 * playlist, or expand the app's own arrays into it and save it when none is loaded, and binds
 * AudioCacheService, switched to the app's cache file. A tap plays a track, fetched through the
 * cache; a long press shows its info (dialog 3 while it is read, then dialog 2).
 */
public class AudioPlayerActivity extends AppCompatActivity {

    // the grid's span count before ColumnGridLayoutManager adapts it.
    static final int SPAN_COUNT = 2;
    /**
     * Both name files in the app's private files folder, handed by name to PlaylistManager and the
     * cache service.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String CACHE_FILENAME = "audiocache.json";

    /**
     * The adapter's backing list; in this class it changes only in playlistReceiver, on the main
     * thread, followed by notifyDataSetChanged.
     */
    final List<AudioItem> tracks = new ArrayList<>();
    RecyclerView grid;
    /**
     * Null until the service connects, and null again after it disconnects.
     */
    AudioCache audioCache;

    // the track-info dialog's values (InfoDialogListener, NoInfoDialogRunnable) and the error a load
    // kept (PlayTrackListener)
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    boolean showingTrackInfo;
    String trackInfoText;
    AlertDialog trackInfoDialog;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // LocalBinder's type argument is erased, hence the unchecked cast.
            audioCache = ((LocalBinder<AudioCache>) binder).getService();
            // Every connection, including a reconnect, switches the cache to this activity's file.
            audioCache.switchCacheTo(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlaylistManager.PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No saved playlist: seed an empty shared one and have PlaylistManager fill it
                // from the app's string arrays and save it. Its EXPANDED broadcast then comes back
                // here to fill the grid.
                PlaylistManager.setSharedPlaylist(
                        new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                startService(new Intent(PlaylistManager.ACTION_EXPAND, null, AudioPlayerActivity.this, PlaylistManager.class)
                        .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                        .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                        .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            }
            else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                tracks.clear();
                // The whole list is copied and redrawn, so a second LOADED or EXPANDED broadcast
                // just replaces it.
                tracks.addAll(PlaylistManager.getSharedPlaylist().tracks);
                grid.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        grid.setAdapter(new TrackAdapter());
        setContentView(grid);

        // Registered before the load starts, so its answer cannot arrive unheard.
        IntentFilter filter = new IntentFilter(PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // A recreated activity, for example after rotation, does not start a second load while one
        // runs; the running load's broadcast still reaches this new receiver.
        if (!PlaylistManager.isLoadingOrExpanding(this)) {
            startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        // Only a real finish cancels the work; a configuration change leaves it running for the
        // recreated activity.
        if (isFinishing() && PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(PlaylistManager.ACTION_CANCEL, null, this, PlaylistManager.class));
        }
        super.onDestroy();
    }

    // a tap: the track's file through the cache, then AudioService plays it (onTrackLoaded).
    void playTrack(AudioItem item) {
        // Cleared so that a previous load's error is not shown for this one.
        lastErrorMessage = null;
        // The loader registers its own receiver and needs audioCache to be bound by now.
        new AudioItemLoader(this, audioCache, item, new PlayTrackListener(this, item)).load();
    }

    // a long press: dialog 3 while the cached file's tags are read off the main thread.
    void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // Looked up on the main thread before the worker starts; only a file the cache marks as
        // downloaded is read.
        final String path = audioCache.isCachedFile(item.url) ? audioCache.getFilePath(item.url) : null;
        new Thread() {
            @Override
            public void run() {
                // A track that is not downloaded, or whose file is gone, gets the no-info dialog.
                if (path == null || !new File(path).exists()) {
                    runOnUiThread(new NoInfoDialogRunnable(AudioPlayerActivity.this, item));
                    return;
                }
                final TrackInfoListener listener = new InfoDialogListener(AudioPlayerActivity.this, item);
                try {
                    // Any failure while reading the tags, not just an I/O one, ends in a toast
                    // instead of the dialog.
                    final TrackInfo trackInfo = new TrackInfo(path);
                    runOnUiThread(() -> listener.onTrackInfo(trackInfo));
                } catch (Exception e) {
                    runOnUiThread(new NoInfoToastRunnable(AudioPlayerActivity.this));
                }
            }
        }.start();
    }

    // the load of a track ended: play its file, or show the error the load kept.
    static void onTrackLoaded(AudioPlayerActivity activity, AudioItem item, LoadResult result) {
        // A null path is a failed load; with no kept message it ends silently.
        if (result.path != null) {
            activity.startService(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
                    .putExtra(AudioService.EXTRA_PATH, result.path)
                    .putExtra(AudioService.EXTRA_TITLE, item.title));
        }
        else if (activity.lastErrorMessage != null) {
            Toast.makeText(activity, activity.lastErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    // hides the previous track's info: Activity keeps dialog 2 after its first showDialog, so it
    // is dropped, to be built anew for this track.
    static void removeTrackInfoDialog(AudioPlayerActivity activity) {
        activity.removeDialog(2);
    }

    // applies the track info to the text dialog 2 shows.
    static void applyTrackInfo(AudioPlayerActivity activity) {
        // The arguments fill R.string.track_info in this order: title, artist, album, year, URL.
        activity.trackInfoText = activity.getString(R.string.track_info, activity.trackTitle,
                activity.trackArtist, activity.trackAlbum, activity.trackYear, activity.trackUrl);
    }

    // prepares dialog 2; showDialog(2) gives it the track info text (onCreateDialog).
    static void prepareTrackInfoDialog(AudioPlayerActivity activity) {
        // Must run before showDialog(2), since onCreateDialog returns this field; the OK button
        // has no listener and just dismisses the dialog.
        activity.trackInfoDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.track_info_title)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoDialog.setMessage(trackInfoText);
            return trackInfoDialog;
        }
        if (id == 3) {
            // Dialog 3 is built once and reused by later showDialog(3) calls.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The only menu item; onOptionsItemSelected opens SettingsActivity for it.
        menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // one cell a track, showing its title.
    final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
            // The position is read at click time rather than captured at bind time, so a cell that
            // has moved still opens its current track.
            holder.itemView.setOnClickListener(v -> playTrack(tracks.get(holder.getAdapterPosition())));
            holder.itemView.setOnLongClickListener(v -> {
                showTrackInfo(tracks.get(holder.getAdapterPosition()));
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
