package com.lanlevan.dev502387.turque2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track's artist, album and genre, as the file's metadata gives them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    /**
     * The fields that are not empty, a line each, as the info dialog shows them.
     */
    static String describe(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field == null || field.length() == 0) continue;
            if (text.length() > 0) text.append('\n');
            text.append(field);
        }
        return text.toString();
    }

    /**
     * The players' dialogs: 3 while the info is read, 2 with the info's title and text, dismissed
     * through onDismiss. Null for any other id.
     */
    static Dialog createDialog(Activity activity, int id, String title, String text, DialogInterface.OnDismissListener onDismiss) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(activity);
            progress.setMessage(activity.getString(R.string.getting_track_info));
            return progress;
        }
        if (id != 2) return null;
        Dialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(text).create();
        dialog.setOnDismissListener(onDismiss);
        return dialog;
    }

    /**
     * Reads the info of the file at path off the main thread, then hands it to callback on the
     * main thread, or runs onFailure there when the file cannot be read.
     */
    static AsyncTask<String, Void, TrackInfo> read(String path, final InfoCallback callback, final Runnable onFailure) {
        return new AsyncTask<String, Void, TrackInfo>() {
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(String... paths) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(paths[0]);
                    TrackInfo info = new TrackInfo();
                    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    return info;
                } catch (RuntimeException e) {
                    failed = true;
                    return null;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                        // Nothing is left to free.
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                if (failed) onFailure.run();
                else callback.onTrackInfo(info);
            }
        }.execute(path);
    }
}
