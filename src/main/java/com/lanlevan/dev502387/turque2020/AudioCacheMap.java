package com.lanlevan.dev502387.turque2020;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The items of one cache file, by URI, in the order they were added. When the map is full, the
 * oldest item is dropped and its file deleted, and the deletion is reported through deleteListener.
 * Status changes are reported through statusListener. The map is read and written on the saver's
 * and loader's threads too, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface OnDeleteListener {
        void onDeleted(String id, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    public volatile OnDeleteListener deleteListener;
    public volatile AudioCache.OnStatusListener statusListener;

    public AudioCacheMap(int capacity, OnDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the item for uri, adding an empty one when there is none. Adding to a full map drops
     * the oldest item first.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            if (items.size() >= capacity && !items.isEmpty()) {
                Iterator<CacheItem> oldest = items.values().iterator();
                drop(oldest.next());
                oldest.remove();
            }
            item = new CacheItem();
            item.url = uri;
            items.put(uri, item);
        }
        return item;
    }

    private void drop(CacheItem item) {
        File file = new File(item.path);
        if (item.path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            OnDeleteListener listener = deleteListener;
            if (listener != null) listener.onDeleted(item.url, item.path, success);
        }
    }

    /**
     * Adds the other map's items that this map lacks, and takes the other's item where only that
     * one is downloaded.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (CacheItem item : other.snapshot()) {
            CacheItem own = items.get(item.url);
            if (own == null || (item.downloaded && !own.downloaded)) {
                CacheItem copy = obtain(item.url);
                copy.path = item.path;
                copy.size = item.size;
                copy.downloaded = item.downloaded;
                copy.status = item.status;
            }
        }
    }

    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<>(items.values());
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    public synchronized String getUrl(String uri) {
        return getItem(uri).url;
    }

    public synchronized void setSize(String uri, int size) {
        obtain(uri).size = size;
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = obtain(uri);
            old = item.status;
            item.status = status;
        }
        AudioCache.OnStatusListener listener = statusListener;
        if (old != status && listener != null) listener.onStatusChanged(uri, status);
    }

    public void update(String uri, int size, CacheItem.Status status) {
        setSize(uri, size);
        setStatus(uri, status);
    }

    /**
     * The folder under external storage that holds the cached files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lanlevan.dev502387.turque2020/files/audio_cache").getAbsolutePath();
    }

    /**
     * A file of its own for uri inside getDirectory(), named after the URI and keeping its
     * extension.
     */
    public String createPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        String id = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), id + extension).getAbsolutePath();
    }

    /**
     * Writes the items to the app's private file fname, one line each: url, path, size,
     * downloaded flag and status, separated by tabs.
     */
    public void save(Context context, String fname) throws IOException {
        try (Writer out = new OutputStreamWriter(context.openFileOutput(fname, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (CacheItem item : snapshot()) {
                out.write(item.url + "\t" + item.path + "\t" + item.size + "\t" + item.downloaded + "\t" + item.status.name() + "\n");
            }
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException, a malformed one
     * IOException.
     */
    public static AudioCacheMap load(Context context, String fname) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fname), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) throw new IOException("Malformed cache line: " + line);
                CacheItem item = map.obtain(fields[0]);
                item.path = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.downloaded = Boolean.parseBoolean(fields[3]);
                item.status = CacheItem.Status.valueOf(fields[4]);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
