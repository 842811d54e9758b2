/*
 * Runs as an Android service that keeps one current map of audio items keyed by URI, switches
 * between named map files, and starts separate services to load, save, download and update them.
 * Requests go out as intents to AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater. Their replies come back through four local broadcast receivers registered in
 * onCreate, which update currentCache and re-announce the results as AudioCache broadcasts. Those
 * receivers and the public methods share currentKey, savingFileName, loadingFileName, pendingKey,
 * pendingDownloads and activeDownloads, which record the current file and the operations in
 * flight. A static registry maps file names to maps, so a map registered under a name can be
 * reused by findCache after a switch instead of being loaded again.
 */
package com.lanlevan.dev502387.turque2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache maps, loads and saves them through {@link AudioCacheLoader} and {@link AudioCacheSaver},
 * and downloads audio files into the cache through {@link FileDownloader}. Results are sent as local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Capacity given to each AudioCacheMap constructed in this class (at the field initializer, in
     * setCurrentCache and in onCreate); what the number limits is decided by AudioCacheMap.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Every map this service creates or adopts gets this listener, so a deletion reported by the
     * map becomes a DELETED broadcast on success or an ERROR broadcast on failure; the error text
     * is the unable_to_delete_file string formatted with the path.
     */
    private AudioCacheMap.OnDeleteListener cacheEventListener = new AudioCacheMap.OnDeleteListener() {
        @Override
        public void onDeleted(String id, String path, boolean success) {
            if (success) broadcastDeleted(id, path);
            else broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Gives the public methods a map to work on before any file is selected; its statusListener is
     * attached only in onCreate, which also replaces the map if it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
    /**
     * An empty currentKey means the current map belongs to no file yet. A non-empty pendingKey is
     * a load that the saver receiver starts once the save in flight ends.
     */
    private String currentKey = "", pendingKey = "";

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast helper below sends through it, so onCreate must have run
     * before any of them is called.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built lazily by getDownloadNotificationBuilder and reused, so progress updates change only
     * the text and the bar of one notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * activeDownloads goes up by one in showForegroundNotification, for each download handed to
     * FileDownloader, and down in the finish handlers. When it reaches zero, the map is saved and
     * the service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs of downloads started by startDownload or reported as DOWNLOADING. Every removal below
     * sets the set back to null once it is empty, which is why isPending and the removals check
     * for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the file a save is running for, "" when idle; startSaver uses it to drop duplicate
     * requests and the saver receiver to ignore replies for other files.
     */
    private String savingFileName;
    /**
     * Name of the file a plain load is running for, "" when idle; merge-loads from loadCacheFile
     * do not set it.
     */
    private String loadingFileName;
    /**
     * hasUnsavedChanges compares these two: a change at 1000 ms after a save at 900 ms counts as
     * unsaved, and a save at 1000 ms or later clears that.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    /**
     * Static, so entries outlive a service instance; the ConcurrentHashMap is created on the first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * A null or empty name is ignored. A null cache removes the entry, so registerCache("a", null)
     * forgets the map under "a"; a non-null cache replaces any map already under that name.
     */
    public static void registerCache(String fname, AudioCacheMap cache) {
        if (fname == null || fname.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry != null) {
            if (cache != null) cacheRegistry.put(fname, cache);
            else cacheRegistry.remove(fname);
        }
    }
    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap findCache(String fname) {
        return (fname != null && fname.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(fname) : null;
    }

    /**
     * Stores a true flag under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences. loadCacheFile reads the same key, so a marked name is not loaded again. apply
     * writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                String key = "notfound_" + fileName;
                ed.putBoolean(key, true);
                ed.apply();
            }
        }
    }

    /**
     * Each of the three saver outcomes acts only when the reply names the file in savingFileName,
     * so a late reply for an earlier save is ignored. Each one clears savingFileName and then
     * starts any load that was waiting in pendingKey.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.dev502387.turque2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fname = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME");
                if (fname != null && fname.equals(savingFileName)) {
                    // Saved by Saver. Broadcast to provide notification to AudioCache clients.
                    lastSavedTime = System.currentTimeMillis();
                    // broadcastSaved reads savingFileName for its FILENAME extra, so it has to run
                    // before the next line clears the field.
                    broadcastSaved();
                    savingFileName = ""; // Saver finished.
                    // Start a load that was requested while the saver was running.
                    if (pendingKey != null && pendingKey.length() > 0) {
                        // startLoader clears pendingKey itself only when it really starts; if the
                        // same file is already loading it returns early, and the next line clears
                        // pendingKey anyway.
                        startLoader(pendingKey);
                        pendingKey = ""; // Loading in progress.
                    }
                }
            } else if ("com.lanlevan.dev502387.turque2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fname = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME");
                if (fname != null && fname.equals(savingFileName)) {
                    // Started and cancelled.
                    broadcastCancelled(fname);
                    savingFileName = ""; // Saver stopped.
                    // Start a load that was requested while the saver was running.
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = ""; // Loading in progress.
                    }

                }
            } else if ("com.lanlevan.dev502387.turque2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fname = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME");
                if (fname != null && fname.equals(savingFileName)) {
                    // Started and stopped on error.
                    broadcastError();
                    savingFileName = ""; // Saver stopped.
                    // Start a load that was requested while the saver was running.
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = ""; // Loading in progress.
                    }

                }
            }
        }
    }

    /**
     * Handles two kinds of loads. Replies with MERGE_AND_DELETE come from loads started by
     * loadCacheFile; replies without it come from loads started by startLoader and are matched
     * against currentKey or loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.dev502387.turque2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fname = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lanlevan.dev502387.turque2020.extra.MERGE_AND_DELETE", false);
                boolean partialMerge = false;
                if (merge) {
                    // A merge-load of the current file itself is ignored. Only a map the registry
                    // holds under fname is merged; if none is registered, nothing changes and no
                    // LOADED broadcast is sent.
                    if (fname != null && fname.length() > 0 && !fname.equals(currentKey)) {
                        AudioCacheMap partialCache = findCache(fname);
                        if (partialCache != null) {
                            partialMerge = true;
                            if (partialCache != null) {
                                // The loaded map takes over both listeners, absorbs the items of
                                // the current map and becomes current, and it is registered under
                                // currentKey. For example, with current file "a" and merged file
                                // "b", b's map plus a's items is afterwards found under "a".
                                partialCache.deleteListener = cacheEventListener;
                                partialCache.statusListener = cacheStatusListener;
                                if (partialCache != currentCache && currentCache != null) partialCache.merge(currentCache);
                                currentCache = partialCache;
                                registerCache(currentKey, currentCache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The file is deleted on a background task whose callback
                            // ignores the result.
                            File file = getFileStreamPath(fname);
                            String internalPath = file.getAbsolutePath();
                            if (file.exists()) {
                                new DeleteFileTask(new DeleteFileTask.OnDeletedListener() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                    }
                                }).execute(new String[]{internalPath});
                            }
                            // The merged name is marked not found and dropped from the registry,
                            // so loadCacheFile will not request it again and findCache no longer
                            // returns its map.
                            markNotFound(AudioCacheService.this, fname);
                            if (fname != null && fname.length() > 0 && cacheRegistry != null) cacheRegistry.remove(fname);
                        }
                    }
                } else {
                    // A plain load is applied only if its file is still current. A reply for a
                    // file that is no longer current is dropped, and loadingFileName keeps that
                    // name.
                    if (fname != null && fname.length() > 0 && fname.equals(currentKey)) {
                        // When the registry holds a map under fname, that map becomes current,
                        // with the old current map merged into it if the two differ. When nothing
                        // is registered, setCurrentCache calls startLoader(fname), which returns
                        // early because loadingFileName still holds fname at this point.
                        setCurrentCache(fname, true);
                        // Cache has been loaded, cancel any pending request.
                        if (fname.equals(pendingKey)) pendingKey = "";
                        // Marking the change makes hasUnsavedChanges true, so the next
                        // saveCurrentCache writes the loaded and merged state.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fname);
                        loadingFileName = "";
                    }
                }
                // A merge-load is announced to clients as LOADED under the merged file's name, not
                // the current one.
                if (partialMerge) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fname);
                }
            } else if ("com.lanlevan.dev502387.turque2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fname = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME");
                if (fname != null && fname.equals(loadingFileName)) {
                    // Started and cancelled.
                    broadcastCancelled(fname);
                    loadingFileName = ""; // Loader stopped.
                }
            } else if ("com.lanlevan.dev502387.turque2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fname = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lanlevan.dev502387.turque2020.extra.MERGE_AND_DELETE", false);
                // For a merge-load a missing file is only recorded, so loadCacheFile stops asking
                // for it; clients get no broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, fname);
                } else {
                    if (fname != null && fname.equals(loadingFileName)) {
                        // Started and stopped - file not found.
                        broadcastError();
                        loadingFileName = ""; // Loader stopped.
                    }
                }
            } else if ("com.lanlevan.dev502387.turque2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fname = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lanlevan.dev502387.turque2020.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are dropped without a broadcast; loadingFileName is not
                // involved because merge-loads never set it.
                if (!merge) {
                    if (fname != null && fname.equals(loadingFileName)) {
                        // Started and stopped on error.
                        broadcastError();
                        loadingFileName = ""; // Loader stopped.
                    }
                }
            }
        }
    }

    /**
     * Each downloader event is accepted if it was started for the current file or its URI is
     * already in the current map. The action tests are separate ifs, but an intent has one action,
     * so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fname = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fname != null && fname.equals(currentKey));
            if ("com.lanlevan.dev502387.turque2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FROM_URI");
                // Recording the URI as pending makes the DOWNLOADED, CANCELLED and ERROR branches
                // count it down later; adding a URI that is already pending does not change the
                // set.
                if (fileUri != null && fileUri.length() > 0 && (isCurrent || currentCache.contains(fileUri))) {
                    String toPath = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.TO_PATH");
                    currentCache.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fileUri);
                    broadcastDownloading(fileUri, toPath);
                }
            }
            if ("com.lanlevan.dev502387.turque2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (isCurrent || currentCache.contains(fileUri))) {
                    String toPath = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.TO_PATH");
                    currentCache.setDownloaded(fileUri, true);
                    currentCache.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
                    // The autoplay PendingIntent is sent only after the item is marked downloaded;
                    // a cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.lanlevan.dev502387.turque2020.extra.AUTOPLAY", false)) {
                        PendingIntent pintent = intent.getParcelableExtra("com.lanlevan.dev502387.turque2020.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try { pintent.send(); }
                            catch (PendingIntent.CanceledException exc) { /* An unlikely invalid situation. */ }
                        }
                    }
                    // Computed before the removal below, since isPending would be false once the
                    // URI is gone from the set.
                    boolean updateCount = isCurrent || isPending(fileUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fileUri, toPath);
                    if (updateCount) {
                        // With two downloads started, activeDownloads is 2; the first finish
                        // brings it to 1 and the second to 0, which saves the map if it changed
                        // and removes the notification. Clamping at 0 stops extra finish events
                        // from driving it negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // The download belongs to another cache file, let the updater record it there.
                if (!isCurrent) {
                    // For a download started for another file, AudioCacheUpdater is asked to mark
                    // it downloaded in that file. All extras of the original intent, including the
                    // autoplay ones, are copied, then the file name, KEY and PATH are set
                    // explicitly. Its replies come back to AudioCacheUpdaterReceiver.
                    String path = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.TO_PATH");
                    if (fname != null && fname.length() > 0 && fileUri != null && fileUri.length() > 0 && path != null && path.length() > 0) {
                        Intent updateIntent = new Intent("com.lanlevan.dev502387.turque2020.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.AUDIO_CACHE_FILENAME", fname);
                        updateIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.KEY", fileUri);
                        updateIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.PATH", path);
                        // startForegroundService is used because, from Android O on, a background
                        // app may only start a service this way.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            // Progress events change no state; they only redraw the notification.
            if ("com.lanlevan.dev502387.turque2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (isCurrent || currentCache.contains(fileUri))) {
                    long bytes = intent.getLongExtra("com.lanlevan.dev502387.turque2020.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.lanlevan.dev502387.turque2020.extra.TOTAL_BYTES", 0);
                    // Show only the file name of the destination path.
                    String fileText = "";
                    String toPath = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.TO_PATH");
                    if (toPath != null) {
                        // Keeps the part after the last '/', or after the last '\' when there is
                        // no '/'. For example "/x/y/a.mp3" gives "a.mp3", and "a.mp3" is shown
                        // unchanged.
                        int sep = toPath.lastIndexOf('/');
                        if (sep < 0) sep = toPath.lastIndexOf('\\');
                        if (sep < 0) fileText = toPath;
                        else fileText = toPath.substring(sep+1);
                    }
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(fileText)
                            .setProgress((int)total, (int)bytes, false)
                            .build();
                    // Uses the same id that startForeground uses, so this replaces the content of
                    // the foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.lanlevan.dev502387.turque2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (isCurrent || currentCache.contains(fileUri))) {
                    currentCache.setStatus(fileUri, CacheItem.Status.CANCELLED);
                    // Only counted downloads change the count: those for the current file or those
                    // still in pendingDownloads.
                    if (isCurrent || isPending(fileUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.lanlevan.dev502387.turque2020.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (isCurrent || currentCache.contains(fileUri))) {
                    currentCache.setStatus(fileUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.ERROR_MESSAGE");
                    // The downloader's own message is forwarded when present; otherwise an ERROR
                    // that carries only the URI is sent.
                    if (errorMessage != null && errorMessage.length() > 0) broadcastErrorMessage(fileUri, errorMessage);
                    else broadcastErrorMessage(fileUri);
                    if (isCurrent || isPending(fileUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in another file. activeDownloads
     * falls only for keys still in pendingDownloads, because those are the downloads startDownload
     * or the DOWNLOADING branch counted.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.dev502387.turque2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.PATH");
                    if (intent.getBooleanExtra("com.lanlevan.dev502387.turque2020.extra.AUTOPLAY", false)) {
                        PendingIntent pintent = intent.getParcelableExtra("com.lanlevan.dev502387.turque2020.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try { pintent.send(); }
                            catch (PendingIntent.CanceledException exc) { /* An unlikely invalid situation. */ }
                        }
                    }
                    // Read before the removal below, which would make isPending false.
                    boolean updateCount = (isPending(key));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // Clients are told of the download even when the key was not pending here.
                    broadcastDownloaded(key, path);
                    if (updateCount) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lanlevan.dev502387.turque2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lanlevan.dev502387.turque2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to the current map. Each status change marks lastChangeTime, which makes
     * hasUnsavedChanges true; it then broadcasts STATUS_CHANGE and finally calls statusListener if
     * one is set.
     */
    private AudioCache.OnStatusListener cacheStatusListener = new AudioCache.OnStatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (statusListener != null) statusListener.onStatusChanged(filename, status);
        }
    };
    /**
     * Optional extra listener called after the broadcast; null means none.
     */
    private AudioCache.OnStatusListener statusListener;

    /**
     * Strictly greater: with both times equal, as at start when both are 0, there is nothing to
     * save.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * The channel id "audio_cache" is the one created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") // Do not display a message when the notification is updated.
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // Cannot be dismissed.
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }
    private void showForegroundNotification(Notification notification) {
        // startDownload calls this only after its checks, when it hands a download to
        // FileDownloader, so every raise is matched by a finish handler.
        activeDownloads++;
        // Calling startForeground again while already in the foreground updates the notification
        // under the same id.
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Does nothing for a null or empty name, a null map, or a save already running for the same
     * name. Registers the map under the name first, so findCache(fname) returns it while the save
     * runs.
     */
    private void startSaver(String fname, AudioCacheMap cache) {
        if (fname == null || fname.length() <= 0) return;
        if (cache == null) return;
        if (fname.equals(savingFileName)) return; // Ignore duplicate requests.
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fname, cache);
        intent.putExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME", fname);
        // Set before the saver starts, because the saver receiver compares every reply against
        // this field.
        savingFileName = fname; // Save in progress.
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * If no map is registered under fname, a new map is created, registered and loaded from disk;
     * when asked, the current map is merged into it, and the loaded map takes those items in its
     * LOADED reply. If one is registered, it is taken over, and the current map is merged into it
     * when asked. currentKey changes only after the switch.
     */
    private void setCurrentCache(String fname, boolean mergeCurrentCacheIntoNewCache) {
        AudioCacheMap cache = findCache(fname);
        if (cache == null) {
            // The new map gets the delete listener through its constructor; the status listener is
            // set right after.
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
            if (mergeCurrentCacheIntoNewCache && currentCache != null) cache.merge(currentCache);
            currentCache = cache;
            currentCache.statusListener = cacheStatusListener;
            registerCache(fname, currentCache);
            // The load is started only after registration, so findCache(fname) already returns the
            // new map when the reply comes.
            startLoader(fname);
        } else {
            cache.deleteListener = cacheEventListener;
            cache.statusListener = cacheStatusListener;
            // The identity check keeps a map from being merged into itself.
            if (mergeCurrentCacheIntoNewCache && currentCache != null && cache != currentCache) cache.merge(currentCache);
            currentCache = cache;
        }
        currentKey = fname;
    }

    /**
     * Does nothing when nothing changed since the last save; with an empty currentKey, startSaver
     * also returns without saving.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentKey, currentCache);
        }
    }
    /**
     * Saves the current map under fname whether or not it changed. The SAVE_CACHE action can pass
     * a name other than currentKey, and the current map is then saved under that name.
     */
    private void saveCache(String fname) {
        startSaver(fname, currentCache);
    }
    /**
     * Only a load of the same file already in flight counts as a duplicate. Unlike the saver, the
     * loader is started with startService.
     */
    final void startLoader(String fname) {
        if (fname == null || fname.length() <= 0) return;
        if (fname.equals(loadingFileName)) return; // Ignore duplicate requests.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME", fname);
        loadingFileName = fname; // Load in progress.
        startService(intent);
        // A load has been started, drop a pending load request for the same file.
        if (fname.equals(pendingKey)) pendingKey = "";
    }
    /**
     * ArraySet keeps the usually small set of pending URIs compact.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    /**
     * The file name is taken from savingFileName, not from a parameter.
     */
    private void broadcastSaved() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.lanlevan.dev502387.turque2020.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME", savingFileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    final void broadcastLoaded(String fname) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.lanlevan.dev502387.turque2020.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME", fname);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.lanlevan.dev502387.turque2020.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent by startDownload in place of a download when the item is flagged downloaded and its
     * file exists.
     */
    private void broadcastAlreadyInCache(String uri, String dest) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.lanlevan.dev502387.turque2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.FROM_URI", uri);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.TO_PATH", dest);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    private void broadcastDownloading(String uri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.lanlevan.dev502387.turque2020.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.FROM_URI", uri);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    final void broadcastDownloaded(String uri, String dest) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.lanlevan.dev502387.turque2020.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.FROM_URI", uri);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.TO_PATH", dest);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    final void broadcastDeleted(String uri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.lanlevan.dev502387.turque2020.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.FROM_URI", uri);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    /**
     * status must not be null, since name() is called on it; receivers get the enum constant's
     * name as a string.
     */
    private void broadcastStatusChange(String uri, CacheItem.Status status) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.lanlevan.dev502387.turque2020.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.STATUS", status.name());
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    /**
     * Sends ERROR with an empty FILE extra and no message.
     */
    final void broadcastError() {
        broadcastErrorMessage("");
    }
    /**
     * Same ERROR action as the two-argument version, but without the ERROR_MESSAGE extra.
     */
    private void broadcastErrorMessage(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.lanlevan.dev502387.turque2020.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    final void broadcastErrorMessage(String fileName, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.lanlevan.dev502387.turque2020.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    /**
     * False for a null key or while no download is pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    ///////////////////
    // Public methods.
    ///////////////////
    public final String getCacheDirectory() { return (currentCache != null ? currentCache.getDirectory() : ""); }

    /**
     * Same as startDownload without overwrite or autoplay.
     */
    public final boolean queueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or
     * handed to FileDownloader. Returns false when there is no map, the URI is null or empty, or
     * storage is not ready.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Checked before the URI test; isPending itself returns false for null.
        if (isPending(uri)) return true; // Already pending.
        if (currentCache == null) return false;
        if (uri == null || uri.length() <= 0) return false;
        // Check if we already have fileURI in cache.
        if (!overwrite) {
            // A hit needs both the downloaded flag and an existing file; a flagged item whose file
            // is gone is downloaded again.
            boolean downloaded = currentCache.isDownloaded(uri);
            if (downloaded) {
                String path = currentCache.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;    // In cache.
                }
            }
        }
        if (StorageHelper.isStorageReady())
        {
            // mkdirs is called on every request; its result is not checked, and it has no effect
            // when the directory already exists.
            currentCache.setStatus(uri, CacheItem.Status.QUEUED);
            // Make sure the cache directory exists.
            File dir = new File(currentCache.getDirectory());
            dir.mkdirs();
            // The path is created and stored in the map first, so TO_PATH sent to the downloader
            // matches getItemPath afterwards.
            currentCache.setPath(uri, currentCache.createPath(uri));
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.lanlevan.dev502387.turque2020.extra.FROM_URI", uri);
            intent.putExtra("com.lanlevan.dev502387.turque2020.extra.TO_PATH", currentCache.getPath(uri));
            intent.putExtra("com.lanlevan.dev502387.turque2020.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.lanlevan.dev502387.turque2020.extra.AUTOPLAY", autoPlay);
            // The current file name travels with the request, so the reply can tell whether it
            // belongs to the file that is current when it arrives.
            intent.putExtra("com.lanlevan.dev502387.turque2020.extra.AUDIO_CACHE_FILENAME", currentKey);
            intent.putExtra("com.lanlevan.dev502387.turque2020.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) intent.putExtra("com.lanlevan.dev502387.turque2020.extra.AUTOPLAY_INTENT", autoPlayIntent);
            // The overwrite argument only skips the in-cache check above; the downloader itself is
            // always sent false.
            intent.putExtra("com.lanlevan.dev502387.turque2020.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            // The downloader receives text/html as an unacceptable MIME type.
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.lanlevan.dev502387.turque2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // The count is raised and the foreground notification shown before the download
            // service starts; the URI is added to pendingDownloads after it.
            showForegroundNotification(getDownloadNotificationBuilder().setContentText("").build());
            startService(intent);
            addPendingDownload(uri);
            return true;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a CANCELLED
     * broadcast to FileDownloaderReceiver, which sets the status and lowers the count.
     */
    public final void cancelDownload(String uri) {
        if (currentCache == null || uri == null || uri.length() <= 0) return;
        CacheItem.Status status = currentCache.getStatus(uri);
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) return;
        Intent cancelIntent = new Intent("com.lanlevan.dev502387.turque2020.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.FROM_URI", uri);
        cancelIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.lanlevan.dev502387.turque2020.extra.AUDIO_CACHE_FILENAME", currentKey);
        startService(cancelIntent);
    }

    /**
     * Returns true once storage is ready and the item is flagged downloaded, before the background
     * deletion finishes; the result then arrives as a DELETED or ERROR broadcast. An empty path
     * still returns true and changes nothing.
     */
    public final boolean deleteCacheFile(String uri) {
        if (currentCache == null) return false;
        if (uri == null || uri.length() <= 0) return false;
        if (StorageHelper.isStorageReady()) {
            if (currentCache.isDownloaded(uri)) {
                final String key = uri;
                final String path = currentCache.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new DeleteFileTask(new DeleteFileTask.OnDeletedListener() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // The callback works on currentCache as it is when the
                                    // deletion finishes.
                                    currentCache.setDownloaded(key, false);
                                    currentCache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(new String[] { path });
                    } else {
                        // A file already missing just clears the flag, with no DELETED broadcast.
                        currentCache.setDownloaded(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map, an empty CacheItem comes back rather than null.
     */
    public final CacheItem getCacheItem(String uri) { return (currentCache != null ? currentCache.getItem(uri) : CacheItem.empty()); }

    public final boolean containsItem(String uri) { return (currentCache != null ? currentCache.contains(uri) : false); }

    public final boolean isItemDownloaded(String uri) { return (currentCache != null ? currentCache.isDownloaded(uri) : false); }

    public final String getItemPath(String uri) { return (currentCache != null ? currentCache.getPath(uri) : ""); }

    public final String getItemUrl(String uri) { return (currentCache != null ? currentCache.getUrl(uri) : ""); }

    /**
     * Starts a merge-load of another file; its LOADED reply merges the current map into that
     * file's map and deletes the file. It does not set loadingFileName, so repeated calls are not
     * deduplicated.
     */
    public final void loadCacheFile(String fname) {
        if (fname.length() <= 0) return;
        boolean notFound = false;
        int len = (fname != null ? fname.length() : 0);
        if (len > 0) {
            SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + fname;
                // notFound is true when markNotFound has recorded this name. Such a file is not
                // requested again.
                notFound = prefs.getBoolean(key, false);
            }
        }
        // Skipped for a name already marked not found and for the current file.
        if (!notFound && !fname.equals(currentKey)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME", fname);
            intent.putExtra("com.lanlevan.dev502387.turque2020.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
    /**
     * Does nothing for the current name. With no current name yet, the items of the unnamed map
     * are carried into the selected file's map. Otherwise the old map is saved under its name and
     * the switch happens without merging. For example, 3 items added before any selection end up
     * in the map for "a" after selectCache("a").
     */
    public final void selectCache(String fname) {
        if (fname.length() <= 0) return;
        if (currentCache != null) {
            if (fname.equals(currentKey)) return;
            if (currentKey == null || currentKey.length() <= 0) {
                setCurrentCache(fname, true);
                return;
            }
            // Keeps the old map under its name, so selecting it again later finds it in the
            // registry instead of loading it.
            registerCache(currentKey, currentCache);
            saveCache(currentKey);
        }
        // When currentCache is null, nothing is saved and the new map starts without a merge.
        setCurrentCache(fname, false);
    }

    /**
     * The flag is the item's downloaded flag.
     */
    public final void setItemFlag(String uri, boolean flag) {
        if (currentCache != null) currentCache.setDownloaded(uri, flag);
    }

    public final void updateItemSize(String uri, int numberOfBytes) {
        if (currentCache != null) currentCache.setSize(uri, numberOfBytes);
    }

    public final void updateItem(String uri, int numberOfBytes, CacheItem.Status state) {
        if (currentCache != null) currentCache.update(uri, numberOfBytes, state);
    }

    public final void setItemState(String uri, CacheItem.Status state) {
        if (currentCache != null) currentCache.setStatus(uri, state);
    }

    /////////////////////////////
    // android.app.Service.
    /////////////////////////////
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service instance wrapped in a LocalBinder.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, since every receiver registration and broadcast below uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; LOW importance and the settings
        // below keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Makes sure there is a real map; either way the status listener is attached next, which
        // the field initializer does not do.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
        currentCache.statusListener = cacheStatusListener;

        // The null checks keep each receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.dev502387.turque2020.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanlevan.dev502387.turque2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanlevan.dev502387.turque2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanlevan.dev502387.turque2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanlevan.dev502387.turque2020.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.dev502387.turque2020.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanlevan.dev502387.turque2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanlevan.dev502387.turque2020.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the name with registration means no save is treated as in flight when
                // the service starts.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.dev502387.turque2020.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanlevan.dev502387.turque2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanlevan.dev502387.turque2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanlevan.dev502387.turque2020.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.dev502387.turque2020.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanlevan.dev502387.turque2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanlevan.dev502387.turque2020.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save below, so the SAVED reply for that save is
        // not handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves the current map under currentKey if it changed since the last save.
        saveCurrentCache();
        if (currentCache != null) {
            // Detaching the listeners stops the map, which the static registry may still
            // reference, from calling into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The START action does nothing beyond starting the service; every other action is
        // dispatched below.
        String action = intent.getAction();
        if (!action.equals("com.lanlevan.dev502387.turque2020.AudioCache.action.START")) {
            if ("com.lanlevan.dev502387.turque2020.AudioCache.action.SAVE_CACHE".equals(action)) {
                String fname = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME");
                // An empty FILENAME falls back to currentKey; if that is also empty, startSaver
                // returns without saving.
                if (fname == null || fname.length() == 0) if (currentKey != null && currentKey.length() > 0) fname = currentKey;
                boolean onlyIfChanged = intent.getBooleanExtra("com.lanlevan.dev502387.turque2020.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
                // save.
                if (!onlyIfChanged || hasUnsavedChanges()) saveCache(fname);
            } else if ("com.lanlevan.dev502387.turque2020.AudioCache.action.LOAD_CACHE".equals(action)) {
                String fname = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FILENAME");
                if (fname == null || fname.length() == 0) if (currentKey != null && currentKey.length() > 0) fname = currentKey;
                // A plain load: its LOADED reply is applied only if this file is still current
                // when the reply arrives.
                startLoader(fname);
            } else if ("com.lanlevan.dev502387.turque2020.AudioCache.action.SET_ITEM".equals(action)) {
                // Nothing to do.
            } else if ("com.lanlevan.dev502387.turque2020.AudioCache.action.DOWNLOAD".equals(action)) {
                String fileUri = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.lanlevan.dev502387.turque2020.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.lanlevan.dev502387.turque2020.extra.AUTOPLAY", false);
                PendingIntent pintent = intent.getParcelableExtra("com.lanlevan.dev502387.turque2020.extra.AUTOPLAY_INTENT");
                // The result of startDownload is not reported back to the sender of this intent.
                startDownload(fileUri, overwrite, autoPlay, pintent);
            } else if ("com.lanlevan.dev502387.turque2020.AudioCache.action.DELETE".equals(action)) {
                String fileUri = intent.getStringExtra("com.lanlevan.dev502387.turque2020.extra.FROM_URI");
                deleteCacheFile(fileUri);
            }
        }
        // Do not recreate the service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        // Nothing is released here; only the default behaviour runs.
        super.onLowMemory();
    }
}
