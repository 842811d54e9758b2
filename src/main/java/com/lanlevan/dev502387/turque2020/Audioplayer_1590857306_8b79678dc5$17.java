package com.lanlevan.dev502387.turque2020;

/** synthetic class */
final
class Audioplayer_1590857306_8b79678dc5$17
    implements InfoCallback
{

    final
    Audioplayer_1590857306_8b79678dc5 this$0;

    final
    AudioItem val$item;



    Audioplayer_1590857306_8b79678dc5$17(Audioplayer_1590857306_8b79678dc5 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }


    /**
     * Artist, album and genre are filled from the info, or blanked when it is null. The comment is
     * always cleared. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        Audioplayer_1590857306_8b79678dc5.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        if (info != null)
        {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1590857306_8b79678dc5.access$5100(this$0);
        this$0.showingInfo = true;
        Audioplayer_1590857306_8b79678dc5.access$5500(this$0);
        this$0.showDialog(2);
    }

}
