package com.lanlevan.dev502387.turque2020;

/** synthetic class */
final
class Audioplayer_1590857306_8b79678dc5$18
    implements Runnable
{

    final
    Audioplayer_1590857306_8b79678dc5 this$0;

    final
    AudioItem val$item;



    Audioplayer_1590857306_8b79678dc5$18(Audioplayer_1590857306_8b79678dc5 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }


    /**
     * This matches the info callback with all fields blank, except that access$5500 runs before
     * the fields are set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1590857306_8b79678dc5.access$5300(this$0);
        Audioplayer_1590857306_8b79678dc5.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1590857306_8b79678dc5.access$5100(this$0);
        this$0.showingInfo = true;
        this$0.showDialog(2);
    }

}
