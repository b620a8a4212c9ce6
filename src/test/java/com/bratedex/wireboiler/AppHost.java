/*
 * start creates the cloud and NTP servers on first use, points the app at them through system
 * properties, clears the app's static singletons by reflection, saves two Wi-Fi networks and puts
 * the phone on the home one. Tests then open activities and call run or runUntil, which advance
 * the main looper and clock in 50 ms steps. After each step handleRequests builds or stops the
 * ListenerService, opens activities the app started, closes finished ones and joins any network
 * the app enabled. activities is the back stack with the top last, and stopped marks those already
 * stopped, so no lifecycle step runs twice.
 */
package com.bratedex.wireboiler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratedex.wireboiler.util.StringCipher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.BoilerCloudServer;
import stubs.NtpServer;

/**
 * Plays the host's part for the app under Robolectric: starts the stand-ins, opens the activities
 * and services the app starts, gives the phone its Wi-Fi networks and runs the main looper and
 * the clock.
 */
public class AppHost {
    /**
     * KEY also names the boiler's network, BOILER- followed by KEY, in setNetworks; setUp stores
     * KEY and PASSWORD encrypted.
     */
    public static final String KEY = "A1B2C3";
    public static final String PASSWORD = "s3cret";
    public static final String HOME_SSID = "HomeNet";
    public static final String OPEN_SSID = "CafeOpen";

    /**
     * Static, so only the first start in a class loader finds it null and does the one-time setup;
     * later starts reuse the server.
     */
    public static BoilerCloudServer cloud;
    /**
     * Held in a static field so the logger, and the WARNING level start sets on it, is not lost to
     * garbage collection.
     */
    private static final java.util.logging.Logger httpLog = java.util.logging.Logger.getLogger("okhttp3");

    /**
     * Controllers in opening order; the last one is the top activity, and closeFinished removes
     * each one it destroys.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Started activity intents with no component or another package's component are kept here for
     * tests to inspect instead of being opened.
     */
    public final List<Intent> externalIntents = new ArrayList<>();
    /**
     * Activities this host has already paused and stopped; open and closeFinished consult it so
     * stop is never called twice, and closeFinished restarts a new top found here.
     */
    private final java.util.Set<Activity> stopped = new java.util.HashSet<>();
    /**
     * Built on the first start request in handleRequests and cleared by stopService, so at most
     * one service exists at a time.
     */
    public ServiceController<ListenerService> service;
    /**
     * The last (network id, flag) pair acted on, so the same enableNetwork call is not joined
     * again on every step.
     */
    private Pair<Integer, Boolean> lastEnabledNetwork;

    /** Starts the stand-ins (once per run) and gives the app a fresh state. */
    public static AppHost start() throws Exception {
        // Only the first start creates the servers and sets the system properties the app reads
        // its API URL and NTP host from.
        if (cloud == null) {
            cloud = new BoilerCloudServer(Paths.get("stubs/boiler-state.json"));
            try {
                new NtpServer(123);
            } catch (java.net.BindException alreadyServing) {
                // another sandbox of this run serves it
            }
            httpLog.setLevel(java.util.logging.Level.WARNING);
            System.setProperty("wireboiler.api.url", cloud.baseUrl());
            System.setProperty("wireboiler.ntp.host", "127.0.0.1");
        }
        // Each start resets the cloud server before any app code of the new test runs.
        cloud.reset();
        resetStatics();
        AppHost host = new AppHost();
        // Wi-Fi scan results and SSIDs need location permission on recent Android, so it is
        // granted before the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // the phone's saved networks, as on a phone that has joined them before
        for (String ssid : new String[]{HOME_SSID, OPEN_SSID}) {
            WifiConfiguration saved = new WifiConfiguration();
            // Saved configurations keep the SSID in double quotes, the form connectTo and
            // handleRequests compare against.
            saved.SSID = "\"" + ssid + "\"";
            wifiManager().addNetwork(saved);
        }
        host.setNetworks(HOME_SSID);
        return host;
    }

    /** App singletons outlive a test in Robolectric's reused sandbox; each start begins anew. */
    private static void resetStatics() throws Exception {
        // Each row is class, static field name and the value to set.
        Object[][] fields = {
                {com.bratedex.wireboiler.model.BoilerState.class, "instance", null},
                {com.bratedex.wireboiler.util.StatusNotifier.class, "instance", null},
                {com.bratedex.wireboiler.util.WifiHelper.class, "instance", null},
                {com.bratedex.wireboiler.util.WifiHelper.class, "homeWifiAttempted", false},
                {com.bratedex.wireboiler.util.MessageQueue.class, "queue", null},
                {com.bratedex.wireboiler.util.TimeUtils.class, "synced", false},
                {com.bratedex.wireboiler.util.TimeUtils.class, "syncing", false},
                {com.bratedex.wireboiler.util.Communicator.class, "lastFailureMillis", 0L},
                {MainActivity.class, "connectionLost", null},
        };
        for (Object[] f : fields) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            // A null receiver sets the static field; setAccessible lets it reach private fields,
            // and Field.set unboxes the Boolean and Long values for primitive ones.
            field.set(null, f[2]);
        }
    }

    /** Scan results: the boiler's network and two home networks; the phone is on connectedSsid. */
    public void setNetworks(String connectedSsid) {
        ShadowWifiManager wifi = shadowOf(wifiManager());
        // The boiler's network is strongest at -40 dBm, the home WPA2 network at -55, and the open
        // network, with no security flag, weakest at -80.
        wifi.setScanResults(Arrays.asList(scanResult("BOILER-" + KEY, "[WPA2-PSK-CCMP][ESS]", -40),
                scanResult(HOME_SSID, "[WPA2-PSK-CCMP][ESS]", -55), scanResult(OPEN_SSID, "[ESS]", -80)));
        connectTo(connectedSsid);
    }

    public static ScanResult scanResult(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    public static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone joins ssid (null: no Wi-Fi) and says so. */
    public void connectTo(String ssid) {
        // With ssid null the connection info stays null, which is how the phone is shown to have
        // no Wi-Fi.
        WifiInfo info = null;
        if (ssid != null) {
            info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            // The network id is taken from the saved configuration with the same quoted SSID; an
            // unsaved SSID leaves the id unset.
            for (WifiConfiguration config : wifiManager().getConfiguredNetworks()) {
                if (("\"" + ssid + "\"").equals(config.SSID)) shadowOf(info).setNetworkId(config.networkId);
            }
        }
        shadowOf(wifiManager()).setConnectionInfo(info);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The NetworkInfo extra is deliberately null, so the new network is known only from the
        // connection info set above.
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, (NetworkInfo) null);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    public void broadcastScanResults() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** Opens the launcher activity the way a launcher does. */
    public Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            // The intent must name a component, since the activity class is loaded by its class
            // name.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // With FLAG_ACTIVITY_CLEAR_TASK every tracked activity is finished and destroyed
            // before the new one opens.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                    controller.get().finish();
                }
                closeFinished();
            }
            Activity top = top();
            // stopped.add returns false for an activity already stopped, so the old top is paused
            // and stopped only once.
            if (top != null && stopped.add(top)) {
                find(top).pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            activities.add(controller);
            // as on Android, an activity that finishes in onCreate is neither started nor resumed
            if (!controller.create().get().isFinishing()) {
                // Takes the new activity through the rest of a launch, up to window focus.
                controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
            } else {
                // Marked stopped so closeFinished destroys it without pausing and stopping an
                // activity that never resumed.
                stopped.add(controller.get());
            }
            // Sent after create so receivers the new activity registered see scan results at once.
            broadcastScanResults();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private ActivityController<? extends Activity> find(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) return controller;
        }
        return null;
    }

    /** Runs the main looper and the clock for millis, doing what the app asks of its host. */
    public void run(long millis) {
        // The end is measured on SystemClock, which each step moves 50 ms, so run(1000) makes 20
        // steps and also sleeps about a second of real time.
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            step();
        }
    }

    /** Runs until condition holds, for at most maxMillis; returns whether it held. */
    public boolean runUntil(BooleanSupplier condition, long maxMillis) {
        long end = SystemClock.uptimeMillis() + maxMillis;
        // The condition is checked before every step, so one that already holds returns true at
        // once; with maxMillis 8000 at most 160 steps run.
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() >= end) return false;
            step();
        }
        return true;
    }

    /** The clock goes no faster than real time, which the app's threads and servers keep. */
    private void step() {
        try {
            // The real sleep gives the app's background threads and the local servers time in step
            // with the simulated clock.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs every main-looper task due within the next 50 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        handleRequests();
    }

    private void handleRequests() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Stop requests are drained before start requests.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopService();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only the first start request builds and creates the service; later ones reuse it and
            // only deliver another startCommand.
            if (service == null) {
                service = Robolectric.buildService(ListenerService.class, intent).create();
            }
            service.startCommand(0, 1);
            // A service that stopped itself inside onStartCommand is destroyed right away.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                stopService();
            }
        }
        // Also catches a stopSelf made from the service's own threads between steps.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            stopService();
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // An implicit intent, such as the settings intent from SettingsOpener, has no
            // component and lands in externalIntents.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent);
            } else {
                externalIntents.add(intent);
            }
        }
        closeFinished();
        // getLastEnabledNetwork holds the last enableNetwork call; a new one makes the phone try
        // to join that network.
        Pair<Integer, Boolean> enabled = shadowOf(wifiManager()).getLastEnabledNetwork();
        if (enabled != null && !enabled.equals(lastEnabledNetwork)) {
            lastEnabledNetwork = enabled;
            WifiConfiguration config = shadowOf(wifiManager()).getWifiConfiguration(enabled.first);
            if (config != null) {
                // Saved SSIDs are quoted, so each scanned SSID is quoted before the comparison; no
                // network in range leaves the phone where it is.
                for (ScanResult inRange : wifiManager().getScanResults()) {
                    // a phone joins only a network in range
                    if (config.SSID.equals("\"" + inRange.SSID + "\"")) connectTo(inRange.SSID);
                }
            }
        }
    }

    public void stopService() {
        if (service != null) {
            // The private monitor thread is read before destroy so it can still be interrupted and
            // joined afterwards.
            Thread worker = (Thread) org.robolectric.util.ReflectionHelpers.getField(service.get(), "monitor");
            service.destroy();
            if (worker != null) {
                // a test's next start must not meet this worker's last request
                worker.interrupt();
                try {
                    // Waits at most five seconds; a worker still running after that is left and
                    // the host goes on.
                    worker.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Cleared so the next start request builds a fresh service.
            service = null;
        }
    }

    private void closeFinished() {
        boolean topClosed = false;
        // Iterates a copy because matching controllers are removed from activities inside the
        // loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                // Checked before the removal below, so it records whether the activity being
                // closed is the one on top.
                topClosed |= activity == top();
                // An activity open already stopped is only destroyed; any other is paused and
                // stopped first.
                if (!stopped.remove(activity)) controller.pause().stop();
                controller.destroy();
                activities.remove(controller);
            }
        }
        // As going back does, the activity now on top is restarted and resumed when the closed one
        // was the top and it had been stopped.
        if (topClosed && top() != null && stopped.remove(top())) {
            find(top()).restart().resume();
        }
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores the boiler's credentials as setup does, and the home Wi-Fi when given. */
    public static void setUp(String homeWifi) {
        // A null homeWifi removes the home_wifi entry, as putString with null does in
        // SharedPreferences.
        prefs().edit().putString("KEY", new StringCipher(KEY).encrypt())
                .putString("PASSWORD", new StringCipher(PASSWORD).encrypt())
                .putString("home_wifi", homeWifi).apply();
    }

    public static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Runs until the given text shows, for at most maxMillis. */
    public boolean waitForText(String text, long maxMillis) {
        // Matches whole texts only: the text must equal a shown TextView's text exactly.
        return runUntil(() -> visibleTexts().contains(text), maxMillis);
    }

    /** Presses a button of the dialog on top, as a person does. */
    public void clickDialogButton(int which) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs a second afterwards so work the click posts, such as a started activity, is
        // handled.
        run(1000);
    }

    /** Types into the index-th text field of the dialog on top. */
    public void typeInDialog(int index, String text) {
        // index counts EditTexts in depth-first order of the dialog's view tree.
        List<android.widget.EditText> fields = new ArrayList<>();
        collectFields(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fields);
        fields.get(index).setText(text);
    }

    private static void collectFields(View view, List<android.widget.EditText> fields) {
        if (view instanceof android.widget.EditText) fields.add((android.widget.EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /** Ends the app's threads and screens. */
    public void shutdown() {
        stopService();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            controller.get().finish();
        }
        closeFinished();
    }

    /** Touches a view down and up where it is, as a finger does, and lets the press effect end. */
    public void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events land at (1, 1), inside the view; the 50 ms gap makes a short press, and
        // run(300) lets the click the view posts run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        run(300);
    }

    /** The texts a person sees: the top screen, and the dialog over it if one shows. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        if (top() != null) collectTexts(top().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and only while it shows.
        if (dialog != null && dialog.isShowing()) collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or fully transparent view is skipped together with its children; a view partly
        // faded, such as a picker mid-animation, still counts.
        if (!view.isShown() || view.getAlpha() == 0) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public void screenshot(String path) throws IOException {
        View decor = top().getWindow().getDecorView();
        // The decor view must be laid out, since its size sets the bitmap's and a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
