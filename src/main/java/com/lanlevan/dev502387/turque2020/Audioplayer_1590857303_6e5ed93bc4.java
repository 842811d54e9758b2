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

  String statusMessage;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoPath;
  /** True while the info dialog is up. */
  boolean infoDialogRequested;

  private String infoText = "";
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
    downloader.download(item.url, new Audioplayer_1590857303_6e5ed93bc4$16(this, item));
  }

  @Override
  public void onTrackLongClick(AudioItem item) {
    showDialog(3);
    if (TextUtils.isEmpty(item.path)) {
      new Audioplayer_1590857303_6e5ed93bc4$18(this, item).run();
    } else {
      infoTask = TrackInfo.read(
        item.path,
        new Audioplayer_1590857303_6e5ed93bc4$17(this, item),
        new Audioplayer_1590857303_6e5ed93bc4$19(this)
      );
    }
  }

  /**
   * A track's download result: the downloaded file is played, a failure is shown.
   */
  private void onTrackDownloaded(AudioItem item, DownloadResult result) {
    if (result.path != null) {
      item.path = result.path;
      AudioService.play(this, result.path);
    } else {
      Toast.makeText(this, getString(R.string.unable_to_download, statusMessage), Toast.LENGTH_LONG).show();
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
    Dialog dialog = TrackInfo.createDialog(this, id, infoTitle, infoText, shown -> infoDialogRequested = false);
    return dialog != null ? dialog : super.onCreateDialog(id);
  }

  static void access$3300(Audioplayer_1590857303_6e5ed93bc4 owner, AudioItem item, DownloadResult result) {
    owner.onTrackDownloaded(item, result);
  }

  static void access$5300(Audioplayer_1590857303_6e5ed93bc4 owner) {
    owner.finishInfoRequest();
  }

  static void access$5100(Audioplayer_1590857303_6e5ed93bc4 owner) {
    owner.composeInfoText();
  }

  static void access$5500(Audioplayer_1590857303_6e5ed93bc4 owner) {
    owner.resetInfoDialog();
  }
}
