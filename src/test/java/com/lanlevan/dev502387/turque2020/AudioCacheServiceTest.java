/*
 * Runs AudioCacheService under Robolectric against a loopback AudioServer. The test drives it
 * either through start intents built by command or through direct calls, then checks the local
 * broadcasts that Broadcasts records, the cache's own queries and the files on disk.
 * Device.runStartedServices plays the system's part: it delivers the services the cache starts, so
 * it must run before any assertion on a download, save or load. Every cache started here is kept
 * in caches and destroyed after the test. The last test works on AudioCacheMap directly, with room
 * for two items.
 */
package com.lanlevan.dev502387.turque2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions and extras are this prefix plus a name, e.g. P + "extra.FROM_URI".
     */
    private static final String P = "com.lanlevan.dev502387.turque2020.";
    private static final String BROADCAST = P + "AudioCache.broadcast.";

    private AudioServer server;
    private Broadcasts broadcasts;
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Device.boot();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = new AudioServer(0);
        // Registered before any service starts, so no broadcast of these seven actions is lost;
        // other actions are not recorded.
        broadcasts = new Broadcasts(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
                BROADCAST + "ERROR", BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives a test: a service left running would answer the next
        // test's broadcasts.
        for (ServiceController<AudioCacheService> cache : caches) cache.destroy();
        server.close();
    }

    private ServiceController<AudioCacheService> startCache() {
        // Only onCreate is run here; each command then arrives through startCommand.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(cache);
        return cache;
    }

    /**
     * A Boolean value goes in as a boolean extra and anything else is cast to String, so a value
     * of another type throws ClassCastException.
     */
    private static void command(ServiceController<AudioCacheService> cache, String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        if (value instanceof Boolean) intent.putExtra(P + "extra." + extra, (Boolean) value);
        else intent.putExtra(P + "extra." + extra, (String) value);
        // Every command is sent with flags 0 and start id 1.
        cache.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void downloadsIntoTheCacheAnswersAlreadyInCacheAndDeletes() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        String url = server.url("/first.mp3");

        command(controller, "DOWNLOAD", "FROM_URI", url);
        // The download command puts the cache in the foreground, with its notification on the
        // "audio_cache" channel, before any download has run.
        Notification notification = shadowOf(cache).getLastForegroundNotification();
        assertEquals("audio_cache", notification.getChannelId());
        // The transfer itself runs in a started service, so DOWNLOADED is only broadcast once
        // Device delivers that service.
        Device.runStartedServices();

        Intent downloaded = broadcasts.last(BROADCAST + "DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        String path = cache.getItemPath(url);
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(AudioServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isItemDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);

        // Asking again for a url that is already downloaded answers ALREADY_IN_CACHE with the same
        // path, starts no service and leaves the foreground.
        command(controller, "DOWNLOAD", "FROM_URI", url);
        assertEquals(path, broadcasts.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The first selection keeps what was downloaded before it.
        cache.selectCache("first_selected");
        Device.runStartedServices();
        assertTrue(cache.isItemDownloaded(url));

        command(controller, "DELETE", "FROM_URI", url);
        // A delete needs only the main looper idled, not a started service.
        Device.idle();
        assertEquals(url, broadcasts.last(BROADCAST + "DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemDownloaded(url));
    }

    @Test
    public void savedCacheIsLoadedBackByANewInstance() {
        ServiceController<AudioCacheService> first = startCache();
        // Records an item of size 42 as downloaded without fetching anything, so the save has a
        // known entry to write.
        first.get().updateItem("http://127.0.0.1/kept.mp3", 42, CacheItem.Status.DOWNLOADED);
        command(first, "SAVE_CACHE", "FILENAME", "saved_cache");
        Device.runStartedServices();
        assertEquals("saved_cache", broadcasts.last(BROADCAST + "SAVED").getStringExtra(P + "extra.FILENAME"));

        // A new process: only the file is left.
        AudioCacheService.registerCache("saved_cache", null);
        ServiceController<AudioCacheService> second = startCache();
        second.get().selectCache("saved_cache");
        // The same name is selected and then loaded; the item must come back with its size of 42.
        command(second, "LOAD_CACHE", "FILENAME", "saved_cache");
        Device.runStartedServices();

        assertEquals("saved_cache", broadcasts.last(BROADCAST + "LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(second.get().containsItem("http://127.0.0.1/kept.mp3"));
        assertEquals(42, second.get().getCacheItem("http://127.0.0.1/kept.mp3").size);
    }

    @Test
    public void htmlAnswerAndMissingUrlEndInError() {
        AudioCacheService cache = startCache().get();
        String page = server.url("/page.html");
        // The ".mp3x" ending makes AudioServer answer 404 with an HTML body, while "/page.html"
        // answers 200 with a text/html page; both must end in ERROR.
        String missing = server.url("/missing.mp3x");
        cache.queueDownload(page);
        Device.runStartedServices();
        Intent error = broadcasts.last(BROADCAST + "ERROR");
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        // The error message must name the content type the server sent.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);

        cache.queueDownload(missing);
        Device.runStartedServices();
        assertEquals(missing, broadcasts.last(BROADCAST + "ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(missing).status);
        // A failed download must leave no file at the path the cache gives for its url.
        assertFalse(new File(cache.getItemPath(missing)).exists());
    }

    @Test
    public void cancelledDownloadEndsCancelledAndTheQueuedOneStillRuns() {
        AudioCacheService cache = startCache().get();
        String url = server.url("/cancelled.mp3");
        String queued = server.url("/queued.mp3");
        cache.queueDownload(url);
        cache.queueDownload(queued);
        // The cancel is issued while both downloads are still only queued.
        cache.cancelDownload(url);
        // One downloader takes the three starts, as a device delivers them, before its worker
        // reaches the first download.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // The downloader's worker looper is read by reflection so it can be paused; while paused,
        // each start only queues work and nothing downloads.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        shadowOf(worker).pause();
        // Delivers the first three intents the cache started, in order, with start ids 1 to 3.
        for (int startId = 1; startId <= 3; startId++) {
            downloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, startId);
        }
        // With all three starts delivered and no work run yet, the downloader must not have
        // stopped itself.
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        // Runs all the queued work, and only then lets the looper run freely again.
        shadowOf(worker).idle();
        shadowOf(worker).unPause();
        downloader.destroy();
        // Delivers to the main thread what the downloader posted there, such as the status
        // broadcasts.
        Device.idle();

        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        boolean told = false;
        // Looks through every recorded broadcast for one naming this url with status CANCELLED.
        for (Intent change : broadcasts.received) told |= url.equals(change.getStringExtra(P + "extra.FILE")) && "CANCELLED".equals(change.getStringExtra(P + "extra.STATUS"));
        assertTrue(told);
        assertFalse(cache.isItemDownloaded(url));
        assertFalse(new File(cache.getItemPath(url)).exists());
        // The download queued after the cancelled one must still complete.
        assertTrue(cache.isItemDownloaded(queued));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cache = startCache().get();
        String url = server.url("/other.mp3");
        // The cache selected when a download is queued decides where it is recorded: switching to
        // "updater_second" first still records it in "updater_first", and not in the current
        // cache.
        cache.selectCache("updater_first");
        cache.queueDownload(url);
        cache.selectCache("updater_second");
        Device.runStartedServices();

        assertEquals(url, broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(cache.containsItem(url));
        // The map is read straight from its file in app storage to check what was recorded there.
        AudioCacheMap recorded = AudioCacheMap.load(RuntimeEnvironment.getApplication(), "updater_first");
        assertTrue(recorded.isDownloaded(url));
        assertArrayEquals(AudioServer.AUDIO, Files.readAllBytes(new File(recorded.getPath(url)).toPath()));
    }

    @Test
    public void selectingAnotherCacheSavesTheFirstAndLoadingItMergesAndDeletesIt() {
        AudioCacheService cache = startCache().get();
        cache.selectCache("merge_first");
        cache.updateItem("http://127.0.0.1/a.mp3", 1, CacheItem.Status.DOWNLOADED);
        // Selecting a second cache writes the first to a file named after it in the app's files
        // directory.
        cache.selectCache("merge_second");
        cache.updateItem("http://127.0.0.1/b.mp3", 2, CacheItem.Status.DOWNLOADED);
        Device.runStartedServices();
        File first = RuntimeEnvironment.getApplication().getFileStreamPath("merge_first");
        assertTrue(first.exists());
        assertFalse(cache.containsItem("http://127.0.0.1/a.mp3"));
        assertFalse(cache.containsItem("http://127.0.0.1/a.mp3"));

        // Loading merges that file's items into the current cache and then deletes the file.
        cache.loadCacheFile("merge_first");
        Device.runStartedServices();

        assertEquals("merge_first", broadcasts.last(BROADCAST + "LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.containsItem("http://127.0.0.1/a.mp3"));
        assertTrue(cache.containsItem("http://127.0.0.1/b.mp3"));
        assertFalse(first.exists());
    }

    @Test
    public void fullMapDropsAndDeletesItsOldestItem() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The map holds at most two items; the listener records only the ids whose delete
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.OnDeleteListener() {
            @Override
            public void onDeleted(String id, String path, boolean success) {
                if (success) deleted.add(id);
            }
        });
        File oldest = File.createTempFile("oldest", ".mp3");
        // Only the first item has a real file behind it, so the single successful delete must be
        // that item's.
        map.setPath("http://127.0.0.1/1.mp3", oldest.getPath());
        map.setDownloaded("http://127.0.0.1/1.mp3", true);
        map.setStatus("http://127.0.0.1/2.mp3", CacheItem.Status.QUEUED);
        // A third item in a map of two drops the oldest, the first url, and deletes its file.
        map.setStatus("http://127.0.0.1/3.mp3", CacheItem.Status.QUEUED);

        assertFalse(map.contains("http://127.0.0.1/1.mp3"));
        assertTrue(map.contains("http://127.0.0.1/2.mp3") && map.contains("http://127.0.0.1/3.mp3"));
        assertFalse(oldest.exists());
        assertEquals(1, deleted.size());
        // createPath gives a non-null path, and two different urls get different paths.
        assertNotNull(map.createPath("http://127.0.0.1/3.mp3"));
        assertFalse(map.createPath("http://127.0.0.1/3.mp3").equals(map.createPath("http://127.0.0.1/2.mp3")));
    }
}
