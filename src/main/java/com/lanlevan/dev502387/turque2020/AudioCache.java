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

    boolean deleteCacheFile(String paramID);

    CacheItem getCacheItem(String paramID);

    boolean containsItem(String paramID);

    boolean isItemDownloaded(String paramID);

    String getItemPath(String paramID);

    String getItemUrl(String paramID);

    void loadCacheFile(String paramID);

    void selectCache(String paramID);

    void setItemFlag(String paramID, boolean flag);

    void updateItemSize(String paramID, int numberOfBytes);

    void updateItem(String paramID, int numberOfBytes, CacheItem.Status state);

    void setItemState(String paramID, CacheItem.Status state);
}
