package com.lanlevan.dev502387.turque2020;

/**
 * Gives the same dialog as the info callback with no track info: title and path from the item, all
 * else blank.
 */
final class Audioplayer_1590857303_6e5ed93bc4$18 implements Runnable {

  final Audioplayer_1590857303_6e5ed93bc4 owner;

  final AudioItem item;

  Audioplayer_1590857303_6e5ed93bc4$18(
    Audioplayer_1590857303_6e5ed93bc4 audioplayer_1590857303_6e5ed93bc,
    AudioItem audioitem
  ) {
    owner = audioplayer_1590857303_6e5ed93bc;
    item = audioitem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audioplayer_1590857303_6e5ed93bc4.access$5300(owner);
    // Unlike the info callback, access$5500 runs here before the fields are filled.
    Audioplayer_1590857303_6e5ed93bc4.access$5500(owner);
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoPath = item.path;
    Audioplayer_1590857303_6e5ed93bc4.access$5100(owner);
    owner.infoDialogRequested = true;
    owner.showDialog(2);
  }
}
