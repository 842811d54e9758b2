package com.lanlevan.dev502387.turque2020;

/**
 * Takes a track's info, on the main thread, once it has been read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
