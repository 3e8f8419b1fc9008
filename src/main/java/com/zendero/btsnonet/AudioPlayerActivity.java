package com.zendero.btsnonet;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a grid of the playlist's tracks. At start it has PlaylistManager load the saved
 * playlist, or expand the app's own arrays into it and save it when none is loaded, and binds
 * AudioCacheService, switched to the app's cache file.
 */
public class AudioPlayerActivity extends AppCompatActivity {

    // the grid's span count before ColumnGridLayoutManager adapts it.
    static final int SPAN_COUNT = 2;
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String CACHE_FILENAME = "audiocache.json";

    final List<AudioItem> tracks = new ArrayList<>();
    RecyclerView grid;
    AudioCache audioCache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = ((LocalBinder<AudioCache>) binder).getService();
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

        IntentFilter filter = new IntentFilter(PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (!PlaylistManager.isLoadingOrExpanding(this)) {
            startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        if (isFinishing() && PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(PlaylistManager.ACTION_CANCEL, null, this, PlaylistManager.class));
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
