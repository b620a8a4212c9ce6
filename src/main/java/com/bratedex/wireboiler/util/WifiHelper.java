/*
 * Wraps the system WifiManager in one shared instance that reports network changes and scan
 * results to registered listeners, split into boiler networks (SSIDs starting with "BOILER-") and
 * all others. The first getInstance builds the instance on the application context and registers
 * its receiver at once. connect builds a WifiConfiguration from the security type codes that
 * getSecurityType returns. When connect switches to a boiler network it remembers the network it
 * was on, so that reconnectToSavedNetwork can return to it. The static helpers read the boiler
 * SSID suffix and password from preferences through StringCipher and choose between the boiler and
 * the saved home network.
 */
package com.bratedex.wireboiler.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.bratedex.wireboiler.Application;
import com.bratedex.wireboiler.ChooseWifiActivity;
import com.bratedex.wireboiler.ConnectionActivity;
import com.bratedex.wireboiler.SettingsActivity;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiHelper {
    private static final String BOILER_PREFIX = "BOILER-";
    private static final String ANDROID_STRING_DELIMITER = "\"";

    /**
     * Set once a home-wifi connect has been attempted, and nothing in this class clears it, so
     * connectToPreferredWifi tries home wifi at most once per process.
     */
    private static boolean homeWifiAttempted = false;

    public static interface WifiListener {
        void onBoilerConnected(String ssidWithoutQuotes);

        void onOtherNetworkConnected(String ssidWithoutQuotes);

        void onBoilerScanResult(ScanResult boilerScanResult);

        void onOtherScanResult(ScanResult otherScanResult);
    }


    /**
     * Sets the IPv4 preference property for the whole JVM before scanning the interfaces.
     */
    public static InetAddress getBroadcastAddress() {
        System.setProperty("java.net.preferIPv4Stack", "true");

        String broadcastAddressAsString = null;
        try {
            for (Enumeration<NetworkInterface> niEnum = NetworkInterface
                    .getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
                NetworkInterface ni = niEnum.nextElement();
                if (!ni.isLoopback()) {
                    // The break ends only this inner loop, so the outer loop goes on and a later
                    // interface with a broadcast address overwrites an earlier one.
                    for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses())
                    {
                        if(interfaceAddress.getBroadcast() != null)
                        {
                            // substring(1) removes the leading "/" that InetAddress.toString puts
                            // before the literal address.
                            broadcastAddressAsString = interfaceAddress.getBroadcast().toString().substring(1);
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        InetAddress broadcastAddress = null;
        try {
            broadcastAddress = InetAddress.getByName(broadcastAddressAsString);
        } catch (UnknownHostException e) {
        }

        return broadcastAddress;
    }


    /**
     * The codes match the type values that connect switches on: 0 open, 1 WEP, 2 PSK/WPA, 3 EAP.
     * Order decides mixed cases; for example, "[WPA2-EAP-CCMP]" contains "WPA" and returns 2, not
     * 3.
     */
    public static int getSecurityType(ScanResult scanResult) {
        if (scanResult.capabilities.contains("WEP")) {
            return 1;
        }
        if (scanResult.capabilities.contains("PSK") || scanResult.capabilities.contains("WPA")) {
            return 2;
        }
        if (scanResult.capabilities.contains("EAP")) {
            return 3;
        }
        return 0;
    }

    public static int getSignalStrength(ScanResult scanResult) {
        // Buckets the RSSI into one of five levels, 0 to 4.
        return getSignalLevel(scanResult, 5);
    }

    public static int getSignalLevel(ScanResult scanResult, int numberOfLevels) {
        return WifiManager.calculateSignalLevel(scanResult.level, numberOfLevels);
    }

    /**
     * Returns null when the preference is missing, and "ERROR" when the stored text cannot be
     * decrypted.
     */
    public static String loadDecryptedPreference(String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String obscuredKey = prefs.getString(key, null);
        if (obscuredKey == null) {
            Logger.warn("GET_OS", "obscured key is null " + key);
        } else {
            return new StringCipher(obscuredKey).decrypt();
        }
        return null;
    }

    public static boolean isConnectedToHome(Context context) {
        String currentSsid = WifiHelper.getInstance(context).getCurrentSsid();
        String boilerKey = WifiHelper.loadDecryptedPreference("KEY", context);
        if (boilerKey != null) {
            // getCurrentSsid returns the quoted form; the quotes are stripped only when both are
            // present around at least one character, so the value can be compared with the raw
            // names below.
            if (currentSsid.startsWith("\"") && currentSsid.endsWith("\"") && currentSsid.length () > 2) {
                currentSsid = currentSsid.substring(1, currentSsid.length() -1);
            }
            String expectedBoilerSsid = BOILER_PREFIX + boilerKey;
            // True only when a boiler key is stored and the SSID is either the saved "home_wifi"
            // value or the expected boiler name; with no "home_wifi" saved the comparison is
            // against "NONE".
            if(!currentSsid.equals("<unknown ssid>") &&
                    (currentSsid.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("home_wifi", "NONE")) ||
                            currentSsid.equals(expectedBoilerSsid))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-static inner class, because it needs the enclosing instance's listeners and
     * wifiManager.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if (act.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                String activeSsidWithQuotes = getCurrentSsid();
                String activeSsidWithoutQuotes = activeSsidWithQuotes;
                // Assumes a leading quote has a matching trailing one and removes both characters;
                // for example, "\"BOILER-12\"" becomes "BOILER-12".
                if (activeSsidWithoutQuotes.length() > 1 && activeSsidWithoutQuotes.charAt(0) == '"') {
                    activeSsidWithoutQuotes = activeSsidWithoutQuotes.substring(1, activeSsidWithoutQuotes.length() - 1);
                }
                // An unknown SSID means no named network yet, so no listener is told anything.
                if (!activeSsidWithoutQuotes.equals("<unknown ssid>")) {
                    if (isBoilerSsid(activeSsidWithoutQuotes)) {
                        for (WifiListener listener : listeners) {
                            listener.onBoilerConnected(activeSsidWithoutQuotes);
                        }
                    } else {
                        for (WifiListener listener : listeners) {
                            listener.onOtherNetworkConnected(activeSsidWithoutQuotes);
                        }
                    }
                }
            } else if (act.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Scan result SSIDs are checked as given, with no quote stripping; every result
                // goes to every listener, in the listeners' iteration order.
                for (ScanResult scanResult : wifiManager.getScanResults()) {
                    if (isBoilerSsid(scanResult.SSID)) {
                        for (WifiListener listener : listeners) {
                            listener.onBoilerScanResult(scanResult);
                        }
                    } else {
                        for (WifiListener listener : listeners) {
                            listener.onOtherScanResult(scanResult);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives the SSID in WifiInfo's own format, usually surrounded by quotes, or the literal
     * "<unknown ssid>" when there is no connection info.
     */
    public String getCurrentSsid() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid;
        if (wifiInfo == null) {
            ssid = "<unknown ssid>";
        } else {
            ssid = wifiInfo.getSSID();
        }
        return ssid;
    }

    private static WifiHelper instance;
    /**
     * Holds the application context, so the registered receiver does not keep an activity alive.
     */
    public final Context appContext;
    private WifiStateReceiver stateReceiver;
    private Set<WifiListener> listeners;
    public WifiManager wifiManager;

    @SuppressLint("WifiManagerPotentialLeak")
    private WifiHelper(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        wifiManager = (WifiManager) this.appContext.getSystemService(Context.WIFI_SERVICE);
        stateReceiver = new WifiStateReceiver();
        listeners = new HashSet<>();
        registerReceiver();
    }

    /**
     * Created lazily; the first caller's context supplies the application context that all later
     * callers share.
     */
    public static WifiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WifiHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void addListener(WifiListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(WifiListener listener) {
        this.listeners.remove(listener);
    }

    public void enableWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public boolean startScan() {
        return wifiManager.startScan();
    }

    private boolean isBoilerSsid(String ssid) {
        // A prefix check only; callers must strip quotes first, or a quoted SSID never matches.
        return ssid != null && !ssid.isEmpty() && ssid.startsWith(BOILER_PREFIX);
    }

    /**
     * -10 means no network id has been saved yet; reconnectToSavedNetwork also rejects -1, the id
     * WifiInfo gives when there is no current network.
     */
    private int savedNetworkId = -10;

    public boolean connect(String ssid, String password, int type) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // Only on API 21 is the SSID stored without the surrounding quotes that WifiConfiguration
        // otherwise expects.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            wifiConfig.SSID = ssid;
        } else {
            wifiConfig.SSID = ANDROID_STRING_DELIMITER + ssid + ANDROID_STRING_DELIMITER;
        }
        // With a null password, or an unlisted type such as -1, only the SSID is set, so
        // connecting depends on a configuration the system already holds.
        if (password != null) {
            switch (type) {
                case 0:
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    break;
                case 1:
                    wifiConfig.wepKeys[0] = ANDROID_STRING_DELIMITER + password + ANDROID_STRING_DELIMITER;
                    wifiConfig.wepTxKeyIndex = 0;
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    break;
                case 2:
                    // The PSK case also allows TKIP and CCMP, both RSN and WPA, and the WEP group
                    // ciphers, so it can match mixed-mode access points.
                    wifiConfig.preSharedKey = ANDROID_STRING_DELIMITER + password + ANDROID_STRING_DELIMITER;
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wifiConfig.status = WifiConfiguration.Status.ENABLED;
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    break;
                default:
                    break;
            }
        }
        // Before switching to a boiler network, the id of the current network is saved when that
        // network is not itself a boiler network, so repeated boiler connects keep the original
        // home id.
        if(ssid.contains(BOILER_PREFIX)) {
            // connecting to BOILER
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if(connectionInfo != null) {
                String currentSsidWithQuotes = connectionInfo.getSSID();
                if (currentSsidWithQuotes != null) {
                    if (!currentSsidWithQuotes.contains(BOILER_PREFIX)) {
                        // saving home wifi
                        savedNetworkId = connectionInfo.getNetworkId();
                    }
                }
            }
        }

        int netid = wifiManager.addNetwork(wifiConfig);
        if (netid == -1) {
            // addNetwork gives -1 when it cannot add the configuration, for example when the
            // network is already configured, so the existing entry is looked up by its quoted
            // SSID.
            netid = findConfiguredNetworkId(ssid);
        }
        if (netid != -1) {
            // The order is disconnect, make sure wifi is on, enable the network with others
            // disabled, then reconnect. A true result only means a network id was found, not that
            // the connection worked.
            wifiManager.disconnect();
            enableWifi();
            wifiManager.enableNetwork(netid, true);
            wifiManager.reconnect();
            return true;
        }
        return false;
    }

    private int findConfiguredNetworkId(String ssid) {
        // Always compares the quoted form, matching how configurations are normally stored.
        ssid = ANDROID_STRING_DELIMITER + ssid + ANDROID_STRING_DELIMITER;
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration wifiConfiguration : configurations) {
                if (ssid.equals(wifiConfiguration.SSID)) {
                    return wifiConfiguration.networkId;
                }
            }
        }
        return -1;
    }

    /**
     * Called by the constructor; each extra call registers the same receiver with the application
     * context again.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        appContext.registerReceiver(stateReceiver, filter);
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return wifiManager.getConfiguredNetworks();
    }

    // connect to home wifi
    public void reconnectToSavedNetwork() {
        // Returns only while the device is on a boiler network and a valid home id was saved by
        // connect.
        boolean onBoilerNetwork = getCurrentSsid() != null && getCurrentSsid().contains(BOILER_PREFIX);
        if (onBoilerNetwork && savedNetworkId != -10 && savedNetworkId != -1) {
            wifiManager.disconnect();
            enableWifi();
            wifiManager.enableNetwork(savedNetworkId, true);
            wifiManager.reconnect();
        }
    }

    // connects to the boiler network, or once to the saved home wifi
    public static void connectToPreferredWifi(Context context) {
        boolean onWifiScreen = false;
        Class activityClass = Application.getCurrentActivityClass(context);
        if (activityClass == ChooseWifiActivity.class || activityClass == ConnectionActivity.class) {
            onWifiScreen = true;
        }
        // Direct-connection mode always goes to the boiler. Otherwise home wifi is tried once,
        // when the app state needs it or one of the two wifi screens is in front. The attempt is
        // skipped when the saved home SSID, quoted, is already the current one.
        if (SettingsActivity.isDirectConnection(context)) {
            connectToBoilerIfNeeded(context);
        } else if (!homeWifiAttempted && (AppState.needsHomeWifi() || onWifiScreen)) {
            String homeWifi = PreferenceManager.getDefaultSharedPreferences(context).getString("home_wifi", null);
            if (homeWifi != null && !(ANDROID_STRING_DELIMITER + homeWifi + ANDROID_STRING_DELIMITER).equals(getInstance(context).getCurrentSsid())) {
                // Passes no password and type -1, so the connect succeeds only if the system
                // already has a configuration for that SSID.
                getInstance(context).connect(homeWifi, null, -1);
                homeWifiAttempted = true;
            }
        }
    }

    public static void connectToBoilerIfNeeded(Context context) {
        WifiHelper wifiHelper = getInstance(context);
        // Does nothing unless the app is running and direct-connection mode is on.
        if (Application.isAppRunning(context) && SettingsActivity.isDirectConnection(context)) {
            connectToBoiler(context, wifiHelper);
        }
    }

    public static void connectToBoiler(Context context, WifiHelper wifiHelper) {
        // The boiler SSID is "BOILER-" followed by the decrypted KEY preference; the connect is
        // skipped when the quoted form is already the current SSID.
        String boilerSsid = BOILER_PREFIX + new StringCipher(PreferenceManager.getDefaultSharedPreferences(context).getString("KEY", "")).decrypt();
        String boilerSsidWithQuotes = ANDROID_STRING_DELIMITER + boilerSsid + ANDROID_STRING_DELIMITER;
        if (!wifiHelper.getCurrentSsid().equals(boilerSsidWithQuotes)) {
            // Type 2 selects the PSK setup in connect.
            wifiHelper.connect(boilerSsid, getBoilerPassword(context), 2);
        }
    }

    public static String getBoilerPassword(Context context) {
        // Returns StringCipher's result directly, so a failed decrypt passes "ERROR" on as the
        // password.
        return new StringCipher(PreferenceManager.getDefaultSharedPreferences(context).getString("PASSWORD", "")).decrypt();
    }
}
