/*
 * Tests four playlist-manager IntentService classes through one shared path. use() picks the
 * service class and builds its action and broadcast name prefix from the id. intent() and
 * expandIntent() build requests for that class, handle() runs each request through a fresh
 * service, and the assertions read extras from the last matching broadcast. use() must run first,
 * because the other helpers read manager, prefix and broadcasts. One scenario seeds a playlist,
 * expands and saves it, then reloads and compares it with the resource arrays; another covers each
 * failure status.
 */
package com.lanlevan.dev502387.turque2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.lanlevan.dev502387.turque2020.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private Class<? extends IntentService> manager;
    private String prefix;
    private Broadcasts broadcasts;

    /**
     * For id "1590857301_bea516a41d" the prefix becomes
     * "com.lanlevan.dev502387.turque2020.Audioplayer_1590857301_bea516a41d.PlaylistManager.", and
     * every action and broadcast name is appended to it.
     */
    private void use(Class<? extends IntentService> manager, String id) {
        this.manager = manager;
        prefix = P + "Audioplayer_" + id + ".PlaylistManager.";
        broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
        // A null filename leaves the extra absent, and the SAVE-with-null case relies on that; an
        // empty string is still put and is tested as its own case.
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent expandIntent(String filename) {
        // The filename is where the expanded playlist is saved, because SAVE_AFTER_EXPANDING is
        // true; the four resource array ids supply the track data.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void handle(Intent intent) {
        // Each call builds a new service instance, so anything kept between calls must live in
        // static members or in saved files.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        Device.idle();
    }

    private String lastStatus(String broadcast) {
        return broadcasts.last(prefix + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    private void expandSaveAndLoad(Runnable setPlaylist) {
        // The playlist is seeded before expanding, since expansion works on it; the failure test
        // shows that expanding with a null playlist reports ERROR_EXPANDING.
        setPlaylist.run();
        handle(expandIntent("playlist.json"));
        assertEquals("sample", broadcasts.last(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("playlist.json", broadcasts.last(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("Sample", AudioService.getPlaylist().name);
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files);
        // One track is expected per entry of the files array.
        assertEquals(files.length, AudioService.getPlaylist().tracks.size());

        // LOAD reads back the file the expand step just saved, so the loop checks that URLs and
        // titles survive the round trip in order.
        handle(intent("LOAD", "playlist.json"));
        assertEquals("sample", broadcasts.last(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = AudioService.getPlaylist();
        String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_titles);
        assertEquals(files.length, loaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], loaded.tracks.get(i).url);
            assertEquals(titles[i], loaded.tracks.get(i).title);
        }
        // The author comes from sample(), not from the resources, so this checks that saving and
        // loading keep fields set before expansion.
        assertEquals("Someone", loaded.author);
    }

    /**
     * The id "sample" and the name "Sample" are the values the expand and load assertions expect.
     */
    private static Playlist sample() {
        Playlist playlist = new Playlist("sample", "Sample");
        playlist.author = "Someone";
        return playlist;
    }

    @Test
    public void manager1590857301ExpandsSavesAndLoads() {
        use(Audioplayer_1590857301_bea516a41d_PlaylistManager.class, "1590857301_bea516a41d");
        // Each generated class exposes either setLoadedPlaylist or setCurrentPlaylist, so each
        // test calls the setter its class has.
        expandSaveAndLoad(() -> Audioplayer_1590857301_bea516a41d_PlaylistManager.setLoadedPlaylist(sample()));
    }

    @Test
    public void manager1590857303ExpandsSavesAndLoads() {
        use(Audioplayer_1590857303_6e5ed93bc4_PlaylistManager.class, "1590857303_6e5ed93bc4");
        expandSaveAndLoad(() -> Audioplayer_1590857303_6e5ed93bc4_PlaylistManager.setCurrentPlaylist(sample()));
    }

    @Test
    public void manager1590857304ExpandsSavesAndLoads() {
        use(Audioplayer_1590857304_b66d7ea081_PlaylistManager.class, "1590857304_b66d7ea081");
        expandSaveAndLoad(() -> Audioplayer_1590857304_b66d7ea081_PlaylistManager.setLoadedPlaylist(sample()));
    }

    @Test
    public void manager1590857306ExpandsSavesAndLoads() {
        use(Audioplayer_1590857306_8b79678dc5_PlaylistManager.class, "1590857306_8b79678dc5");
        expandSaveAndLoad(() -> Audioplayer_1590857306_8b79678dc5_PlaylistManager.setCurrentPlaylist(sample()));
    }

    @Test
    public void failedLoadsExpandsAndSavesAreReported() throws Exception {
        use(Audioplayer_1590857304_b66d7ea081_PlaylistManager.class, "1590857304_b66d7ea081");
        handle(intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        Audioplayer_1590857304_b66d7ea081_PlaylistManager.setLoadedPlaylist(sample());
        handle(intent("SAVE", "old.json"));
        // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE, for example saved at t
        // and loaded at t+5, so the load reports STALE instead of loading.
        Thread.sleep(5);
        handle(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));

        // An empty filename is reported on the ERROR broadcast as ERROR_LOADING, not as NOT_FOUND
        // on PLAYLIST_NOT_LOADED.
        handle(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));

        handle(intent("SAVE", null));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));

        Audioplayer_1590857304_b66d7ea081_PlaylistManager.setLoadedPlaylist(null);
        handle(expandIntent("unused.json"));
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
        assertNull(broadcasts.last(prefix + "broadcast.PLAYLIST_EXPANDED"));

        // Clearing ensures the ERROR status and the absent PLAYLIST_LOADED checked below come only
        // from the cancel scenario.
        broadcasts.received.clear();
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager, intent("LOAD", "old.json")).create();
        // CANCEL is delivered through onStartCommand before handleIntent processes the queued
        // LOAD, so the load is expected to end as CANCELLED_LOADING.
        controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
        controller.handleIntent();
        Device.idle();
        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));
        assertNull(broadcasts.last(prefix + "broadcast.PLAYLIST_LOADED"));
    }
}
