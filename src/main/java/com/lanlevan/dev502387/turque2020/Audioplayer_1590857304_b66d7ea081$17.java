package com.lanlevan.dev502387.turque2020;

/**
 * Track-info callback that closes dialog 3 and opens dialog 2 with the fetched fields.
 */
final class Audioplayer_1590857304_b66d7ea081$17 implements InfoCallback
{
    final Audioplayer_1590857304_b66d7ea081 owner;
    final AudioItem audioItem;
    
    Audioplayer_1590857304_b66d7ea081$17(Audioplayer_1590857304_b66d7ea081 activity, AudioItem audioitem)
    {
        owner = activity;
        audioItem = audioitem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo result)
    {
        owner.removeDialog(3);
        Audioplayer_1590857304_b66d7ea081.access$5300(owner);
        owner.trackTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and genre blanked so no values
        // from an earlier track show.
        if (result != null)
        {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackGenre = result.genre;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackUrl = audioItem.url;
        Audioplayer_1590857304_b66d7ea081.access$5100(owner);
        // Set before access$5500 and showDialog(2) run, so both see the info as ready.
        owner.trackInfoReady = true;
        Audioplayer_1590857304_b66d7ea081.access$5500(owner);
        owner.showDialog(2);
    }
}
