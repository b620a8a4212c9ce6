/*
 * Collects the device "KEY" and "PASSWORD" and hands off to ChooseWifiActivity once they are
 * accepted. Credentials come from a shared link in the launch intent, from values already saved in
 * preferences, or from the form, where the key can be prefilled from a scanned "BOILER-" network
 * name. Submitting the form either finishes at once (for demo, or when a status has already
 * arrived) or saves the credentials, calls Communicator.sendCode2 and waits for the next
 * StatusNotifier status. finishSetup encrypts and saves the pair, then starts ChooseWifiActivity
 * in a fresh task.
 */
package com.bratedex.wireboiler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bratedex.wireboiler.model.StatusResponse;
import com.bratedex.wireboiler.util.Communicator;
import com.bratedex.wireboiler.util.Logger;
import com.bratedex.wireboiler.util.SettingsOpener;
import com.bratedex.wireboiler.util.StatusNotifier;
import com.bratedex.wireboiler.util.StringCipher;
import com.bratedex.wireboiler.util.TimeUtils;
import com.bratedex.wireboiler.util.ViewUtils;
import com.bratedex.wireboiler.util.WifiHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ConnectionActivity extends ListenerActivity implements StatusNotifier.StatusListener, WifiHelper.WifiListener {

    private EditText keyInput, passwordInput;
    private WifiHelper wifiScanner;
    /**
     * wifiReady becomes true once any status reaches this screen. awaitingConnection marks a
     * submit that is waiting for that status, and setupFinished makes finishSetup do its work only
     * once.
     */
    private boolean wifiReady, awaitingConnection, setupFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any early finish and removed in onDestroy.
        StatusNotifier.getInstance(this).addListener(this);

        // intent filter
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                try {
                    // The "t" parameter must decrypt to a millisecond timestamp, and a link older
                    // than one day (86,400,000 ms) is ignored. A value that does not parse as a
                    // number throws, and the exception is only logged.
                    StringCipher cipher = new StringCipher(data.getQueryParameter("t"));
                    long time = Long.parseLong(cipher.decrypt());
                    if (System.currentTimeMillis() - time <= TimeUnit.DAYS.toMillis(1)) {
                        String key = data.getQueryParameter("k");
                        String contactNumber = data.getQueryParameter("cpn");
                        String homeWifi = data.getQueryParameter("hw");
                        String password = data.getQueryParameter("p");
                        // Boolean.valueOf returns true only for "true", ignoring case, so a
                        // missing "adc" gives false.
                        boolean allowDirect = Boolean.valueOf(data.getQueryParameter("adc"));

                        // Values are stored exactly as they appear in the link; "KEY" and
                        // "PASSWORD" are later read through StringCipher.decrypt, like the values
                        // finishSetup writes.
                        PreferenceManager.getDefaultSharedPreferences(this).edit()
                                .putString("KEY", key)
                                .putString("PASSWORD", password)
                                .putString("contact_phone_number", contactNumber)
                                .putString("home_wifi", homeWifi)
                                .putBoolean("allow_direct_connection", allowDirect)
                                .apply();
                    }
                } catch (Exception e) {
                    Logger.logThrowable("Share", e);
                }
            }
        }
        wifiScanner = WifiHelper.getInstance(this);
        TimeUtils.syncTime();
        // savedInstanceState is null only on a fresh launch, so saved credentials, including ones
        // just written from a link, skip the form; a recreated activity shows the form instead.
        if (savedInstanceState == null && PreferenceManager.getDefaultSharedPreferences(this).contains("KEY")
                && PreferenceManager.getDefaultSharedPreferences(this).contains("PASSWORD")) {
            String key = new StringCipher(
                    PreferenceManager.getDefaultSharedPreferences(this).getString("KEY", "")).decrypt();
            String password = new StringCipher(
                    PreferenceManager.getDefaultSharedPreferences(this).getString("PASSWORD", "")).decrypt();
            finishSetup(password, key);
            finish();
        } else {
            // Form path: Wi-Fi is switched on so the scan started in onStart can find the boiler
            // network.
            wifiScanner.enableWifi();
            setContentView(R.layout.activity_connection);
            keyInput = findViewById(R.id.activity_setup_input_key);
            passwordInput = findViewById(R.id.activity_setup_input_password);
            Toolbar toolbar = findViewById(R.id.activity_connection_toolbar);
            setSupportActionBar(toolbar);
            android.support.v7.app.ActionBar ab = getSupportActionBar();
            assert ab != null;
            ab.setTitle("");
            passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    boolean handled = false;
                    // Submits on the keyboard's Done action or on an Enter key-down; any other
                    // action returns false and is left to default handling.
                    if (i == EditorInfo.IME_ACTION_DONE ||
                            (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                                    && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        submitCredentials();
                        handled = true;
                    }
                    return handled;
                }
            });
            findViewById(R.id.activity_setup_input_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitCredentials();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // keyInput is null when onCreate took the saved-credentials path, so fields are prefilled
        // only when the form exists, with the last saved values decrypted.
        if (keyInput != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.contains("KEY")) {
                keyInput.setText(new StringCipher(prefs.getString("KEY", "")).decrypt());
            }
            if (prefs.contains("PASSWORD")) {
                passwordInput.setText(new StringCipher(prefs.getString("PASSWORD", "")).decrypt());
            }
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        wifiScanner.addListener(this);
        // From API 23 on, location permission is needed before scan results are returned, so it is
        // requested first with code 12, and onRequestPermissionsResult starts the scan if it is
        // granted.
        if (Build.VERSION.SDK_INT >= 23 && android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 12);
        } else {
            wifiScanner.startScan();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        wifiScanner.removeListener(this);
        ViewUtils.dismissProgress(this);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array does nothing; a denial shows a Snackbar with a shortcut to the
        // settings.
        if (grantResults.length > 0) {
            if (requestCode == 12 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                wifiScanner.startScan();
            } else {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_setup_main_screen),
                        R.string.please_allow_location_permission, Snackbar.LENGTH_LONG);
                snackbar.setAction(getString(R.string.go_to_settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SettingsOpener.openSettings(ConnectionActivity.this);
                    }
                });
                snackbar.show();
            }
        }
    }

    @Override
    public void onBoilerScanResult(ScanResult scanResult) {
        // The key field is filled from the boiler SSID only when it is empty, so typed input is
        // kept. For example, "BOILER-1234" gives "1234".
        if (keyInput.getText().toString().isEmpty()) {
            keyInput.setText(scanResult.SSID.substring("BOILER-".length()));
        }
    }

    @Override
    public void onOtherScanResult(ScanResult scanResult) {

    }

    @Override
    public void onOtherNetworkConnected(String ssid) {

    }

    @Override
    public void onBoilerConnected(String ssid) {
        try {
            // Setup completes only when the joined network is exactly "BOILER-" followed by the
            // typed key; any other boiler network is ignored.
            if (("BOILER-" + keyInput.getText()).equals(ssid)) {
                String password = passwordInput.getText().toString();
                String key = keyInput.getText().toString();
                PreferenceManager.getDefaultSharedPreferences(ConnectionActivity.this).edit().putBoolean("allow_share", true).apply();
                finishSetup(password, key);
            }
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }
    }

    public void submitCredentials() {
        ViewUtils.hideKeyboard(this);
        String password = passwordInput.getText().toString();
        String key = keyInput.getText().toString();
        // The password is checked before the key, so an empty form reports the password error.
        if (password.isEmpty()) {
            Snackbar.make(findViewById(R.id.activity_setup_main_screen),
                    R.string.password_is_empty_error, Snackbar.LENGTH_LONG).show();
        } else if (key.isEmpty()) {
            Snackbar.make(findViewById(R.id.activity_setup_main_screen),
                    R.string.key_is_empty_error, Snackbar.LENGTH_LONG).show();
        } else if (key.equals("demo") && password.equals("demo")) {
            finishSetup(password, key);
        } else {
            wifiScanner.getCurrentSsid();
            // A 15-second progress overlay shows an error Snackbar if setup has not moved on in
            // time; onStop dismisses it.
            ViewUtils.runWithProgress(this, 15000L, new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(findViewById(R.id.activity_setup_main_screen),
                            R.string.error_connecting_to_the_dud, Snackbar.LENGTH_LONG).show();
                }
            });
            // If a status has already arrived, the current network, with quotes stripped, becomes
            // "home_wifi" and setup finishes now. Otherwise the encrypted credentials are saved,
            // sendCode2 is called, and onStatus finishes setup when the next status arrives.
            if (wifiReady) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("home_wifi", wifiScanner.getCurrentSsid().replace("\"", ""))
                        .apply();
                finishSetup(password, key);
            } else {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("KEY", new StringCipher(key).encrypt())
                        .putString("PASSWORD", new StringCipher(password).encrypt())
                        .apply();
                Communicator.sendCode2();
                awaitingConnection = true;
            }
        }
    }

    private void finishSetup(String password, String key) {
        // The flag stops a second call from saving and launching ChooseWifiActivity again;
        // onBoilerConnected, onStatus, submitCredentials and onCreate can each reach this point.
        if (!setupFinished) {
            setupFinished = true;
            PreferenceManager.getDefaultSharedPreferences(ConnectionActivity.this)
                    .edit()
                    .putString("KEY", new StringCipher(key).encrypt())
                    .putString("PASSWORD", new StringCipher(password).encrypt())
                    .apply();
            // The new task replaces this one; ChooseWifiActivity goes straight on to MainActivity
            // if "home_wifi" is already saved.
            Intent intent = new Intent(ConnectionActivity.this, ChooseWifiActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onParamsResult(APIManager.SetParamsBody response) {

    }

    @Override
    public void onStatus(StatusResponse status) {
        // The status is handled on the UI thread; on the saved-credentials path keyInput is null
        // and nothing happens.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (keyInput != null) {
                    wifiReady = true;
                    // Completes a submit that was waiting for the device: the current SSID without
                    // quotes is saved as the home network, sharing is allowed, and the form values
                    // go to finishSetup.
                    if (awaitingConnection) {
                        PreferenceManager.getDefaultSharedPreferences(ConnectionActivity.this)
                                .edit()
                                .putString("home_wifi", wifiScanner.getCurrentSsid().replace("\"", ""))
                                .apply();
                        PreferenceManager.getDefaultSharedPreferences(ConnectionActivity.this)
                                .edit()
                                .putBoolean("allow_share", true)
                                .apply();
                        String password = passwordInput.getText().toString();
                        String key = keyInput.getText().toString();
                        finishSetup(password, key);
                    }
                }
            }
        });
    }

    @Override
    public void onErrors(List<Integer> errors) {

    }

    @Override
    public void onErrorsCleared() {

    }

    @Override
    protected void onDestroy() {
        StatusNotifier.getInstance(this).removeListener(this);
        super.onDestroy();
    }
}
