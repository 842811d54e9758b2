package com.lanlevan.dev502387.turque2020;

import android.widget.Toast;

/** synthetic class */
final
class Audioplayer_1590857306_8b79678dc5$19
    implements Runnable
{

    final
    Audioplayer_1590857306_8b79678dc5 this$0;



    Audioplayer_1590857306_8b79678dc5$19(Audioplayer_1590857306_8b79678dc5 activity)
    {
        this$0 = activity;
    }


    /**
     * Dialog 3 is removed before the toast; a duration of 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
