package com.lanlevan.dev502387.turque2020;

/**
 * One entry of an audio cache map: the URI it was downloaded from, the file it is kept in, its
 * size in bytes, whether the file is complete, and the state of its download.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String url = "";
    public String path = "";
    public int size;
    public boolean downloaded;
    public Status status = Status.READY;

    /**
     * An item that stands for a URI the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
