package com.lanlevan.dev502387.turque2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a map, registers it under that name, and replies
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.lanlevan.dev502387.turque2020.";

    /**
     * Set when the service is stopped from outside while a load is queued or running.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fname = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String reply = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, fname);
            if (cancelled) {
                reply = "CANCELLED";
            } else {
                // Registered before the reply, because the service takes the map from the registry.
                AudioCacheService.registerCache(fname, cache);
                reply = "LOADED";
            }
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent localIntent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + reply);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(PREFIX + "extra.FILENAME", fname);
        localIntent.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
