/*
 * Keeps the listener service running only while a subclass screen is in the foreground: it is
 * started on each resume and stopped on each pause.
 */
package com.bratedex.wireboiler;

import android.support.v7.app.AppCompatActivity;

public class ListenerActivity extends AppCompatActivity {

    @Override
    protected void onResume() {

        // start listener
        ListenerService.startService(getApplicationContext());

        super.onResume();
    }

    @Override
    protected void onPause() {

        // stop listener
        ListenerService.stopService(getApplicationContext());

        super.onPause();
    }
}
