/*
 * Tracks whether any activity of the app is visible and starts the listener service at each switch
 * between foreground and background. Startup also sets a Hebrew locale and writes one-time
 * preference defaults. It then initialises APIManager, Logger and CrashReporter with the
 * application context. Two callbacks share the running flag and activityCount: each activity start
 * raises the count and marks the app running, and each stop lowers it. When the UI is hidden with
 * no started activity, running is cleared, the service is started and a Wi-Fi reconnect is
 * requested.
 */
package com.bratedex.wireboiler;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.bratedex.wireboiler.util.CrashReporter;
import com.bratedex.wireboiler.util.LocaleHelper;
import com.bratedex.wireboiler.util.Logger;
import com.bratedex.wireboiler.util.WifiHelper;

import java.util.HashMap;

public class Application extends android.app.Application {

    /**
     * Starts false, so the very first activity start also starts the service. It is cleared only
     * in onTrimMemory.
     */
    private boolean running;
    /**
     * Counts activities that are started but not yet stopped. Zero means none is visible.
     */
    private int activityCount;
    /**
     * Records the most recently started activity. It is not cleared when that activity stops.
     */
    private Class<? extends Activity> currentActivityClass;

    /**
     * The cast throws ClassCastException unless this class is the app's declared Application.
     */
    public static boolean isAppRunning(Context context) {
        return ((Application)context.getApplicationContext()).isRunning();
    }

    public static Class<? extends Activity> getCurrentActivityClass(Context context) {
        return ((Application)context.getApplicationContext()).getCurrentActivityClass();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // setLocale runs on every launch. updateLocale runs only while "first_run" is still unset.
        LocaleHelper.setLocale(this, "he");
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_run", true)) {
            // Set locale to Hebrew
            LocaleHelper.updateLocale(this, "he");
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_run", false).apply();
        }

        // Uses a separate key, so installs that already cleared "first_run" still get the phone
        // number stored exactly once.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_run_v2", true)) {
            // Set the support phone number
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_run_v2", false).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("contact_phone_number", "555-0100").apply();
        }

        Context context = this.getApplicationContext();
        APIManager.init(context);

        // Initialize the context for Logger
        Logger.setupDevContext(context);

        // Initialize CrashReporter
        CrashReporter.init(context);

        // Start the listener service if we are completely obscured (e.g. by the home screen)
        registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // Higher trim levels pass this check as well, so the block can be reached several
                // times while the app stays in the background.
                if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    // Clearing running makes the service start and reconnect happen once per trip
                    // to the background. They can only happen again after some activity starts and
                    // sets running back to true.
                    if (running && activityCount == 0) {
                        running = false;
                        ListenerService.startService(context);

                        // Reconnect to saved network when we are in the background
                        WifiHelper.getInstance(getApplicationContext()).reconnectToSavedNetwork();
                    }
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {}

            @Override
            public void onLowMemory() {}
        });

        // Notify the listener service when the app returns to the foreground and track started activities
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            // Holds the locale each activity had when it last stopped, keyed by its local class
            // name.
            HashMap<String, String> localeByActivity = new HashMap();

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityStarted(Activity activity) {
                if (!running) {
                    running = true;
                    ListenerService.startService(context);
                }

                activityCount++;
                currentActivityClass = activity.getClass();
            }
            @Override
            public void onActivityResumed(Activity activity) {
                // Relaunch activity for locale change
                if (localeByActivity.get(activity.getLocalClassName()) != null && !localeByActivity.get(activity.getLocalClassName()).equals(LocaleHelper.getLocale(activity))) {
                    localeByActivity.put(activity.getLocalClassName(), LocaleHelper.getLocale(activity));
                    activity.startActivity(activity.getIntent());
                    activity.finish();
                }
            }
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {
                // Saving the locale here lets a later resume detect a locale change made while
                // this activity was hidden.
                localeByActivity.put(activity.getLocalClassName(), LocaleHelper.getLocale(activity));

                activityCount--;
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    synchronized public boolean isRunning() {
        return this.running;
    }

    private Class<? extends Activity> getCurrentActivityClass() {
        return currentActivityClass;
    }
}
