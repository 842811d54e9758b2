package com.lanlevan.dev502387.turque2020;

import android.app.PendingIntent;

/**
 * The audio cache as its clients see it: downloads into the cache, the items' queries and setters,
 * and the selection of the cache file. Outcomes are reported as local broadcasts.
 */
public interface AudioCache {

    /**
     * Told of every status change of a cache item, with the item's URI.
     */
    interface OnStatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    String getCacheDirectory();

    boolean queueDownload(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String uri);

    boolean deleteCacheFile(String uri);

    CacheItem getCacheItem(String uri);

    boolean containsItem(String uri);

    boolean isItemDownloaded(String uri);

    String getItemPath(String uri);

    String getItemUrl(String uri);

    void loadCacheFile(String fname);

    void selectCache(String fname);

    void setItemFlag(String uri, boolean flag);

    void updateItemSize(String uri, int numberOfBytes);

    void updateItem(String uri, int numberOfBytes, CacheItem.Status state);

    void setItemState(String uri, CacheItem.Status state);
}
