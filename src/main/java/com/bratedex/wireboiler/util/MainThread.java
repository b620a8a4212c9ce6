package com.bratedex.wireboiler.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main looper, whichever thread asks.
 */
public class MainThread {
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
