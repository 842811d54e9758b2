package com.lanlevan.dev502387.turque2020;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, and replies
 * SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.lanlevan.dev502387.turque2020.";

    /**
     * Set when the service is stopped from outside while a save is queued or running.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they run in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        String fname = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(fname);
        String reply = "ERROR";
        if (cancelled) {
            reply = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.save(this, fname);
                reply = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent localIntent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + reply);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(PREFIX + "extra.FILENAME", fname);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        stopForeground(true);
    }
}
