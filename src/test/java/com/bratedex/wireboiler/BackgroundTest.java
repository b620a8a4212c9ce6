/*
 * Drives the app's background behaviour through AppHost: the listener service's lifecycle and send
 * order, the hourly health-check rules and their alarm, error notifications, the return to the
 * home Wi-Fi, the clock source, crash reporting of logs and uncaught exceptions, and how the
 * message worker handles interrupts. Tests reach the cloud server's state through AppHost.cloud
 * and read notifications and alarms from Robolectric shadows. Several tests set static fields of
 * the app directly, so they reset them in finally blocks.
 */
package com.bratedex.wireboiler;

import static com.bratedex.wireboiler.AppHost.prefs;
import static com.bratedex.wireboiler.AppHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bratedex.wireboiler.util.Communicator;
import com.bratedex.wireboiler.util.CrashReporter;
import com.bratedex.wireboiler.util.DiscovererWorker;
import com.bratedex.wireboiler.util.Logger;
import com.bratedex.wireboiler.util.MessageQueue;
import com.bratedex.wireboiler.util.TimeUtils;
import com.bratedex.wireboiler.util.WifiHelper;
import com.google.gson.JsonPrimitive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends HostedTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test begins with credentials stored and HOME_SSID as the home Wi-Fi.
        AppHost.setUp(AppHost.HOME_SSID);
    }

    private Notification errorNotification() {
        // Reads the notification posted with id 515 from the NotificationManager shadow; null
        // while none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(515);
    }

    private String errorText() {
        Notification notification = errorNotification();
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void serviceStartsOncePollsAndSendsQueuedMessagesInOrder() {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.service != null, 8000));
        // The worker object is compared before and after a second start to show that starting
        // again keeps the running worker.
        Object worker = ReflectionHelpers.getField(host.service.get(), "worker");
        ListenerService.startService(app);
        host.run(200);
        assertSame(worker, ReflectionHelpers.getField(host.service.get(), "worker"));
        // Queued back to back: a final minshowers of 6 rather than 5 shows they went out in order,
        // and maxtemperature 65 shows the middle one was not lost.
        Communicator.sendCode9("5");
        Communicator.sendCode6(65);
        Communicator.sendCode9("6");
        assertTrue(host.runUntil(() -> AppHost.cloud.status().get("minshowers").getAsInt() == 6, 8000));
        assertEquals(65, AppHost.cloud.status().get("maxtemperature").getAsInt());
    }

    @Test
    public void withoutTheAppChecksAreHourlyAndRetriedByAlarmAtHome() {
        // a network change with a check less than an hour old stops the service
        prefs().edit().putLong("last_health_check", System.currentTimeMillis()).apply();
        // With the check stamped just now, this network change ends with no service running.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(100);
        assertNull(host.service);
        // started anyway (as by the alarm), it sets the next try 70 minutes on, on the home network only
        host.connectTo(AppHost.OPEN_SSID);
        ListenerService.startService(app);
        host.run(100);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.peekNextScheduledAlarm());
        host.connectTo(AppHost.HOME_SSID);
        ListenerService.startService(app);
        host.run(100);
        // Time to the alarm in wall-clock milliseconds; it may miss 70 minutes by less than 5
        // seconds.
        long due = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(Math.abs(due - TimeUnit.MINUTES.toMillis(70)) < 5000);
        assertNull(host.service);

        // an hour on, a network change starts a check, and its status stops the service again
        prefs().edit().putLong("last_health_check", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61)).apply();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Taken after the broadcast, so only a stamp the new check writes passes the wait.
        long before = System.currentTimeMillis();
        assertTrue(host.runUntil(() -> prefs().getLong("last_health_check", 0) >= before, 8000));
        assertTrue(host.runUntil(() -> host.service == null, 8000));
        // that one check notifies the boiler's errors
        assertNotNull(errorNotification());
    }

    @Test
    public void healthCheckRules() {
        // With no stamp stored, a check is due.
        assertTrue(ListenerService.needsHealthCheck(app));
        // 59 minutes ago is still inside the hour.
        prefs().edit().putLong("last_health_check", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(59)).apply();
        assertFalse(ListenerService.needsHealthCheck(app));
        // the stamp is wall-clock time, which a reboot or deep sleep does not set back
        prefs().edit().putLong("last_health_check", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61)).apply();
        assertTrue(ListenerService.needsHealthCheck(app));
        // in direct mode away from home no check is due
        prefs().edit().putString("home_wifi", "CONNECT_VIA_AD_HOC").apply();
        host.connectTo(AppHost.OPEN_SSID);
        assertFalse(ListenerService.needsHealthCheck(app));
        // Once the app is launched, a check is due again even in direct mode away from home.
        host.launch();
        host.run(500);
        assertTrue(ListenerService.needsHealthCheck(app));
    }

    @Test
    public void errorNotificationOpensSetupAndClearsWithTheErrors() {
        host.launch();
        assertTrue(host.runUntil(() -> errorNotification() != null, 8000));
        // The notification joins the error texts with a comma and a space.
        assertEquals(string(R.string.error_leaking) + ", " + string(R.string.error_limescale), errorText());
        assertEquals(ConnectionActivity.class.getName(),
                shadowOf(errorNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        // the same errors again do not notify again
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(515);
        // 2.5 seconds of polling with unchanged errors posts nothing new.
        host.run(2500);
        assertNull(errorNotification());
        AppHost.cloud.set("err_freeze", new JsonPrimitive(1));
        assertTrue(host.runUntil(() -> errorNotification() != null, 8000));

        // With leak and limescale cleared, the text narrows to the freezing error alone.
        AppHost.cloud.set("err_leak", new JsonPrimitive(0));
        AppHost.cloud.set("err_lime", new JsonPrimitive(0));
        assertTrue(host.runUntil(() -> string(R.string.error_freezing).equals(errorText()), 8000));
        AppHost.cloud.set("err_freeze", new JsonPrimitive(0));
        // With every error at 0 the notification is removed within 6 seconds.
        assertTrue(host.runUntil(() -> errorNotification() == null, 6000));
        // cleared, the same error coming back notifies again
        AppHost.cloud.set("err_freeze", new JsonPrimitive(1));
        assertTrue(host.runUntil(() -> errorNotification() != null, 8000));
    }

    @Test
    public void inTheBackgroundThePhoneReturnsHome() {
        // Lets the app move the phone onto the boiler's network, which the next wait checks.
        prefs().edit().putBoolean("allow_direct_connection", true).apply();
        host.launch();
        assertTrue(host.runUntil(() -> WifiHelper.getInstance(app).getCurrentSsid().contains("BOILER-"), 8000));
        // Pauses and stops from the top down, as leaving the app does.
        for (int i = host.activities.size() - 1; i >= 0; i--) {
            host.activities.get(i).pause().stop();
        }
        ((android.app.Application) app).onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        host.run(200);
        // getCurrentSsid gives the quoted form, so the return home is checked against the quoted
        // HOME_SSID.
        assertEquals("\"" + AppHost.HOME_SSID + "\"", WifiHelper.getInstance(app).getCurrentSsid());
    }

    @Test
    public void clockComesFromNtpOrTheSystem() throws Exception {
        // no server answers: the system's time
        System.setProperty("wireboiler.ntp.host", "no-such-host.invalid");
        TimeUtils.syncTime();
        // One 6-second deadline covers both waits below.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(6);
        while ((Boolean) ReflectionHelpers.getStaticField(TimeUtils.class, "syncing") && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        // Without a server the app's time is within 100 ms of the system clock.
        assertEquals(System.currentTimeMillis(), TimeUtils.currentTimeMillis(), 100);
        // synced from the NTP stand-in: its time plus the elapsed clock, which the system clock does not follow
        System.setProperty("wireboiler.ntp.host", "127.0.0.1");
        TimeUtils.syncTime();
        while (!(Boolean) ReflectionHelpers.getStaticField(TimeUtils.class, "synced") && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        long ntpTime = TimeUtils.currentTimeMillis();
        // The NTP server answers with real time, so the synced value is within a second of
        // Instant.now.
        assertEquals(Instant.now().toEpochMilli(), ntpTime, 1000);
        // The app's time follows Robolectric's elapsed clock: a day forward on it adds a day to
        // TimeUtils.currentTimeMillis.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertEquals(ntpTime + TimeUnit.DAYS.toMillis(1), TimeUtils.currentTimeMillis(), 1000);
    }

    @Test
    public void logsReachTheCrashReporter() {
        // Cleared so only this test's log entries are counted.
        ShadowLog.clear();
        Logger.logMessage("tag", "plain message");
        Logger.logThrowable("tag", new IllegalStateException("with message"));
        Logger.logThrowable("tag", new IllegalStateException());
        Logger.warn("tag", null);
        Logger.warn("tag", "a warning");
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Crashlytics");
        // Five calls give three reports: the throwable without a message and the null warning add
        // none, as the order of the three shows.
        assertEquals(3, reports.size());
        // A plain message is reported as a throwable carrying that message.
        assertEquals("plain message", reports.get(0).throwable.getMessage());
        // a report made here points at its caller, not at Logger
        assertFalse(reports.get(0).throwable.getStackTrace()[0].getClassName().equals(Logger.class.getName()));
        assertTrue(reports.get(1).throwable.getMessage().contains("with message"));
        assertEquals("a warning", reports.get(2).msg);

        Exception trace = new Exception();
        StackTraceElement logger = new StackTraceElement(Logger.class.getName(), "m", "f", 1);
        StackTraceElement other = new StackTraceElement("Foo", "m", "f", 1);
        trace.setStackTrace(new StackTraceElement[]{logger, logger, other, logger});
        Logger.trimStackTrace(trace, Logger.class);
        // Only leading Logger frames are dropped: Logger, Logger, Foo, Logger becomes Foo, Logger.
        assertEquals(Arrays.asList(other, logger), Arrays.asList(trace.getStackTrace()));
    }

    @Test
    public void uncaughtExceptionsGoThroughTheAppsHandlerThenThePreviousOne() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        try {
            // Installed first so it becomes the previous handler the app's handler passes crashes
            // on to.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> seen.add(throwable));
            RuntimeException handlerFailure = new RuntimeException("handler");
            // The app's handler is made to throw, to show that its failure does not keep the crash
            // from the previous handler.
            CrashReporter.initWithHandler(app, (thread, throwable) -> {
                throw handlerFailure;
            });
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // the crash itself reaches the previous handler, which may end the process, with the handler's failure
            assertEquals(Arrays.asList(crash), seen);
            assertEquals(Arrays.asList(handlerFailure), Arrays.asList(crash.getSuppressed()));
        } finally {
            // Restores the process-wide handler so later tests see the one they had.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void aStrayInterruptLosesNoCommand() throws Exception {
        // Queued before the worker starts, so it must find the message on its first pass.
        Communicator.sendCode9("7");
        // the second enqueue's interrupt came after the worker had left its sleep
        DiscovererWorker worker = new DiscovererWorker(new Communicator(app)) {
            @Override
            public void run() {
                // Interrupting itself before running leaves the interrupt flag set, as a late
                // interrupt would.
                interrupt();
                super.run();
            }
        };
        worker.start();
        try {
            assertTrue(host.runUntil(() -> AppHost.cloud.status().get("minshowers").getAsInt() == 7, 8000));
        } finally {
            // shutdown and interrupt end the loop; join keeps the thread from outliving the test.
            worker.shutdown();
            worker.interrupt();
            worker.join(5000);
        }
    }

    @Test
    public void enqueueingWakesASleepingWorker() throws Exception {
        Thread sleeper = new Thread(() -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException woken) {
                // what the worker's sleep does too
            }
        });
        sleeper.start();
        // A thread in a 10-second sleep is registered as the worker and marked asleep.
        MessageQueue.setWorkerThread(sleeper);
        DiscovererWorker.sleeping = true;
        try {
            Communicator.sendCode0();
            // Ending within a second means the enqueue interrupted it; its own timeout is 10
            // seconds.
            sleeper.join(1000);
            assertFalse(sleeper.isAlive());
            // The message is still in the queue after the wake-up, with code 0 from sendCode0.
            assertEquals(0, MessageQueue.poll().getCode());
        } finally {
            // sleeping is static, so it is reset here to keep it from reaching later tests.
            DiscovererWorker.sleeping = false;
        }
    }
}
