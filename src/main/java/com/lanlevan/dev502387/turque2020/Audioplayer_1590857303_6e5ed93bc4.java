/*
 * Shows a playlist in a two-column track grid. A tap passes the track URL to a Downloader with a
 * listener bound to that item, which plays the downloaded file or shows a toast. A long press
 * shows dialog 3, then fills the info fields either at once, when the track has no path, or
 * through a TrackInfo read. Each outcome removes dialog 3, and the two outcomes that fill the
 * fields rebuild and show dialog 2. The current playlist lives in the manager class's static
 * accessors, reached through a PlayerPlaylist.Store.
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
public class Audioplayer_1590857303_6e5ed93bc4 extends Activity implements TrackAdapter.OnTrackListener {

  /**
   * Shared by every download: it holds the URL from the latest STATUS_NO_STORAGE or STATUS_ERROR
   * report, whichever track sent it, and that URL is what the failure toast shows.
   */
  String failedMediaUrl;
  /**
   * Inputs of composeInfoText, written by the info callbacks just before dialog 2 is rebuilt.
   */
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoPath;
  /** True while the info dialog is up. */
  boolean infoDialogRequested;

  private String infoText = "";
  /**
   * Set only when a TrackInfo read is started and cleared by finishInfoRequest; onDestroy cancels
   * whatever is still held.
   */
  private AsyncTask<?, ?, ?> infoTask;
  private Downloader downloader;
  private PlayerPlaylist playlist;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RecyclerView grid = new RecyclerView(this);
    grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
    TrackAdapter adapter = new TrackAdapter(this);
    grid.setAdapter(adapter);
    setContentView(grid);
    downloader = new Downloader(this);
    // The Store lets PlayerPlaylist read and replace the playlist held statically by the manager
    // class.
    playlist = new PlayerPlaylist(
      this,
      Audioplayer_1590857303_6e5ed93bc4_PlaylistManager.class,
      Audioplayer_1590857303_6e5ed93bc4_PlaylistManager.getActionPrefix(),
      "1590857303_6e5ed93bc4",
      adapter,
      new PlayerPlaylist.Store() {
        @Override
        public Playlist get() {
          return Audioplayer_1590857303_6e5ed93bc4_PlaylistManager.getCurrentPlaylist();
        }

        @Override
        public void set(Playlist playlist) {
          Audioplayer_1590857303_6e5ed93bc4_PlaylistManager.setCurrentPlaylist(playlist);
        }
      }
    );
    // Loading starts only after the grid, adapter and playlist exist, with an intent built for the
    // file name that PlayerPlaylist reports.
    playlist.load(Audioplayer_1590857303_6e5ed93bc4_PlaylistManager.newLoadIntent(this, playlist.getFilename()));
  }

  @Override
  protected void onDestroy() {
    playlist.close();
    downloader.close();
    if (infoTask != null) infoTask.cancel(false);
    super.onDestroy();
  }

  @Override
  public void onTrackClick(AudioItem item) {
    // Each tap makes a new listener tied to this item, so the result updates the item that was
    // tapped.
    downloader.download(item.url, new TrackDownloadListener(this, item));
  }

  @Override
  public void onTrackLongClick(AudioItem item) {
    // Dialog 3 stays up until NoTrackInfo, TrackInfoListener or TrackInfoUnavailable removes it.
    showDialog(3);
    // An empty path, which is the AudioItem default, leaves no file to read, so the fields are
    // filled at once and no task is started.
    if (TextUtils.isEmpty(item.path)) {
      new NoTrackInfo(this, item).run();
    } else {
      infoTask = TrackInfo.read(
        item.path,
        new TrackInfoListener(this, item),
        new TrackInfoUnavailable(this)
      );
    }
  }

  /**
   * A track's download result: the downloaded file is played, a failure is shown.
   */
  private void onTrackDownloaded(AudioItem item, DownloadResult result) {
    if (result.path != null) {
      // Storing the path lets a later long press read the downloaded file's info.
      item.path = result.path;
      AudioService.play(this, result.path);
    } else {
      // Example: a STATUS_ERROR for URL A, followed by a result with a null path, shows this toast
      // with A.
      Toast.makeText(this, getString(R.string.unable_to_download, failedMediaUrl), Toast.LENGTH_LONG).show();
    }
  }

  /** The info read has ended. */
  private void finishInfoRequest() {
    infoTask = null;
  }

  /** Puts the filled info fields into the text that dialog 2 shows. */
  private void composeInfoText() {
    infoText = TrackInfo.describe(infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
  }

  /** Drops the last info dialog, so that dialog 2 is built again with the new info. */
  private void resetInfoDialog() {
    removeDialog(2);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // TrackInfo.createDialog builds the dialog for the id from the current title and text, and its
    // listener clears infoDialogRequested; a null return falls back to the platform default.
    Dialog dialog = TrackInfo.createDialog(this, id, infoTitle, infoText, shown -> infoDialogRequested = false);
    return dialog != null ? dialog : super.onCreateDialog(id);
  }

  private static final class TrackDownloadListener implements Downloader.DownloadListener {

    final Audioplayer_1590857303_6e5ed93bc4 owner;

    final AudioItem item;

    TrackDownloadListener(
      Audioplayer_1590857303_6e5ed93bc4 activity,
      AudioItem audioItem
    ) {
      owner = activity;
      item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
      owner.onTrackDownloaded(item, result);
    }

    @Override
    public final void onStatus(String mediaUrl, int code) {
      // Only STATUS_NO_STORAGE and STATUS_ERROR replace owner.failedMediaUrl; all others are
      // ignored.
      if (code == Downloader.STATUS_NO_STORAGE || code == Downloader.STATUS_ERROR) owner.failedMediaUrl = mediaUrl;
    }
  }

  private static final class TrackInfoListener implements InfoCallback {

    final Audioplayer_1590857303_6e5ed93bc4 owner;

    final AudioItem item;

    TrackInfoListener(
      Audioplayer_1590857303_6e5ed93bc4 activity,
      AudioItem audioItem
    ) {
      owner = activity;
      item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      owner.removeDialog(3);
      owner.finishInfoRequest();
      owner.infoTitle = item.title;
      // A null info blanks artist, album and genre instead of keeping the previous track's values.
      if (info != null) {
        owner.infoArtist = info.artist;
        owner.infoAlbum = info.album;
        owner.infoGenre = info.genre;
      } else {
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
      }
      // The comment is always blank, and infoPath holds the local file path, so the text shown in
      // dialog 2 carries the path.
      owner.infoComment = "";
      owner.infoPath = item.path;
      owner.composeInfoText();
      // The flag is raised before the dialog is rebuilt and shown; the dialog's listener lowers it
      // again.
      owner.infoDialogRequested = true;
      owner.resetInfoDialog();
      owner.showDialog(2);
    }
  }

  /**
   * Runs synchronously from onTrackLongClick, so dialog 3 is shown and removed within the same
   * call.
   */
  private static final class NoTrackInfo implements Runnable {

    final Audioplayer_1590857303_6e5ed93bc4 owner;

    final AudioItem item;

    NoTrackInfo(
      Audioplayer_1590857303_6e5ed93bc4 activity,
      AudioItem audioItem
    ) {
      owner = activity;
      item = audioItem;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.finishInfoRequest();
      // Unlike the info callback, resetInfoDialog runs here before the fields are filled.
      owner.resetInfoDialog();
      owner.infoTitle = item.title;
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
      owner.infoComment = "";
      // This runs only for tracks without a path, so infoPath is empty here.
      owner.infoPath = item.path;
      owner.composeInfoText();
      owner.infoDialogRequested = true;
      owner.showDialog(2);
    }
  }

  private static final class TrackInfoUnavailable implements Runnable {

    final Audioplayer_1590857303_6e5ed93bc4 owner;

    TrackInfoUnavailable(Audioplayer_1590857303_6e5ed93bc4 activity) {
      owner = activity;
    }

    @Override
    public final void run() {
      // The info fields and infoTask are left as they were, and dialog 2 is not shown; only the
      // toast reports the failure.
      owner.removeDialog(3);
      Toast.makeText(
        owner,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG
      ).show();
    }
  }
}
