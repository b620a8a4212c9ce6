/*
 * Writes log lines to Logcat, sends messages and exceptions to CrashReporter, and in dev builds
 * also shows them as a Toast. logSilent does all the work: logThrowable and logMessage call it
 * with one of its two inputs set to null. It wraps whatever it gets in a new Exception whose
 * leading Logger frames are removed, so the report points at the caller. The static enabled flag
 * only controls the Logcat output; crash reporting happens either way. The dev Toast appears only
 * after setupDevContext has stored a context.
 */
package com.bratedex.wireboiler.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class Logger {
    /**
     * Stays null unless setupDevContext ran with a package name ending in ".dev"; every Toast
     * below checks it, so release builds never show alerts.
     */
    private static Context devContext;

    public static void setupDevContext(Context context) {
        if (context.getPackageName().endsWith(".dev")) {
            devContext = context.getApplicationContext();
        }
    }

    /**
     * Turns off only the Logcat calls in debug, warn and logSilent; CrashReporter still receives
     * the reports.
     */
    public static boolean enabled = true;

    public static void debug(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }

    /**
     * When only a throwable is given, Logcat gets its message text through String.valueOf, so a
     * null message prints as "null".
     */
    public static void logSilent(final String tag, String logMessage, Throwable logThrowable) {
        if (enabled) {
            if (logMessage == null && logThrowable != null) {
                android.util.Log.e(tag, String.valueOf(logThrowable.getMessage()));
            } else if (logThrowable != null) {
                android.util.Log.e(tag, logMessage, logThrowable);
            } else {
                android.util.Log.e(tag, logMessage);
            }
        }
        // && binds tighter than ||, so a report is built when a message is given, or when the
        // throwable has a non-null message; a lone throwable with no message is logged to Logcat
        // but not reported.
        if (logMessage != null || logThrowable != null && logThrowable.getMessage() != null) {
            try {
                if (logThrowable != null) {
                    String accumulator = "";
                    if (logMessage == null) {
                        accumulator += (logThrowable.toString());
                    } else {
                        // Example: message "load failed" with an IOException("timeout") becomes
                        // "load failed *** java.io.IOException: timeout".
                        accumulator += (logMessage + " *** " + logThrowable.toString());
                    }
                    logMessage = accumulator;
                }
                final Exception exceptionToLog;
                if (logThrowable == null) {
                    exceptionToLog = new Exception(logMessage);
                } else {
                    exceptionToLog = new Exception(logMessage, logThrowable);
                    // The wrapper takes the throwable's stack, so the report shows where the error
                    // was thrown rather than where Logger was called.
                    exceptionToLog.setStackTrace(logThrowable.getStackTrace());
                }
                // Without a throwable the new Exception's stack begins inside logSilent and its
                // wrappers; trimming removes those frames so the first frame shown is the caller.
                trimStackTrace(exceptionToLog, Logger.class);

                CrashReporter.logException(exceptionToLog);

                // The Toast must be shown on the UI thread, so both the Toast and the Logcat stack
                // dump are posted through MainThread.
                if (devContext != null) {
                    MainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(devContext, "ALERT silent exception " + exceptionToLog, Toast.LENGTH_LONG).show();
                            android.util.Log.e(tag, "ALERT silent exception " + Arrays.toString(exceptionToLog.getStackTrace()));
                        }
                    });
                }
            } catch (final Exception weirdException) {
                // Any failure while building or sending the report is swallowed here and surfaces
                // only as a dev-build Toast.
                if (devContext != null) {
                    MainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(devContext, "ALERT silent exception " + weirdException, Toast.LENGTH_LONG).show();
                            android.util.Log.e(tag, "ALERT silent exception " + Arrays.toString(weirdException.getStackTrace()));
                        }
                    });
                }
            }
        }
    }

    /**
     * Removes only the unbroken run of frames at the top whose class is logClassName. Example:
     * [Logger.logSilent, Logger.logMessage, Foo.bar, Logger.debug] becomes [Foo.bar,
     * Logger.debug]. Matching uses the canonical name, so frames from Logger's anonymous Runnables
     * do not count as Logger frames.
     */
    public static void trimStackTrace(Exception exception, Class logClassName) {
        ArrayList<StackTraceElement> traceElements = new ArrayList<StackTraceElement>(Arrays.asList(exception.getStackTrace()));
        ArrayList<StackTraceElement> traceElementsToSet = new ArrayList<StackTraceElement>();
        boolean firstElements = true;
        for (StackTraceElement stackElement : traceElements) {
            if (firstElements && stackElement.getClassName().equals(logClassName.getCanonicalName())) {
                continue;
            }
            firstElements = false;
            traceElementsToSet.add(stackElement);
        }
        StackTraceElement[] elements = new StackTraceElement[traceElementsToSet.size()];
        elements = traceElementsToSet.toArray(elements);
        exception.setStackTrace(elements);
    }

    public static void logThrowable(String tag, Throwable throwable) {
        logSilent(tag, null, throwable);
    }

    public static void logMessage(String tag, String msg) {
        logSilent(tag, msg, null);
    }

    public static void warn(String tag, String warning) {
        if (enabled) android.util.Log.w(tag, warning);

        if (warning != null) {
            CrashReporter.logMessage(warning);
        }
    }
}
