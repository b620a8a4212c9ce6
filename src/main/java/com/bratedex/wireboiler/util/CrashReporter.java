package com.bratedex.wireboiler.util;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

/**
 * Sets up crash reporting with the Java and native kits.
 */
public class CrashReporter {
    public static void initWithHandler(Context context, final Thread.UncaughtExceptionHandler handler) {

        Fabric.with(new Fabric.Builder(context).kits(new Crashlytics(), new CrashlyticsNdk()).build());

        initInBackground(context);

        // The custom handler is chained in front of the existing default handler. This runs after
        // Fabric.with, so the existing handler it captures is the one installed at that point.
        if(handler != null) {
            // Grab the current default uncaught exception handler
            final Thread.UncaughtExceptionHandler existingUncaughtExceptionHandler =
                    Thread.getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable throwable) {

                    // The original throwable always reaches the previous handler, which may end the
                    // process. If the custom handler throws, that throwable goes along as suppressed.
                    try {
                        // Try our handler first.
                        handler.uncaughtException(thread, throwable);
                    } catch (Throwable myThrowable) {
                        // Inform the old handler of our handler's exception too.
                        throwable.addSuppressed(myThrowable);
                    }

                    // Now inform the original handler of the failure

                    existingUncaughtExceptionHandler
                            .uncaughtException(thread, throwable);
                }
            });
        }
    }

    public static void init(Context context) {
        initWithHandler(context, null);
    }

    /**
     * Runs initBackground off the calling thread.
     */
    private static void initInBackground(final Context context) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                initBackground(context);
            }
        });
   }

   private static void initBackground(Context context)
    {

    }

    static void logException(Throwable e)
    {

        Crashlytics.logException(e);
    }

    public static void logMessage(String message) {
        Crashlytics.log(message);
    }
}
