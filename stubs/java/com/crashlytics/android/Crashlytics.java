// Stand-in for the Crashlytics kit, which no registry here serves: reports go to the Android log
// under the tag "Crashlytics" instead of a crash-reporting server.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
