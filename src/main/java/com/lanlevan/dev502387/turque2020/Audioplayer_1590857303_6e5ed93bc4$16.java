package com.lanlevan.dev502387.turque2020;

/**
 * Download listener tied to one AudioItem. The result is handed to the owner together with that
 * item.
 */
final class Audioplayer_1590857303_6e5ed93bc4$16 implements Downloader.DownloadListener {

  final Audioplayer_1590857303_6e5ed93bc4 owner;

  final AudioItem item;

  Audioplayer_1590857303_6e5ed93bc4$16(
    Audioplayer_1590857303_6e5ed93bc4 audioplayer_1590857303_6e5ed93bc,
    AudioItem audioitem
  ) {
    owner = audioplayer_1590857303_6e5ed93bc;
    item = audioitem;
  }

  @Override
  public final void onResult(DownloadResult downloadresult) {
    Audioplayer_1590857303_6e5ed93bc4.access$3300(owner, item, downloadresult);
  }

  @Override
  public final void onStatus(String s, int i) {
    // Only statuses -3 and -1 replace owner.statusMessage; all others are ignored.
    if (i == -3 || i == -1) owner.statusMessage = s;
  }
}
