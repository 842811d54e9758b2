/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome to in-process listeners as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static query
 * methods can read progress from any context without a service instance. The playlist being worked
 * on is kept in a static field shared by all instances: a load or an expand replaces it, and
 * expand and save read from it. A cancel request is caught in onStartCommand before it reaches the
 * queue, and it flags the file or expander currently in use.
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

public class Audioplayer_1590857303_6e5ed93bc4_PlaylistManager extends IntentService
{
    /**
     * Prefix for actions and broadcast names, returned with a trailing dot by getActionPrefix; it
     * also names the preferences file that holds the status.
     */
    private static final String ACTION_PREFIX
            = "com.lanlevan.dev502387.turque2020.Audioplayer_1590857303_6e5ed93bc4.PlaylistManager";
    /**
     * Extras use this shorter prefix, so an extra key never matches an action or broadcast name.
     */
    private static final String EXTRA_PREFIX = "com.lanlevan.dev502387.turque2020.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in the same process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    
    /**
     * Extra keys shared by incoming requests and outgoing broadcasts; FILENAME and PLAYLIST_ID
     * appear in both directions.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    
    private static final String STATUS_PREF_NAME = ACTION_PREFIX;
    private static final String STATUS_PREF_KEY = "STATUS";
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file or expander for the request now running, kept so that a cancel or onDestroy can
     * flag it while it works.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared in this class, so every request this instance
     * handles afterwards reports a cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so a playlist loaded or expanded by one service run stays available to later runs and
     * to the static getter.
     */
    private static Playlist currentPlaylist = null;
    
    public Audioplayer_1590857303_6e5ed93bc4_PlaylistManager()
    {
        // The name is given to the worker thread that IntentService creates.
        super("Audioplayer_1590857303_6e5ed93bc4_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any file that opens is read
     * whatever its age.
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1590857303_6e5ed93bc4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is cancelled, fails, is stale, is missing or cannot be read. Only
     * a stale file, a missing file or an IOException changes the status; on cancel or failure it
     * stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return playlist;
        }
        try {
            // The time is read before open so that the time spent opening does not count toward
            // the file's age.
            long currentTime = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if (playlistFile.isCancelled()) {
                return playlist;
            }
            if (playlistFile.isFailed()) {
                return playlist;
            }
            long fileTime = playlistFile.timestamp;
            long fileAge = currentTime - fileTime; // finding the file's age
            // With maxAgeMillis 86400000 (one day), a file stamped 90000000 ms ago gives an age
            // above the limit and is marked STALE without being read. A timestamp in the future
            // gives a negative age and is marked STALE as well.
            if (maxAgeMillis > 0L && (fileAge < 0 || fileAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent decides whether to
                // broadcast it or report a cancellation.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * The status is read from shared preferences rather than the field, so it reflects the most
     * recent run of any instance. The stored text must be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX + ".";
    }
    
    /**
     * This setter lets code outside the service choose which playlist a later save or expand will
     * use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or an empty or null filename is reported as ERROR_SAVING without touching
     * any file.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Every status change goes to both the field and preferences, so broadcastError's STATUS extra
     * and the static queries agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * The current status is sent as the STATUS extra so that receivers can tell which step failed.
     * A filename or id is added only when one is given.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status, so they can be asked before the service has started.
     * Like getStatus, they report whatever status was stored last.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager is set here, before any intent is handled, so every broadcast
        // helper can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A file is flagged only when no save is running, so a write in progress is not marked
        // cancelled by shutdown.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time, in the order they arrived. The status is
     * set at the start of each action so that the static queries show the work as in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a load that did produce a playlist is
                    // still reported as cancelled if a cancel arrived in the meantime.
                    if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Sent when loading gave no playlist and was not cancelled. STATUS carries
                        // STALE, NOT_FOUND, ERROR_LOADING or, after a file failure, LOADING.
                        Intent playListNotLoadedIntent = new Intent();
                        playListNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playListNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playListNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playListNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playListNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read from the static field once, so a change to it during
                // expansion does not affect this request.
                Playlist primary = currentPlaylist;
                if (primary == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                String primaryId = primary.id;
                // Four resource ids name string arrays that are read and passed to the expander in
                // the same order.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename extra still passes the empty-string test. If saving is
                // requested, it then ends in savePlaylist with ERROR_SAVING.
                boolean saveTargetPlaylist =
                        (!"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, primary.id);
                    expanded = null;
                    return;
                } else if (primary != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander is given the primary's id and name and also its author,
                        // image, description and category, so the expanded playlist keeps them.
                        expander = new Playlist.PlaylistExpander(primary.id, primary.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descsResId);
                            String[] trackTypes = res.getStringArray(typesResId);
                            expander.author = primary.author;
                            expander.imageUrl = primary.imageUrl;
                            expander.description = primary.description;
                            expander.category = primary.category;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }

                // A cancel that lands during build is detected here, and no expanded playlist is
                // broadcast or saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, primaryId);
                } else if (expanded != null) {
                    broadcastPlaylistExpanded(primary, expanded);
                    // The save runs only after the expanded broadcast has replaced currentPlaylist
                    // and set EXPANDED, and it then moves the status on to SAVING.
                    if (saveTargetPlaylist) {
                        savePlaylist(expanded, targetFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, primaryId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when the request is handled, not when it was
                // sent.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * AudioService is given the expanded playlist. currentPlaylist is replaced before sending, so
     * receivers read the expanded one too.
     */
    private void broadcastPlaylistExpanded(Playlist primary, Playlist expanded)
    {
        // The status becomes EXPANDED before AudioService and the receivers are told.
        if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    /**
     * The loaded playlist becomes the shared current one before the broadcast, which carries both
     * the filename and the playlist id.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel takes effect
     * at once instead of waiting behind the request it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first, so onHandleIntent sees a cancellation even if no file or
                // expander exists yet.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which flags any pending or running work again.
                stopSelf();
            }
        }
        // The cancel intent is still queued through super. It then reaches onHandleIntent, which
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
