package com.lanlevan.dev502387.turque2020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A player's playlist: its playlist manager loads the player's saved playlist, or, when none is
 * loaded, expands the shipped arrays into a new one and saves it. The loaded or expanded
 * playlist's tracks go to the player's grid.
 */
class PlayerPlaylist extends BroadcastReceiver {
    private static final String EXTRA = "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.";

    /**
     * The manager's current playlist.
     */
    interface Store {
        Playlist get();

        void set(Playlist playlist);
    }

    private final Context context;
    private final Class<?> manager;
    private final String prefix;
    private final String id;
    private final TrackAdapter adapter;
    private final Store store;

    /**
     * prefix is the manager's, ending in a dot; id names the player.
     */
    PlayerPlaylist(Context context, Class<?> manager, String prefix, String id, TrackAdapter adapter, Store store) {
        this.context = context;
        this.manager = manager;
        this.prefix = prefix;
        this.id = id;
        this.adapter = adapter;
        this.store = store;
    }

    String getFilename() {
        return "Audioplayer_" + id + ".playlist";
    }

    void load(Intent loadIntent) {
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        context.startService(loadIntent);
    }

    void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
            adapter.setTracks(store.get().tracks);
            return;
        }
        store.set(new Playlist(id, context.getString(R.string.app_name)));
        Intent expand = new Intent(prefix + "action.EXPAND", null, context, manager);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA + "FILENAME", getFilename());
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        context.startService(expand);
    }
}
