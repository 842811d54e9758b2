/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A load reads a
 * playlist file, rejects it if it is too old, and stores it in a static field that other classes
 * read through getCurrentPlaylist. An expand builds a new playlist from that field plus four
 * string-array resources, replaces the field, and can then save it. A save writes the current
 * playlist to a file. Each status change goes to a volatile field and to SharedPreferences, so the
 * static helpers can query progress without a service instance. Cancel intents are acted on in
 * onStartCommand on the main thread, which flags the file or expander object the worker is using.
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

public class Audioplayer_1590857306_8b79678dc5_PlaylistManager extends IntentService {

    /**
     * Namespaces the actions and broadcasts; with its trailing dot removed it also names the
     * SharedPreferences file shared by saveStatus and readStatus.
     */
    private static final String PREFIX = "com.lanlevan.dev502387.turque2020.Audioplayer_1590857306_8b79678dc5.PlaylistManager.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Default maximum file age when a load intent has no EXTRA_MAX_AGE_MILLISECS: 1000*60*60*24 =
     * 86,400,000 ms.
     */
    static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

    public static final String EXTRA_PLAYLIST_ID = "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.STATUS";

    /**
     * These four extras name string-array resources for expandPlaylist; a missing extra reads as
     * 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlevan.dev502387.turque2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast goes through this, so only receivers registered with LocalBroadcastManager
     * in this process get them.
     */
    private LocalBroadcastManager broadcastManager;

    /** The one classes use to get the current playlist */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) sets its state to CANCELLED
     * while the worker thread uses it; a new object is stored here by each load and save.
     */
    private volatile Playlist.PlaylistFile playlistIo;
    /**
     * Set by expandPlaylist and cancelled from the main thread the same way as playlistIo.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the value last given to setStatus; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent; checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelled;

    public Audioplayer_1590857306_8b79678dc5_PlaylistManager() {
        super("Audioplayer_1590857306_8b79678dc5_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every handler can use broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the file object is not marked cancelled, so a write under way is
        // left to finish; in other states a pending or running load is flagged.
        if(status != PlaylistStatus.SAVING) {
            if(playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
                playlistIo.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the service is restarted; such calls do
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent sends 0 here, which loadPlaylist treats as accepting a file of
                // any age.
                long playlistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if(filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, playlistAgeMillis);
                    // Check if we were cancelled
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // The cancel check runs before the null test, so a cancelled load reports
                        // CANCELLED_LOADING through the error broadcast even if a playlist was
                        // read, and currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return; // success
                    } else {
                        // EXTRA_STATUS carries the status loadPlaylist left, such as STALE for an
                        // old file, NOT_FOUND for a missing one, or LOADING when the file reports
                        // failure after open without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String intentPlaylistId = null;
                Playlist inPlaylist = null;
                // Expanding works on the static current playlist, so a load must have succeeded
                // (or setCurrentPlaylist been called) first; otherwise ERROR_EXPANDING is
                // broadcast with neither filename nor id.
                if((inPlaylist = getCurrentPlaylist()) == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                intentPlaylistId = inPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename lets the flag through, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist expandedPlaylist = expandPlaylist(inPlaylist, filesResId, titlesResId,
                        descriptionsResId, trackTypesResId);
                // expandPlaylist has already reported a cancel that came before it started.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) return;
                // Check if the expander was cancelled
                if (expander != null && expander.isCancelled()) {
                    // Catches a cancel that arrived while the expander was building.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, intentPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Send a broadcast telling receivers the expanded playlist is available
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                        // see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast; a failed save sends its own error
                        // broadcast and leaves the expanded playlist current.
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return; // success
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, intentPlaylistId);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; a null playlist or a null or empty filename gives
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Handled here because IntentService queues intents, so onHandleIntent would see the
            // cancel only after the running request finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service; onDestroy then repeats the cancel
                // checks.
                stopSelf();
            }
        }
        // Every intent, cancel included, is passed on and queued for onHandleIntent, whose cancel
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the value setStatus persisted under "STATUS"; returns UNKNOWN if nothing has been
     * written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name is PREFIX without its trailing dot, the same name saveStatus uses.
        SharedPreferences prefs = cw.getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Like the two helpers below, it reads the persisted status, which remains after the service
     * stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        boolean ret = false;
        PlaylistStatus status = readStatus(cw);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        boolean ret = false;
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper cw) {
        boolean ret = false;
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    /**
     * Builds an explicit load intent; the max age of 0 makes loadPlaylist accept the file
     * regardless of age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590857306_8b79678dc5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempts to load a playlist from file.  In case of failure or cancellation, the return value is null.
     * @param filename the file to load from
     * @param playlistAgeMillis maximum age of the file; 0 or less accepts any age
     * @return the loaded playlist or null
     */
    private Playlist loadPlaylist(String filename, long playlistAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before opening so a cancel from the main thread can mark it.
        playlistIo = new Playlist.PlaylistFile();
        if(playlistIo != null) {
            try {
                // The time is taken before open, so time spent opening is not counted in the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistIo.open(this, filename);
                if(!playlistIo.isCancelled() && !playlistIo.isFailed()) {
                    long fileAge = now - playlistIo.timestamp;
                    // Example: with a limit of 86,400,000 ms and a file stamped 90,000,000 ms
                    // before now, fileAge exceeds the limit, status becomes STALE and null is
                    // returned; a timestamp in the future gives a negative age and is also STALE.
                    if (playlistAgeMillis > 0 && (fileAge < 0 || fileAge > playlistAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistIo.readPlaylist(this);
                    // FRESH is set and AudioService notified before onHandleIntent checks for
                    // cancel and publishes the playlist.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        // Set here as well because the expand path calls savePlaylist without setting SAVING
        // first.
        setStatus(PlaylistStatus.SAVING);

        // While status is SAVING, onDestroy does not mark this object cancelled.
        playlistIo = new Playlist.PlaylistFile(playlist);
        if(playlistIo == null) return;
        try {
            playlistIo.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Builds a new playlist with the source's id, name and metadata plus tracks taken from four
     * string-array resources; cancel is checked only before starting, and the caller checks
     * expander.isCancelled afterwards.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlist.id);
        } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
                // Stored in the field before building so a cancel from the main thread can reach
                // it.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Description, image URL, author and category are copied from the source; id
                    // and name were passed to the constructor.
                    expander.description = playlist.description;
                    expander.imageUrl = playlist.imageUrl;
                    expander.author = playlist.author;
                    expander.category = playlist.category;

                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return expandedPlaylist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcasts sent right after use the new status.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')),
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus on another thread sees the new value
                // once this returns.
                editor.commit();
            }
        }
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * EXTRA_STATUS is the status at send time, so callers set the status before calling; filename
     * and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent only after a write that did not throw.
     */
    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
}
