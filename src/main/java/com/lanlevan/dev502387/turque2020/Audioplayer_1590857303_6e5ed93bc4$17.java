package com.lanlevan.dev502387.turque2020;

/**
 * Track info callback for one item. It fills the owner's info fields and swaps dialog 3 for dialog
 * 2.
 */
final class Audioplayer_1590857303_6e5ed93bc4$17 implements InfoCallback {

  final Audioplayer_1590857303_6e5ed93bc4 owner;

  final AudioItem item;

  Audioplayer_1590857303_6e5ed93bc4$17(
    Audioplayer_1590857303_6e5ed93bc4 audioplayer_1590857303_6e5ed93bc,
    AudioItem audioitem
  ) {
    owner = audioplayer_1590857303_6e5ed93bc;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    owner.removeDialog(3);
    Audioplayer_1590857303_6e5ed93bc4.access$5300(owner);
    owner.infoTitle = item.title;
    // Null track info gives blank artist, album and genre, so values from an earlier item never
    // carry over.
    if (trackinfo != null) {
      owner.infoArtist = trackinfo.artist;
      owner.infoAlbum = trackinfo.album;
      owner.infoGenre = trackinfo.genre;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    owner.infoComment = "";
    owner.infoPath = item.path;
    Audioplayer_1590857303_6e5ed93bc4.access$5100(owner);
    owner.infoDialogRequested = true;
    Audioplayer_1590857303_6e5ed93bc4.access$5500(owner);
    owner.showDialog(2);
  }
}
