/*
 * An IntentService that loads a playlist from a file, expands the loaded playlist with tracks
 * taken from string-array resources, and saves a playlist back to a file, reporting each result
 * through local broadcasts. Each queued intent runs in onHandleIntent on the worker thread, one at
 * a time, while cancel requests are caught earlier in onStartCommand on the main thread; the
 * volatile fields carry state between those threads. The current playlist lives in a static field,
 * so LOAD fills it, EXPAND reads and replaces it, and SAVE writes it. Every status change is also
 * persisted to SharedPreferences, so the static query methods can read it without a service
 * instance.
 */
package com.lanlevan.dev502387.turque2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590857301_bea516a41d_PlaylistManager extends IntentService {
    /**
     * Intents with these actions are queued and handled in onHandleIntent; CANCEL is acted on in
     * onStartCommand before it reaches the queue.
     */
    public static final String ACTION_LOAD =
        "com.lanlevan.dev502387.turque2020.Audioplayer_1590857301_bea516a41d.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.lanlevan.dev502387.turque2020.Audioplayer_1590857301_bea516a41d.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.lanlevan.dev502387.turque2020.Audioplayer_1590857301_bea516a41d.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.lanlevan.dev502387.turque2020.Audioplayer_1590857301_bea516a41d.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them,
     * and each one carries CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED = "com.lanlevan.dev502387.turque2020" +
        ".Audioplayer_1590857301_bea516a41d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.lanlevan.dev502387.turque2020" +
        ".Audioplayer_1590857301_bea516a41d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.lanlevan.dev502387.turque2020" +
        ".Audioplayer_1590857301_bea516a41d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.lanlevan.dev502387.turque2020" +
        ".Audioplayer_1590857301_bea516a41d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.lanlevan.dev502387.turque2020" +
        ".Audioplayer_1590857301_bea516a41d.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.lanlevan.dev502387.turque2020" +
        ".PlaylistManager.extra.FILENAME";
    /**
     * Each RES_ID extra holds the id of a string array that EXPAND reads; a missing extra defaults
     * to 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.lanlevan.dev502387.turque2020" +
        ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lanlevan.dev502387.turque2020" +
        ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlevan.dev502387.turque2020" +
        ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlevan.dev502387.turque2020" +
        ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less accepts a file of any age; when the extra is absent, LOAD uses 86400000
     * ms (one day).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanlevan.dev502387.turque2020" +
        ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.lanlevan.dev502387.turque2020" +
        ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.lanlevan.dev502387.turque2020" +
        ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlevan.dev502387.turque2020" +
        ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file where setStatus stores the status under the key "STATUS".
     */
    private static final String PREFS_NAME =
        "com.lanlevan.dev502387.turque2020.Audioplayer_1590857301_bea516a41d.PlaylistManager";

    /**
     * Returns the name with a trailing dot, while readStatus and saveStatus use PREFS_NAME without
     * the dot.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; it is written only on the worker thread.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset in this class, so once set it holds for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast method needs onCreate to have run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1590857301_bea516a41d_PlaylistManager() {
        super("Audioplayer_1590857301_bea516a41d_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1590857301_bea516a41d_PlaylistManager.loadedPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audioplayer_1590857301_bea516a41d_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist and sets FRESH, or returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING; if the file ends up cancelled or failed without throwing, null is returned
     * and the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgePlaylistMillis) {
        try {
            playlistFile = new Playlist.PlaylistFile();
            if (playlistFile != null) {
                // The time is taken before open, so the time spent opening does not add to the
                // age.
                long current = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: with a maximum of 86400000 and a timestamp 90000000 ms in the past,
                    // age 90000000 exceeds the limit and the status becomes STALE; a timestamp in
                    // the future gives a negative age, which only a non-positive maximum accepts.
                    long age = current - playlistFile.timestamp;

                    // A non-positive maximum age accepts a playlist of any age
                    if ((maxAgePlaylistMillis <= 0) || ((age >= 0) && (age <= maxAgePlaylistMillis))) {
                        Playlist playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }

        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String stat = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(stat);
            }
        }

        return status;
    }

    /**
     * The field feeds the EXTRA_STATUS of broadcasts, and the stored copy feeds the static query
     * methods.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread; its boolean result is
                // ignored.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so each caller calls setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file is left running so an in-progress write is not cut off; an active
        // expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null)
                && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if ((expander != null)
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L
                );
                // A null filename is left out of the error broadcast, while an empty one is
                // included as "".
                if ((filename != null) && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // A cancel from any source (the flag, the file state or the expander) turns even a
                // successfully read playlist into CANCELLED_LOADING plus an ERROR broadcast.
                if ((!cancelled)
                    && ((playlistFile == null) || !playlistFile.isCancelled())
                    && ((expander == null) || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getLoadedPlaylist sees
                        // the new playlist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND,
                        // ERROR_LOADING or LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist loaded earlier in this process; without one it reports
                // ERROR_EXPANDING and stops.
                Playlist playlist = getLoadedPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the extra says; a null filename gets
                // past this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename))
                                                 && intent.getBooleanExtra(
                                                     EXTRA_SAVE_AFTER_EXPANDING,
                                                     false
                                                 );
                Playlist expandedPlaylist;
                // This flag is true only if a CANCEL reached onStartCommand earlier on this
                // instance.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // A res id left at its default 0 is not a valid resource id, so
                            // getStringArray throws Resources.NotFoundException.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copies the loaded playlist's metadata so the expanded playlist keeps
                            // it.
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.album = playlist.album;
                            expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = expander.addTracks(
                                files,
                                titles,
                                descriptions,
                                trackTypes
                                        ).build();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                else {
                    expandedPlaylist = null;
                }

                // The expander can be cancelled from the main thread by onStartCommand or
                // onDestroy while addTracks or build runs.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also replaces
                        // loadedPlaylist just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Runs on the same worker thread after the broadcast, moving the status
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set before anything else so that onDestroy leaves the file alone; savePlaylist
                // sets SAVING again once its inputs pass the checks.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename ends with ERROR_SAVING and an ERROR
        // broadcast, and no file is created.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any file left from a load, so onDestroy and onStartCommand act on this write.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
    }

    /**
     * These queries read the stored status, so they reflect the last status any instance wrote,
     * even when no service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service, which leads to onDestroy.
                stopSelf();
            }

        }

        // The superclass queues the intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
