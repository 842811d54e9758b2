package com.lanlevan.dev502387.turque2020;

/**
 * The outcome of a track download: the URL asked for and the cached file, or a null path when
 * the download failed.
 */
public class DownloadResult {
    public final String url;
    public final String path;

    public DownloadResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
