/*
 * Runs each of the three player activities end to end under Robolectric. One AudioServer serves
 * the shipped playlist on port 8765 for the whole class, Device runs the services each player
 * starts, and the media shadows are primed for the paths the tracks get once cached. exercise
 * checks the grid's titles, that a tap plays the first track's cached file through AudioService's
 * player, that a long press shows a dialog titled with the track and holding only that track's
 * metadata, and that an unreadable third track ends in a toast.
 */
package com.lanlevan.dev502387.turque2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Static, so one server on the fixed port serves every test in the class.
     */
    private static AudioServer server;
    private ActivityController<? extends Activity> controller;
    private String cachedMorning;

    @BeforeClass
    public static void serveTracks() throws Exception {
        // The shipped playlist's tracks are on this port.
        server = new AudioServer(8765);
    }

    @AfterClass
    public static void stopServing() {
        server.close();
    }

    @Before
    public void setUp() {
        Device.boot();
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files);
        // A map with room for one is used only to compute paths; the check on the played data
        // source holds only if these match the paths the players' cache uses.
        AudioCacheMap paths = new AudioCacheMap(1, null);
        cachedMorning = paths.createPath(files[0]);
        // What the device's media framework knows of the served files once they are cached.
        for (String file : files) {
            // Each cached path is registered with a duration of 1000 and no preparation delay, so
            // the shadow player knows the file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths.createPath(file)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Only the first track has an artist, which lets the second track's dialog be checked for
        // not showing it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(paths.createPath(files[0])), MediaMetadataRetriever.METADATA_KEY_ARTIST, "First Artist");
        // Reading the third track's metadata throws, which sends the players down the failure path
        // that shows the toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(paths.createPath(files[2])), new IllegalArgumentException("unreadable"));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        // Stops the services Device kept running, so the next test starts with a fresh
        // AudioService.
        Device.shutdown();
    }

    private RecyclerView start(Class<? extends Activity> player) {
        controller = Robolectric.buildActivity(player).setup();
        Device.runStartedServices();
        // The grid is the first child of the activity's content view.
        return (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void tap(RecyclerView grid, int position, boolean longPress) {
        if (longPress) grid.getChildAt(position).performLongClick();
        else grid.getChildAt(position).performClick();
        // Runs any service the tap started before the caller asserts on its effects.
        Device.runStartedServices();
    }

    private void exercise(Class<? extends Activity> player) {
        RecyclerView grid = start(player);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        // Compares the string form of the titles of the rows laid out on screen.
        assertEquals(titles.toString(), "[Morning, River, Evening]");

        tap(grid, 0, false);
        // The tap started AudioService, which Device keeps running; its player field is the media
        // player under test.
        ShadowMediaPlayer played = shadowOf(Device.service(AudioService.class).player);
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        assertEquals(DataSource.toDataSource(cachedMorning), played.getDataSource());

        tap(grid, 0, true);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Morning", shadowOf(info).getTitle().toString());
        assertTrue(shadowOf(info).getMessage().toString().contains("First Artist"));

        tap(grid, 1, true);
        info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("River", shadowOf(info).getTitle().toString());
        // The second track's dialog must not carry over the first track's artist.
        assertFalse(shadowOf(info).getMessage().toString().contains("First Artist"));

        tap(grid, 2, false);
        // The third track is tapped first, and its long press must then toast
        // unable_to_get_track_info.
        tap(grid, 2, true);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each test runs the same exercise against one player class.
     */
    @Test
    public void player1590857303ShowsDownloadsPlaysAndTellsTrackInfo() {
        exercise(Audioplayer_1590857303_6e5ed93bc4.class);
    }

    @Test
    public void player1590857304ShowsDownloadsPlaysAndTellsTrackInfo() {
        exercise(Audioplayer_1590857304_b66d7ea081.class);
    }

    @Test
    public void player1590857306ShowsDownloadsPlaysAndTellsTrackInfo() {
        exercise(Audioplayer_1590857306_8b79678dc5.class);
    }
}
