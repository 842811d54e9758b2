package com.lanlevan.dev502387.turque2020;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. Action CANCEL stops the download of its URI that was queued before it,
 * whether it is still waiting or already running.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.lanlevan.dev502387.turque2020.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /**
     * The time of the last cancel for each URI. A download queued at or before that time is
     * cancelled. Static because a cancel is delivered while the download runs on the worker.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here on the main thread, so it reaches the download that the worker is
     * running. It is then queued like any request, where onHandleIntent ignores it, so the service
     * ends in order and the downloads queued behind it still run.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (uri != null) cancelTimes.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long queuedTime) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= queuedTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String path = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        long queuedTime = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        if (isCancelled(uri, queuedTime)) {
            cancelTimes.remove(uri);
            send(intent, "CANCELLED");
            return;
        }
        send(intent, "DOWNLOADING");
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled(uri, queuedTime)) break;
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (isCancelled(uri, queuedTime)) {
                cancelTimes.remove(uri);
                file.delete();
                send(intent, "CANCELLED");
                return;
            }
            Intent downloaded = reply(intent, "DOWNLOADED");
            downloaded.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            PendingIntent autoPlayIntent = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
            downloaded.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoPlayIntent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException e) {
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Intent reply(Intent request, String broadcast) {
        Intent intent = new Intent(BROADCAST + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(PREFIX + "extra." + extra, request.getStringExtra(PREFIX + "extra." + extra));
        }
        return intent;
    }

    private void send(Intent request, String broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, broadcast));
    }

    private void sendError(Intent request, String message) {
        Intent error = reply(request, "ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
