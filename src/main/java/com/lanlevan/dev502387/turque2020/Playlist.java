/*
 * Holds a playlist's id, name, metadata and ordered tracks, with two helpers that fill or persist
 * it. PlaylistFile saves a playlist as one JSON object, stamped with the save time, to an
 * app-private file and reads it back; open must succeed before readPlaylist, because readPlaylist
 * parses the JSON that open kept. PlaylistExpander builds a playlist from parallel string arrays.
 * Each helper keeps a volatile state that another thread may set to CANCELLED, and their loops
 * check it between steps so they stop early.
 */
package com.lanlevan.dev502387.turque2020;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name and metadata, and its tracks in order.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String author;
    public String imageUrl;
    public String category;
    public String album;
    public String description;
    /**
     * The list reference is final but its contents are not; readPlaylist and
     * PlaylistExpander.build add to it after construction.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Writes a playlist with its save time to the app's private file of a name, and reads it back.
     * The state goes PENDING, RUNNING, then DONE or FAILED; a manager may set CANCELLED, and a read
     * that finds itself cancelled stops.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by the loops in open and
         * readPlaylist while they run.
         */
        public volatile State state = State.PENDING;
        /**
         * The time the file was saved, in milliseconds, once it has been opened.
         */
        public long timestamp;
        /**
         * Set only by the one-argument constructor and read only by write. The json field is set
         * only by a successful open and read by readPlaylist.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() { return state == State.PENDING; }

        public boolean isRunning() { return state == State.RUNNING; }

        public boolean isCancelled() { return state == State.CANCELLED; }

        public boolean isFailed() { return state == State.FAILED; }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException, an
         * unreadable one IOException.
         */
        public void open(Context context, String filename) throws IOException {
            // A file cancelled before it starts keeps CANCELLED and reads nothing, so json and
            // timestamp stay unset.
            if (isCancelled()) return;
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0 && !isCancelled()) bytes.write(buffer, 0, n);
                if (isCancelled()) return;
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp key throws JSONException here, which ends as FAILED
                // and an IOException.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * The playlist of the opened file, or null when the read was cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Missing id, name or metadata keys come back as null, matching write, which
                // leaves null values out of the file.
                Playlist read = new Playlist(json.optString("id", null), json.optString("name", null));
                read.author = json.optString("author", null);
                read.imageUrl = json.optString("imageUrl", null);
                read.category = json.optString("category", null);
                read.album = json.optString("album", null);
                read.description = json.optString("description", null);
                // Unlike the metadata, tracks is required: a file without it fails with FAILED and
                // an IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel between tracks discards every track read so far and returns null
                    // rather than a partial playlist.
                    if (isCancelled()) return null;
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.url = track.optString("url", null);
                    // Path falls back to an empty string, not null, so a track that was never
                    // downloaded reads back with an empty path.
                    item.path = track.optString("path", "");
                    item.description = track.optString("description", null);
                    item.type = track.optString("type", null);
                    read.tracks.add(item);
                }
                return read;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // With org.json, putting a null value removes that key, so null metadata is simply
                // left out of the file.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("category", playlist.category).put("album", playlist.album)
                        .put("description", playlist.description);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                // The JSON text is written once as UTF-8, the same charset open decodes with.
                out.write(json.put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist with the given id, name and metadata and one track per file, from the
     * string arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public String author;
        public String imageUrl;
        public String category;
        public String album;
        public String description;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() { return state == PlaylistFile.State.PENDING; }

        public boolean isRunning() { return state == PlaylistFile.State.RUNNING; }

        public boolean isCancelled() { return state == PlaylistFile.State.CANCELLED; }

        public void cancel() { state = PlaylistFile.State.CANCELLED; }

        /**
         * Shorter arrays are padded: with 3 files and 2 titles, the third track gets the title "".
         */
        private static String at(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // RUNNING is set only when not already cancelled, so an earlier cancel is not
            // overwritten.
            if (!isCancelled()) state = PlaylistFile.State.RUNNING;
            // The files array alone decides the track count; extra titles, descriptions or types
            // are ignored. A cancel stops the loop before the next track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = at(titles, i);
                item.description = at(descriptions, i);
                item.type = at(trackTypes, i);
                tracks.add(item);
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.album = album;
            playlist.description = description;
            playlist.tracks.addAll(tracks);
            // The playlist is returned even after a cancel, holding the tracks added before it;
            // only state tells the caller whether the build finished, since DONE is set only when
            // it was not cancelled.
            if (!isCancelled()) state = PlaylistFile.State.DONE;
            return playlist;
        }
    }
}
