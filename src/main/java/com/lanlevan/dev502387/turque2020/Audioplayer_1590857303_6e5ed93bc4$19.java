package com.lanlevan.dev502387.turque2020;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast instead of the info dialog.
 */
final class Audioplayer_1590857303_6e5ed93bc4$19 implements Runnable {

  final Audioplayer_1590857303_6e5ed93bc4 owner;

  Audioplayer_1590857303_6e5ed93bc4$19(Audioplayer_1590857303_6e5ed93bc4 audioplayer_1590857303_6e5ed93bc) {
    owner = audioplayer_1590857303_6e5ed93bc;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(
      owner,
      R.string.unable_to_get_track_info,
      1
    ).show();
  }
}
