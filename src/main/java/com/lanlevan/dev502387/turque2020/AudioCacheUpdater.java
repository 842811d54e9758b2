package com.lanlevan.dev502387.turque2020;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that belongs to a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's),
 * saves that file, and replies SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, CANCELLED or
 * ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.lanlevan.dev502387.turque2020.";

    /**
     * Set when the service is stopped from outside while an update is queued or running.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) return;
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        String fname = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        Intent localIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cache = AudioCacheService.findCache(fname);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fname);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (cancelled) {
                localIntent.setAction(PREFIX + "AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                cache.setPath(key, path);
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.save(this, fname);
                localIntent.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
                localIntent.putExtra(PREFIX + "extra.PATH", path);
                localIntent.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
                PendingIntent autoPlayIntent = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
                localIntent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(PREFIX + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        stopForeground(true);
    }
}
