/*
 * Keeps a background service running only while a health check is due, and stops it otherwise.
 * Each start command asks needsHealthCheck whether to run. If so, it starts one Communicator with
 * a DiscovererWorker built on it and registers for StatusNotifier callbacks. If not, it stops,
 * first scheduling a retry when on the home Wi-Fi. Each status reply stamps last_health_check in
 * the default preferences, which turns the next needsHealthCheck false unless the app is running,
 * so the service stops itself. Error callbacks become one notification that the cleared callback
 * removes.
 */
package com.bratedex.wireboiler;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.bratedex.wireboiler.model.StatusResponse;
import com.bratedex.wireboiler.util.Communicator;
import com.bratedex.wireboiler.util.DiscovererWorker;
import com.bratedex.wireboiler.util.StatusNotifier;
import com.bratedex.wireboiler.util.WifiHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ListenerService extends Service implements StatusNotifier.StatusListener {

    /**
     * Serializes start commands, so the null check on worker inside it creates the worker pair at
     * most once per service instance.
     */
    private final Object lock = new Object();
    private Communicator worker;
    private DiscovererWorker monitor;

    /**
     * Calling this while the service runs delivers another onStartCommand to the same instance,
     * which is why that method tests worker for null.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, ListenerService.class);
        context.startService(intent);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, ListenerService.class);
        context.stopService(intent);
    }
    /**
     * A running app always makes a check due. Otherwise the network must qualify and the stamp
     * must be over an hour old; a missing stamp reads as 0 and so always counts as old enough.
     */
    public static boolean needsHealthCheck(Context context) {

        boolean needsCheck = Application.isAppRunning(context);
        if (needsCheck == false) {
            needsCheck = SettingsActivity.isDirectConnection(context) == false || WifiHelper.isConnectedToHome(context);
            if (needsCheck) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                long lastHealthCheck = preferences.getLong("last_health_check", 0);
                // Both this and the stamp written in onStatus use the wall clock, which goes on
                // through deep sleep and reboots, so the two must stay on the same clock. Example: a
                // check at 1,000,000 ms and now 4,700,000 ms gives a diff of 3,700,000, over the
                // 3,600,000 of one hour, so a check is due.
                long diff = System.currentTimeMillis() - lastHealthCheck;
                needsCheck = diff > TimeUnit.HOURS.toMillis(1);
            }
        }
        return needsCheck;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        synchronized (lock) {

            if (needsHealthCheck(this)) {
                if (worker == null) {
                    worker = new Communicator(this);
                    worker.start();
                    monitor = new DiscovererWorker(worker);
                    monitor.start();
                }
                StatusNotifier.getInstance(getApplicationContext()).addListener(this);
                // If the system kills the service, START_STICKY has it recreated, and the next
                // onStartCommand runs the whole decision again.
                result = START_STICKY;
            } else {
                if (WifiHelper.isConnectedToHome(this)) {
                    // Retry later while still on the home network
                    Intent alarmIntent = new Intent(this, ListenerService.class);
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, 0);
                    // Seventy minutes lands past the one-hour window, so the retry finds a check
                    // due: a stamp 10 minutes old now is 80 minutes old when the alarm fires. The
                    // same intent and request code 0 give an equal PendingIntent, so a later set
                    // replaces a pending alarm instead of adding one.
                    mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(70), pendingIntent);
                }
                stopSelf();
                // With START_NOT_STICKY after stopSelf, the system does not recreate the service;
                // only the alarm brings it back.
                result = START_NOT_STICKY;
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        try {
            // Any shutdown exception is ignored, including when no worker exists because every
            // start took the stop branch, so the listener is still removed below.
            worker.shutdown();
        } catch (Exception e) {
        }
        try {
            monitor.shutdown();
        } catch (Exception e ) {

        }
        StatusNotifier.getInstance(this).removeListener(this);
        super.onDestroy();
    }


    @Override
    public void onStatus(StatusResponse status) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stamp is written before the recheck, so needsHealthCheck sees a diff near 0 and
        // returns false unless the app is running, in which case the service keeps going.
        preferences.edit().putLong("last_health_check", System.currentTimeMillis()).apply();

        if (needsHealthCheck(this) == false) {
            stopSelf();
        }
    }


    @Override
    public void onParamsResult(APIManager.SetParamsBody paramsBody) {

    }

    @Override
    public void onErrors(List<Integer> errors) {
        // The entries are string resource ids, and the list must hold at least one since get(0)
        // runs first; ids for two errors give "first, second" in list order.
        StringBuilder sb = new StringBuilder(getString(errors.get(0)));
        for(int x=1; x < errors.size(); x++) {
            sb.append(", ");
            sb.append(getString(errors.get(x)));
        }
        Intent showIntent = new Intent(this, ConnectionActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, showIntent, 0);
        String errorString = sb.toString();
        // Only notify when the set of errors changed since the last notification
        if(!PreferenceManager.getDefaultSharedPreferences(this).getString("last_notification_sent","").equals(errorString)) {

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(getString(R.string.error_notification_title))
                            .setContentText(sb.toString())
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setContentIntent(pendingIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id 515 is shared with onErrorsCleared, so a new notification replaces the shown
            // one and the cancel there removes it.
            mNotificationManager.notify(515, mBuilder.build());
            // is_error_minimized is reset to false only when a changed error set is actually
            // notified.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is_error_minimized",false).apply();
        }
        // Stored even when unchanged, so the next comparison is always against the latest set.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("last_notification_sent",errorString).apply();
    }

    @Override
    public void onErrorsCleared() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(515);
        // errors that come back later are a change again
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("last_notification_sent").apply();
    }
}
