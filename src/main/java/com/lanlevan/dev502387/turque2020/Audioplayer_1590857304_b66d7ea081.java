/*
 * Presents the playlist as a grid of tracks, two per row. Taps go through a Downloader, whose
 * per-item listener either stores the downloaded path and starts AudioService, or reports the
 * failure with the URL last recorded by its status callback. Long presses show dialog 3 and then
 * build the info text from artist, album, genre and the track URL. That happens right away for a
 * track that is not downloaded, or after TrackInfo.read delivers; either way dialog 2 is rebuilt
 * and shown with the new text. The playlist is read and written through static accessors of the
 * matching manager class.
 */
package com.lanlevan.dev502387.turque2020;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Player: shows its playlist in a track grid. A tap downloads the track into the audio cache and
 * plays it, a long press shows the track's info.
 */
public class Audioplayer_1590857304_b66d7ea081 extends Activity implements TrackAdapter.OnTrackListener
{
    
    /**
     * Written only on STATUS_NO_STORAGE or STATUS_ERROR, by the listener of any track, so a
     * failure toast shows the most recent such URL, which may come from another download.
     */
    String failedMediaUrl;
    /**
     * The fields that composeTrackText turns into trackText; trackUrl holds the item's URL, not
     * its local path.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /** True while the info dialog is up. */
    boolean trackInfoReady;
    
    private String trackText = "";
    /**
     * Holds the TrackInfo read that was started last; a read still pending at onDestroy is
     * cancelled without interrupting it.
     */
    private AsyncTask<?, ?, ?> infoTask;
    private Downloader downloader;
    private PlayerPlaylist playlist;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        TrackAdapter adapter = new TrackAdapter(this);
        grid.setAdapter(adapter);
        setContentView(grid);
        downloader = new Downloader(this);
        // PlayerPlaylist gets the manager's prefix, this player's id and the adapter, while the
        // anonymous Store maps get and set onto the manager's static loaded-playlist accessors.
        playlist = new PlayerPlaylist(this, Audioplayer_1590857304_b66d7ea081_PlaylistManager.class,
            Audioplayer_1590857304_b66d7ea081_PlaylistManager.getPrefix(), "1590857304_b66d7ea081", adapter,
            new PlayerPlaylist.Store()
            {
                @Override
                public Playlist get()
                {
                    return Audioplayer_1590857304_b66d7ea081_PlaylistManager.getLoadedPlaylist();
                }
                
                @Override
                public void set(Playlist playlist)
                {
                    Audioplayer_1590857304_b66d7ea081_PlaylistManager.setLoadedPlaylist(playlist);
                }
            });
        // Loading starts last, after the Store and adapter are in place, with an intent that the
        // manager creates for playlist.getFilename().
        playlist.load(Audioplayer_1590857304_b66d7ea081_PlaylistManager.createLoadIntent(this, playlist.getFilename()));
    }
    
    @Override
    protected void onDestroy()
    {
        playlist.close();
        downloader.close();
        if (infoTask != null)
        {
            infoTask.cancel(false);
        }
        super.onDestroy();
    }
    
    @Override
    public void onTrackClick(AudioItem item)
    {
        // Only the URL goes to the Downloader; the listener keeps the item so that the result can
        // set its path.
        downloader.download(item.url, new TrackDownloadListener(this, item));
    }
    
    @Override
    public void onTrackLongClick(AudioItem item)
    {
        // Shown before either branch runs, so each of the three outcomes begins by removing it.
        showDialog(3);
        // The path stays empty until a download succeeds, so a track that is not downloaded gets
        // its dialog synchronously from NoTrackInfo.
        if (TextUtils.isEmpty(item.path))
        {
            new NoTrackInfo(this, item).run();
        } else
        {
            // The returned task is kept so that onDestroy can cancel it.
            infoTask = TrackInfo.read(item.path, new TrackInfoListener(this, item),
                new TrackInfoUnavailable(this));
        }
    }
    
    /**
     * A track's download result: the downloaded file is played, a failure is shown with its URL.
     */
    private void onTrackDownloaded(AudioItem audioItem, DownloadResult result)
    {
        if (result.path != null)
        {
            // Setting the path makes the next long press on this item read info from the file
            // instead of using NoTrackInfo.
            audioItem.path = result.path;
            AudioService.play(this, result.path);
        } else
        {
            // Example: STATUS_NO_STORAGE for URL B, followed by a result whose path is null,
            // formats unable_to_download with B.
            Toast.makeText(this, getString(R.string.unable_to_download, failedMediaUrl), Toast.LENGTH_LONG).show();
        }
    }
    
    /** The info read has ended. */
    private void finishInfoRequest()
    {
        infoTask = null;
    }
    
    /** Puts the filled info fields into the text that dialog 2 shows. */
    private void composeTrackText()
    {
        trackText = TrackInfo.describe(trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
    }
    
    /** Drops the last info dialog, so that dialog 2 is built again with the new info. */
    private void resetInfoDialog()
    {
        removeDialog(2);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Every dialog id is offered to TrackInfo.createDialog with the current title and text; a
        // null return falls back to the Activity default, and the lambda clears trackInfoReady.
        Dialog dialog = TrackInfo.createDialog(this, id, trackTitle, trackText, shown -> trackInfoReady = false);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }
    
    private static final class TrackDownloadListener implements Downloader.DownloadListener
    {
        
        final Audioplayer_1590857304_b66d7ea081 owner;
        final AudioItem audioItem;
        
        TrackDownloadListener(Audioplayer_1590857304_b66d7ea081 activity, AudioItem item)
        {
            owner = activity;
            audioItem = item;
        }
        
        @Override
        public final void onResult(final DownloadResult result)
        {
            owner.onTrackDownloaded(audioItem, result);
        }
        
        @Override
        public final void onStatus(final String mediaUrl, final int code)
        {
            // remember the URL for the codes STATUS_NO_STORAGE and STATUS_ERROR
            if (code == Downloader.STATUS_NO_STORAGE || code == Downloader.STATUS_ERROR)
            {
                owner.failedMediaUrl = mediaUrl;
            }
        }
    }
    
    private static final class TrackInfoListener implements InfoCallback
    {
        final Audioplayer_1590857304_b66d7ea081 owner;
        final AudioItem audioItem;
        
        TrackInfoListener(Audioplayer_1590857304_b66d7ea081 activity, AudioItem item)
        {
            owner = activity;
            audioItem = item;
        }
        
        @Override
        public final void onTrackInfo(final TrackInfo result)
        {
            owner.removeDialog(3);
            owner.finishInfoRequest();
            owner.trackTitle = audioItem.title;
            // With a null result, artist, album and genre become empty rather than keeping the
            // previous track's values.
            if (result != null)
            {
                owner.trackArtist = result.artist;
                owner.trackAlbum = result.album;
                owner.trackGenre = result.genre;
            } else
            {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            // The comment is always blank, and the URL rather than the local path goes into the
            // text.
            owner.trackComment = "";
            owner.trackUrl = audioItem.url;
            owner.composeTrackText();
            // Set before resetInfoDialog and showDialog(2) run, so both see the info as ready.
            owner.trackInfoReady = true;
            owner.resetInfoDialog();
            owner.showDialog(2);
        }
    }
    
    /**
     * Shows dialog 2 with only title and URL, blanking every other field. Unlike TrackInfoListener,
     * resetInfoDialog runs before trackInfoReady is set.
     */
    private static final class NoTrackInfo implements Runnable
    {
        final Audioplayer_1590857304_b66d7ea081 owner;
        final AudioItem audioItem;
        
        NoTrackInfo(Audioplayer_1590857304_b66d7ea081 activity, AudioItem item)
        {
            owner = activity;
            audioItem = item;
        }
        
        @Override
        public final void run()
        {
            // Dialog 3 comes down and infoTask is cleared even though this branch started no task.
            owner.removeDialog(3);
            owner.finishInfoRequest();
            owner.resetInfoDialog();
            owner.trackTitle = audioItem.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            // With every other info field blank, only the title and the URL carry values into the
            // text.
            owner.trackUrl = audioItem.url;
            owner.composeTrackText();
            owner.trackInfoReady = true;
            owner.showDialog(2);
        }
    }
    
    private static final class TrackInfoUnavailable implements Runnable
    {
        
        final Audioplayer_1590857304_b66d7ea081 owner;
        
        TrackInfoUnavailable(Audioplayer_1590857304_b66d7ea081 activity)
        {
            owner = activity;
        }
        
        @Override
        public final void run()
        {
            // No fields change and dialog 2 is not shown; infoTask is not cleared here, so the
            // finished task stays referenced until the next info request or onDestroy.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
