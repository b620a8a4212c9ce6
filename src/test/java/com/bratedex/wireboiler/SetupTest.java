/*
 * Drives the app's first-run flow through AppHost: entering the boiler key and password on
 * ConnectionActivity, picking a home Wi-Fi on ChooseWifiActivity, importing a boiler from a share
 * link, and auto-connecting once set up. Each test launches through the host inherited from
 * HostedTest, advances simulated time with run or runUntil, then checks which activity is on top
 * and what was written to the shared preferences. Credentials are checked in stored form: the
 * saved key must differ from the plain key, and both saved values must decrypt back with
 * StringCipher. The helpers read views of whatever activity is on top, so they only work once that
 * screen is showing.
 */
package com.bratedex.wireboiler;

import static com.bratedex.wireboiler.AppHost.prefs;
import static com.bratedex.wireboiler.AppHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.bratedex.wireboiler.model.BoilerState;
import com.bratedex.wireboiler.util.StringCipher;
import com.bratedex.wireboiler.util.ViewReadyRunnable;
import com.bratedex.wireboiler.util.ViewUtils;
import com.bratedex.wireboiler.util.WifiHelper;
import com.bratedex.wireboiler.views.PasswordDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SetupTest extends HostedTest {

    /**
     * Fills both setup fields of the top activity and taps OK. If ConnectionActivity's form is not
     * on top, findViewById returns null and the cast call throws a NullPointerException. An empty
     * string in one field lets a test trigger that field's empty-entry error.
     */
    private void submit(String key, String password) {
        ((EditText) host.top().findViewById(R.id.activity_setup_input_key)).setText(key);
        ((EditText) host.top().findViewById(R.id.activity_setup_input_password)).setText(password);
        host.tap(host.top().findViewById(R.id.activity_setup_input_ok));
    }

    @Test
    public void setupChecksEntriesThenReachesTheMainScreenWithTheRightPassword() {
        host.launch();
        // Half a second of simulated time lets the scan finish before the key field is read.
        host.run(500);
        // the scanned boiler network fills the empty key field
        assertEquals(AppHost.KEY, ((EditText) host.top().findViewById(R.id.activity_setup_input_key)).getText().toString());
        // Each invalid submit leaves the other field filled, so exactly one of the two empty-field
        // errors can be the one awaited.
        submit(AppHost.KEY, "");
        assertTrue(host.waitForText(string(R.string.password_is_empty_error), 1000));
        submit("", "x");
        assertTrue(host.waitForText(string(R.string.key_is_empty_error), 1000));

        // A wrong password must not leave the setup screen even after four seconds, and no boiler
        // status may be recorded.
        submit(AppHost.KEY, "wrong");
        host.run(4000);
        assertTrue(host.top() instanceof ConnectionActivity);
        assertFalse(BoilerState.getInstance().hasStatus());

        submit(AppHost.KEY, AppHost.PASSWORD);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10000));
        // After a successful setup the key is stored encrypted, not as typed.
        String storedKey = prefs().getString("KEY", null);
        assertNotEquals(AppHost.KEY, storedKey);
        assertEquals(AppHost.KEY, new StringCipher(storedKey).decrypt());
        assertEquals(AppHost.PASSWORD, new StringCipher(prefs().getString("PASSWORD", null)).decrypt());
        // Besides the credentials, the home network and the allow_share flag are saved.
        assertEquals(AppHost.HOME_SSID, prefs().getString("home_wifi", null));
        assertTrue(prefs().getBoolean("allow_share", false));
    }

    @Test
    public void joiningTheBoilerNetworkFinishesSetup() {
        host.launch();
        ((EditText) host.top().findViewById(R.id.activity_setup_input_password)).setText(AppHost.PASSWORD);
        // The password is typed, but OK is never tapped. Joining the network named "BOILER-" plus
        // the key is enough to finish setup. The stored key is what follows the prefix, so
        // "BOILER-" + KEY yields KEY.
        host.connectTo("BOILER-" + AppHost.KEY);
        host.run(500);
        assertTrue(host.top() instanceof ChooseWifiActivity);
        assertEquals(AppHost.KEY, new StringCipher(prefs().getString("KEY", null)).decrypt());
    }

    @Test
    public void storedCredentialsSkipSetup() {
        // With stored setup for the home network, launch goes straight to MainActivity without
        // showing the setup form.
        AppHost.setUp(AppHost.HOME_SSID);
        host.launch();
        host.run(500);
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void refusedLocationPermissionOffersTheAppSettings() {
        // The denial is made in Robolectric's shadow application and then delivered straight to
        // the activity's permission callback, as if the user had just refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Activity setup = host.launch();
        setup.onRequestPermissionsResult(12, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(host.waitForText(string(R.string.please_allow_location_permission), 1000));
        // The snackbar's action button must open the system page for this app.
        setup.findViewById(android.support.design.R.id.snackbar_action).performClick();
        host.run(100);
        // The last intent the host recorded as leaving the app is the settings intent. Its data
        // "package:<name>" selects this app's details page.
        Intent settings = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + setup.getPackageName(), settings.getData().toString());
    }

    /**
     * Builds a share link whose key, password and timestamp are StringCipher-encrypted while the
     * phone number, home network and direct-connection flag stay plain. The time is in epoch
     * milliseconds, so callers set the link's age by subtracting from the current time.
     */
    private Uri shareLink(long time) {
        return new Uri.Builder().scheme("https").authority("api.heaterlink.example").path("share")
                .appendQueryParameter("k", new StringCipher(AppHost.KEY).encrypt())
                .appendQueryParameter("cpn", "555-0199")
                .appendQueryParameter("hw", AppHost.HOME_SSID)
                .appendQueryParameter("p", new StringCipher(AppHost.PASSWORD).encrypt())
                .appendQueryParameter("adc", "true")
                .appendQueryParameter("t", new StringCipher(String.valueOf(time)).encrypt()).build();
    }

    /**
     * The ACTION_VIEW intent is resolved through the package manager to the activity registered
     * for this URI and then made explicit. If no activity matches, resolveActivity returns null
     * and this line throws, so the manifest must accept such links.
     */
    private void openLink(Uri link) {
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        view.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
        host.open(view);
        host.run(500);
    }

    @Test
    public void aShareLinkUnderADayOldImportsTheBoiler() {
        // A link 23 hours old is inside the one-day window. All its fields are imported: adc=true
        // turns on direct connection, and cpn becomes the contact phone number.
        openLink(shareLink(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(23)));
        assertEquals(AppHost.KEY, WifiHelper.loadDecryptedPreference("KEY", RuntimeEnvironment.getApplication()));
        assertEquals(AppHost.PASSWORD, WifiHelper.loadDecryptedPreference("PASSWORD", RuntimeEnvironment.getApplication()));
        assertEquals("555-0199", prefs().getString("contact_phone_number", null));
        assertEquals(AppHost.HOME_SSID, prefs().getString("home_wifi", null));
        assertTrue(SettingsActivity.isDirectConnection(RuntimeEnvironment.getApplication()));
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void anOldOrBrokenShareLinkImportsNothing() {
        // A link 25 hours old is rejected. So is the next one, whose t is not ciphertext. Neither
        // may store a key or home network, and the app stays on ConnectionActivity.
        openLink(shareLink(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)));
        openLink(Uri.parse("https://api.heaterlink.example/share?k=x&t=notencrypted"));
        assertFalse(prefs().contains("KEY"));
        assertFalse(prefs().contains("home_wifi"));
        assertTrue(host.top() instanceof ConnectionActivity);
    }

    /**
     * Only rows currently attached as RecyclerView children are read, in their on-screen order.
     * Each row is assumed to be a TextView, and scrolled-off rows would be missing.
     */
    private List<String> wifiRows() {
        RecyclerView list = host.top().findViewById(R.id.activity_choose_wifi_wifi_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * Returns the first row whose text equals the SSID exactly. The AssertionError fails the test
     * with the missing name.
     */
    private TextView wifiRow(String ssid) {
        RecyclerView list = host.top().findViewById(R.id.activity_choose_wifi_wifi_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(ssid)) return (TextView) list.getChildAt(i);
        }
        throw new AssertionError(ssid + " not listed");
    }

    /**
     * Index 0 of getCompoundDrawables is the left drawable. Robolectric's shadow reports the
     * resource id it was inflated from, which is mapped back to an entry name such as
     * ic_signal_wifi_4_bar_white_24dp.
     */
    private String icon(String ssid) {
        int id = shadowOf(wifiRow(ssid).getCompoundDrawables()[0]).getCreatedFromResId();
        return host.top().getResources().getResourceEntryName(id);
    }

    private void openChooseWifi() {
        // Setting up with no home network makes launch land on the Wi-Fi chooser, as asserted
        // below.
        AppHost.setUp(null);
        host.launch();
        host.run(500);
        assertTrue(host.top() instanceof ChooseWifiActivity);
    }

    @Test
    public void wifiListIsSortedDedupedWithIconsAndASecuredNetworkAsksItsPassword() {
        openChooseWifi();
        // The scan list is copied before adding a secured network at -30 dBm, so the shadow
        // WifiManager's own list is not changed in place.
        List<ScanResult> around = new ArrayList<>(AppHost.wifiManager().getScanResults());
        around.add(AppHost.scanResult("Neighbour", "[WPA2-PSK-CCMP][ESS]", -30));
        shadowOf(AppHost.wifiManager()).setScanResults(around);
        // The activity only sees the new list after the scan-results broadcast and a short run.
        host.broadcastScanResults();
        host.run(200);
        // saved first, then by signal; the boiler's own network is not offered; one row each
        assertEquals(List.of(AppHost.HOME_SSID, AppHost.OPEN_SSID, "Neighbour"), wifiRows());
        // the level comes from Robolectric's WifiManager; the lock from the network's security
        assertEquals("ic_signal_wifi_4_bar_lock_white_24dp", icon(AppHost.HOME_SSID));
        assertEquals("ic_signal_wifi_4_bar_white_24dp", icon(AppHost.OPEN_SSID));

        // A secured network opens the password dialog. A positive answer with the typed password
        // must reach MainActivity within eight seconds and save that network as home.
        wifiRow(AppHost.HOME_SSID).performClick();
        host.run(200);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.enter_password_edit_text)).setText("homepass");
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 8000));
        assertEquals(AppHost.HOME_SSID, prefs().getString("home_wifi", null));
    }

    @Test
    public void anOpenNetworkIsSentAtOnce() {
        openChooseWifi();
        // An open network needs no password dialog: one click alone must lead to MainActivity.
        wifiRow(AppHost.OPEN_SSID).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 8000));
        assertEquals(AppHost.OPEN_SSID, prefs().getString("home_wifi", null));
    }

    @Test
    public void adHocAndBackBothOpenTheMainScreen() {
        openChooseWifi();
        // The ad hoc button opens MainActivity at once, with no run in between, and stores the
        // marker "CONNECT_VIA_AD_HOC" instead of an SSID.
        host.tap(host.top().findViewById(R.id.activity_connection_choose_wifi_ad_hoc_connect));
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("CONNECT_VIA_AD_HOC", prefs().getString("home_wifi", null));

        // home_wifi is removed first, so the null check below shows that Back wrote nothing.
        prefs().edit().remove("home_wifi").apply();
        // Back on a freshly opened chooser still leads to MainActivity but leaves no home network
        // saved.
        host.open(new Intent(host.top(), ChooseWifiActivity.class)).onBackPressed();
        host.run(200);
        assertTrue(host.top() instanceof MainActivity);
        assertNull(prefs().getString("home_wifi", null));
    }

    @Test
    public void demoCredentialsGiveADemoNetworkThatTakesThePasswordDemo() {
        host.launch();
        // The demo key and password lead to a chooser that lists the fake network DUD_DEMO_WIFI.
        submit("demo", "demo");
        host.run(500);
        assertTrue(wifiRows().contains("DUD_DEMO_WIFI"));
        wifiRow("DUD_DEMO_WIFI").performClick();
        host.run(200);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.enter_password_edit_text)).setText("demo");
        // Entering "demo" in the dialog opens MainActivity at once and saves "demo", not the
        // listed SSID, as the home network.
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("demo", prefs().getString("home_wifi", null));
        // the finished Wi-Fi screen starts no progress, so no connection error follows
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        assertNotEquals(string(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePasswordDialogAnswersOnceAndALaidOutViewOfAnyContextGetsItsKeyboard() {
        // Records every dialog callback in call order, and later the layout callback.
        List<String> heard = new ArrayList<>();
        PasswordDialog.PasswordDialogListener listener = new PasswordDialog.PasswordDialogListener() {
            @Override
            public void onPasswordEntered(String password) {
                heard.add("entered " + password);
            }

            @Override
            public void onCancelled() {
                heard.add("cancelled");
            }
        };
        Activity activity = host.launch();
        // Three dialogs end in three different ways: OK with "pw", the negative button, and Back.
        // Each must produce exactly one callback, giving three entries in order.
        PasswordDialog.newInstance("net", listener).showDialog(activity);
        host.run(200);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.enter_password_edit_text)).setText("pw");
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        PasswordDialog.newInstance("net", listener).showDialog(activity);
        host.run(200);
        host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        PasswordDialog.newInstance("net", listener).showDialog(activity);
        host.run(200);
        ShadowDialog.getLatestDialog().onBackPressed();
        host.run(200);
        assertEquals(List.of("entered pw", "cancelled", "cancelled"), heard);

        // a dialog's views have a wrapped context, not the activity
        View view = new View(new ContextThemeWrapper(activity, R.style.AppTheme));
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(10, 10));
        host.run(200);
        // The callback is registered after the view is already attached. The run below must
        // deliver it once layout is done, making "ready" the last entry.
        ViewUtils.whenLaidOut(view, new ViewReadyRunnable() {
            @Override
            public void run() {
                heard.add("ready");
            }
        });
        host.run(200);
        assertEquals("ready", heard.get(heard.size() - 1));
    }

    @Test
    public void autoConnectJoinsTheBoilerInDirectModeAndHomeOtherwise() throws Exception {
        // The first phase stores the ad hoc marker, so auto-connect must join the boiler's own
        // network. The expected SSID carries the double quotes with which Android's WifiInfo
        // reports a UTF-8 network name.
        AppHost.setUp("CONNECT_VIA_AD_HOC");
        host.launch();
        assertTrue(host.runUntil(() -> ("\"BOILER-" + AppHost.KEY + "\"").equals(WifiHelper.getInstance(host.top()).getCurrentSsid()), 8000));
        host.shutdown();

        // The second phase uses a new host, which replaces the inherited field. The host is given
        // the open network, while setup names the home network. The test passes only if the
        // current SSID becomes the home one.
        host = AppHost.start();
        host.setNetworks(AppHost.OPEN_SSID);
        AppHost.setUp(AppHost.HOME_SSID);
        host.launch();
        assertTrue(host.runUntil(() -> ("\"" + AppHost.HOME_SSID + "\"").equals(WifiHelper.getInstance(host.top()).getCurrentSsid()), 8000));
    }
}
