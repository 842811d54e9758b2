package com.lanlevan.dev502387.turque2020;

import android.os.Environment;

/**
 * External storage checks for the audio cache.
 */
public final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
