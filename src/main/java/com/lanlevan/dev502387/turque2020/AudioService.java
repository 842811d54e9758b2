package com.lanlevan.dev502387.turque2020;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that plays tracks. It keeps the playlist that the playlist managers hand it.
 */
public class AudioService extends Service {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
