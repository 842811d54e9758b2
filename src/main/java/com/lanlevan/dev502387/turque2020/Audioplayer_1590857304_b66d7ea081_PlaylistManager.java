/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, handling one
 * intent at a time. Each step stores its status in private SharedPreferences and announces its
 * result through local broadcasts. A load reads a playlist file and accepts it only within a
 * maximum age. An expand builds a larger playlist from four string-array resources plus the last
 * loaded playlist, and can save it afterwards. The static loadedPlaylist links these steps, while
 * a cancel intent, caught in onStartCommand on the main thread, marks the active reader or
 * expander cancelled through shared volatile fields.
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
import java.util.concurrent.TimeUnit;

public class Audioplayer_1590857304_b66d7ea081_PlaylistManager extends IntentService {

    /**
     * Serves both as the SharedPreferences file name and as the prefix of every action and
     * broadcast name below, so receivers can match them through getPrefix.
     */
    private static final String PREFS_FILE =
            "com.lanlevan.dev502387.turque2020.Audioplayer_1590857304_b66d7ea081.PlaylistManager";

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when the preferences or the key
     * are absent. It needs no running service, so after the service stops it still reports the
     * final status of the last instance. A stored string that is not a PlaylistStatus constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                STATUS_KEY,
                PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    private static final String ACTION_LOAD =
            PREFS_FILE + ".action.LOAD";

    private static final String ACTION_SAVE =
            PREFS_FILE + ".action.SAVE";

    private static final String ACTION_EXPAND =
            PREFS_FILE + ".action.EXPAND";

    private static final String ACTION_CANCEL =
            PREFS_FILE + ".action.CANCEL";

    private static final String PLAYLIST_LOADED_ACTION =
            PREFS_FILE + ".broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED_ACTION =
            PREFS_FILE + ".broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_SAVED_ACTION =
            PREFS_FILE + ".broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_EXPANDED_ACTION =
            PREFS_FILE + ".broadcast.PLAYLIST_EXPANDED";

    private static final String ERROR_ACTION =
            PREFS_FILE + ".broadcast.ERROR";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * One day, 86,400,000 ms, used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = TimeUnit.DAYS.toMillis(1);

    public static final String EXTRA_FILENAME =
        "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
        "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
        "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID =
        "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set whenever a load or expand succeeds and by setLoadedPlaylist, and read by EXPAND and SAVE
     * as their input. Being static, it outlives a single service instance for as long as the
     * process lives.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only set to true, by a cancel intent. After that, each later load or expand on this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1590857304_b66d7ea081_PlaylistManager() {
        super("Audioplayer_1590857304_b66d7ea081_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted.
     */
    static Intent createLoadIntent(Context ctx,
                                   String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
            Audioplayer_1590857304_b66d7ea081_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,
            playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the file opens and its timestamp is within
     * maxAgeMillis; otherwise it returns null with a status explaining why. If open reports
     * cancelled or failed, no status is set here, so the caller still sees LOADING.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        Playlist result = null;
        playlistIo = new Playlist.PlaylistFile();
        if (playlistIo != null) {
            try {
                // Taken before open, so the time spent opening does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistIo.open(this, playlistFile);
                if ( !(playlistIo.isCancelled() ||
                       playlistIo.isFailed()) ) {
                    long fileAgeMillis = now - playlistIo.timestamp;
                    // Example: a max age of 86,400,000 and a file written 2 hours earlier give an
                    // age of 7,200,000, which passes, so the status is FRESH. A timestamp in the
                    // future gives a negative age, so the status is STALE.
                    if (maxAgeMillis <= 0 ||
                        fileAgeMillis >= 0L &&
                        fileAgeMillis <= maxAgeMillis) {
                        result = playlistIo.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation. A playlist read just before a cancel therefore still
                        // reaches it, even though no loaded broadcast follows.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private static final String STATUS_KEY = "STATUS";

    /**
     * commit writes synchronously, so a readStatus on any thread sees the new value once this
     * returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field, which broadcastError and onDestroy read, in step with the stored
     * copy; assigning the field alone would leave readStatus behind.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * The playlist goes into the static field before sending, so a receiver calls
     * getLoadedPlaylist to get it; the intent carries only its id. The playlist must be non-null.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its name string; a receiver turns it back with PlaylistStatus.valueOf.
     */
    private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field, so callers call setStatus first. Null filename or id extras
     * are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getPrefix() {
        return PREFS_FILE + ".";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null or empty filename or a null playlist with ERROR_SAVING. Otherwise it moves
     * through SAVING to SAVED or ERROR_SAVING, each with its broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
            filename == null ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
        }
        // Replacing playlistIo makes onDestroy and the cancel path act on this writer.
        playlistIo = new Playlist.PlaylistFile(playlist);
        if (playlistIo != null) {
            try {
                playlistIo.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * These checks read the stored status rather than the instance field, so they work from any
     * context and across service instances.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audioplayer_1590857304_b66d7ea081_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return Audioplayer_1590857304_b66d7ea081_PlaylistManager.readStatus(ctx) ==
               PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audioplayer_1590857304_b66d7ea081_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this, so broadcasts require onCreate to have run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The playlist file is cancelled by setting its state. A write in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING && //no cancel when saving
            playlistIo != null &&
            (playlistIo.isRunning() ||
             playlistIo.isPending())) {
            playlistIo.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the file above.
        if (expander != null) {
            if (expander.isRunning() ||
                expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, and dispatches on the action.
     * Cancellation is seen only through the fields set by onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename check, so isLoadingOrExpanding reports true for the
                // whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                             DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals wins over a loaded result, so a cancelled load
                // never stores or broadcasts its playlist.
                if (cancelled ||
                    (playlistIo != null && playlistIo.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else {
                        // The status carried here is NOT_FOUND, STALE or ERROR_LOADING, or still
                        // LOADING when open reported cancelled or failed.
                        broadcastPlaylistNotLoaded(filename, this.status);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The input is whatever load or expand last stored, so an earlier expanded
                // playlist can be expanded again.
                Playlist playlist = loadedPlaylist; //playlist not expanded
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra defaults to 0, which is not a valid resource id, so callers
                    // must supply all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test. Example: a null filename with the flag set
                    // gives saveAfterExpanding true, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(saveFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Also stored in the field, so onStartCommand and onDestroy can cancel
                            // this build while it runs.
                            Playlist.PlaylistExpander expander = this.expander = new
                                Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;

                                // The four arrays are passed in the same order as their resource
                                // ids.
                                expandedPlaylist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a build cancelled midway
                    // reports CANCELLED_EXPANDING even when it returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order matters: AudioService is told first, then the broadcast
                        // replaces loadedPlaylist, then the save writes the expanded playlist. The
                        // status moves from EXPANDED through SAVING to SAVED.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no loaded playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // This is either the loaded playlist or the last expanded one, whichever was
                // stored most recently.
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) { }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel takes effect at once instead of
     * waiting behind the intent being handled. The intent still goes to super afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    // Unlike onDestroy, this marks the file cancelled even during a save.
                    playlistIo.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
