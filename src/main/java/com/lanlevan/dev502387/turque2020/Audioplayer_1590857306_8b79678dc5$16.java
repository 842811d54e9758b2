package com.lanlevan.dev502387.turque2020;

/** synthetic class */
final
class Audioplayer_1590857306_8b79678dc5$16
    implements Downloader.DownloadListener

{

    final
    Audioplayer_1590857306_8b79678dc5 this$0;

    final
    AudioItem val$item;



    Audioplayer_1590857306_8b79678dc5$16(Audioplayer_1590857306_8b79678dc5 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }


    @Override
    public final void onResult(DownloadResult result)
    {
        Audioplayer_1590857306_8b79678dc5.access$3300(this$0, val$item, result);
    }

    /**
     * Only codes -3 and -1 keep the message; all other codes are ignored.
     */
    @Override
    public final void onStatus(String s, int i)
    {
        if (i == -3 || i == -1)
            this$0.errorMessage = s;
    }
}
