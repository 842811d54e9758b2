package com.lanlevan.dev502387.turque2020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The players' client of AudioCacheService: asks it to DOWNLOAD a URL and answers that URL's
 * listener when the cache reports it DOWNLOADED, ALREADY_IN_CACHE or ERROR.
 */
public class Downloader extends BroadcastReceiver {
    private static final String PREFIX = "com.lanlevan.dev502387.turque2020.";

    public interface DownloadListener {
        /**
         * The download's outcome. The result's path is null when it failed.
         */
        void onResult(DownloadResult result);

        /**
         * A failure of the download of mediaUrl, before its result: STATUS_ERROR when the cache
         * reported an error, STATUS_NO_STORAGE when storage was not ready to take the file.
         */
        void onStatus(String mediaUrl, int code);
    }

    public static final int STATUS_ERROR = -1;
    public static final int STATUS_NO_STORAGE = -3;

    private final Context context;
    private final Map<String, DownloadListener> listeners = new HashMap<>();

    public Downloader(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void download(String url, DownloadListener listener) {
        if (!StorageHelper.isStorageReady()) {
            listener.onStatus(url, STATUS_NO_STORAGE);
            listener.onResult(new DownloadResult(url, null));
            return;
        }
        listeners.put(url, listener);
        Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        context.startService(intent);
    }

    public void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listeners.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean error = (PREFIX + "AudioCache.broadcast.ERROR").equals(intent.getAction());
        String url = intent.getStringExtra(PREFIX + (error ? "extra.FILE" : "extra.FROM_URI"));
        DownloadListener listener = listeners.remove(url);
        if (listener == null) return;
        if (error) {
            listener.onStatus(url, STATUS_ERROR);
            listener.onResult(new DownloadResult(url, null));
        } else {
            listener.onResult(new DownloadResult(url, intent.getStringExtra(PREFIX + "extra.TO_PATH")));
        }
    }
}
