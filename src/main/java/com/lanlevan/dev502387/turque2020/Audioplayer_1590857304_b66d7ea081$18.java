package com.lanlevan.dev502387.turque2020;

/**
 * Shows dialog 2 with only title and URL, blanking every other field. Unlike $17, access$5500 runs
 * before trackInfoReady is set.
 */
final class Audioplayer_1590857304_b66d7ea081$18 implements Runnable
{
    final Audioplayer_1590857304_b66d7ea081 owner;
    final AudioItem audioItem;
    
    Audioplayer_1590857304_b66d7ea081$18(Audioplayer_1590857304_b66d7ea081 activity, AudioItem audioitem)
    {
        owner = activity;
        audioItem = audioitem;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1590857304_b66d7ea081.access$5300(owner);
        Audioplayer_1590857304_b66d7ea081.access$5500(owner);
        owner.trackTitle = audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackUrl = audioItem.url;
        Audioplayer_1590857304_b66d7ea081.access$5100(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
