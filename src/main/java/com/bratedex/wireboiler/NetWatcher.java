/*
 * Starts ListenerService on each received broadcast when ListenerService.needsHealthCheck returns
 * true for the context, and stops it otherwise.
 */
package com.bratedex.wireboiler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetWatcher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ListenerService.needsHealthCheck(context)) {
            ListenerService.startService(context);
        } else {
            ListenerService.stopService(context);
        }
    }
}
