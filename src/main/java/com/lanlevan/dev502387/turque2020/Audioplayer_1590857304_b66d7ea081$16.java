package com.lanlevan.dev502387.turque2020;

/**
 * Download callback for one audio item. It hands the result to the activity and records failing
 * URLs.
 */
final class Audioplayer_1590857304_b66d7ea081$16 implements Downloader.DownloadListener
{
    
    final Audioplayer_1590857304_b66d7ea081 owner;
    final AudioItem audioItem;
    
    Audioplayer_1590857304_b66d7ea081$16(Audioplayer_1590857304_b66d7ea081 activity, AudioItem audioitem)
    {
        owner = activity;
        audioItem = audioitem;
    }
    
    @Override
    public final void onResult(final DownloadResult result)
    {
        Audioplayer_1590857304_b66d7ea081.access$3300(owner, audioItem, result);
    }
    
    @Override
    public final void onStatus(final String mediaUrl, final int code)
    {
        // remember the URL for the codes -3 and -1
        if (code == -3 || code == -1)
        {
            // Only these two codes overwrite failedMediaUrl; other codes leave the earlier URL in
            // place.
            owner.failedMediaUrl = mediaUrl;
        }
    }
}
