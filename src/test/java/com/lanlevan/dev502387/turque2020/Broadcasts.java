/*
 * Registers itself with the application's LocalBroadcastManager for the given actions as soon as
 * it is built, and appends each matching intent to received, oldest first. last scans from the
 * end, so it finds the newest intent of an action.
 */
package com.lanlevan.dev502387.turque2020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions, in the order they are sent.
 */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent carrying no category still matches, and one carrying only the default category
        // matches too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * The last broadcast of the action, or null.
     */
    Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) return received.get(i);
        }
        return null;
    }
}
