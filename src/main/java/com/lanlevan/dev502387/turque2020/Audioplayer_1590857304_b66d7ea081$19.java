package com.lanlevan.dev502387.turque2020;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1590857304_b66d7ea081$19 implements Runnable
{
    
    final Audioplayer_1590857304_b66d7ea081 owner;
    
    Audioplayer_1590857304_b66d7ea081$19(Audioplayer_1590857304_b66d7ea081 activity)
    {
        owner = activity;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
