/*
 * Plays one audio file at a time in a started service and keeps a process-wide playlist reference.
 * Callers start it through play(), each PLAY request replaces the current MediaPlayer, and
 * onDestroy releases whichever player remains.
 */
package com.lanlevan.dev502387.turque2020;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The service that plays tracks: action PLAY plays the file at extra PATH. It keeps the playlist
 * that the playlist managers hand it.
 */
public class AudioService extends Service {
    private static final String ACTION_PLAY = "com.lanlevan.dev502387.turque2020.AudioService.action.PLAY";
    private static final String EXTRA_PATH = "com.lanlevan.dev502387.turque2020.extra.PATH";

    /**
     * Static and volatile, so every instance and thread sees the latest playlist; the last of
     * onPlaylistLoaded or onPlaylistExpanded wins.
     */
    private static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Has the service play the file at path.
     */
    static void play(Context context, String path) {
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_PATH, path));
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // A new PLAY releases the earlier player first, so a second request cuts off the track
            // already playing.
            if (player != null) player.release();
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                // prepareAsync returns at once; playback begins only when preparation finishes.
                player.setOnPreparedListener(MediaPlayer::start);
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                // Cleared after release so onDestroy does not release the same player again.
                player.release();
                player = null;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
