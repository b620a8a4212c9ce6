/*
 * Lets the user pick the network the boiler should join, and forwards to MainActivity once a home
 * network is known. Scan results from WifiHelper feed WifiAdapter, which drops blank and repeated
 * SSIDs, flags networks already configured on the phone and keeps the rows sorted. Picking a row
 * either asks for a password through PasswordDialog or sends the SSID straight away via
 * Communicator.sendCredentials with connectPending set. The later StatusNotifier params callback
 * stores that SSID as "home_wifi" and opens the main screen. A demo row appears when the saved
 * "KEY" and "PASSWORD" both decrypt to "demo".
 */
package com.bratedex.wireboiler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bratedex.wireboiler.model.StatusResponse;
import com.bratedex.wireboiler.util.Communicator;
import com.bratedex.wireboiler.util.StatusNotifier;
import com.bratedex.wireboiler.util.StringCipher;
import com.bratedex.wireboiler.util.ViewUtils;
import com.bratedex.wireboiler.util.WifiHelper;
import com.bratedex.wireboiler.views.PasswordDialog;

import java.util.HashSet;
import java.util.List;

public class ChooseWifiActivity extends ListenerActivity implements StatusNotifier.StatusListener, WifiHelper.WifiListener {

    private RecyclerView recyclerView;
    private View spinner;
    private WifiAdapter adapter;
    /**
     * Copied from the picked row before credentials are sent, because the reply comes back later
     * through onParamsResult, which saves selectedSsid as "home_wifi"; selectedPassword and
     * selectedSecurityType are set alongside it.
     */
    private String selectedSsid;
    private String selectedPassword;
    private int selectedSecurityType;
    private WifiHelper wifiScanner;
    /**
     * Set when credentials are sent and cleared when onParamsResult consumes it. While it is true,
     * onResume and onOtherNetworkConnected skip steering the phone back to the boiler, and a
     * params result leads to the main screen only in this state.
     */
    private boolean connectPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared WifiHelper; onStart registers this activity on it and starts a scan, and
        // onStop removes the registration.
        wifiScanner = WifiHelper.getInstance(this);
        // A saved "home_wifi" means a network (or ad hoc or demo mode) was already chosen, so the
        // list is skipped and the main screen opens.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("home_wifi", null) != null) {
            openMainScreen();
            finish();
        } else {
            setContentView(R.layout.activity_connection_choose_wifi);

            findViewById(R.id.activity_connection_choose_wifi_ad_hoc_connect).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ad hoc mode is recorded by storing "CONNECT_VIA_AD_HOC" as the home network,
                    // so later launches of this screen pass the check above and go straight to the
                    // main screen.
                    PreferenceManager.getDefaultSharedPreferences(ChooseWifiActivity.this).edit().putString("home_wifi", "CONNECT_VIA_AD_HOC").apply();
                    openMainScreen();
                    PreferenceManager.getDefaultSharedPreferences(ChooseWifiActivity.this).edit().putBoolean("allow_share", true).apply();
                    finish();
                }
            });

            recyclerView = findViewById(R.id.activity_choose_wifi_wifi_recycler_view);
            spinner = findViewById(R.id.activity_choose_wifi_spinner);

            assert recyclerView != null;
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new WifiAdapter(new WifiSelectListener() {
                @Override
                public void onSelect(final WifiItem item) {
                    // Any security type above zero needs a password first, while type 0 goes to
                    // the else branch with a null password. The demo row reports type 1, so it
                    // asks for a password too.
                    if (item.getSecurityType() > 0) {
                        PasswordDialog.newInstance(item.getSsid(), new PasswordDialog.PasswordDialogListener() {
                            @Override
                            public void onPasswordEntered(String password) {
                                // Hiding the keyboard and showing the progress overlay run 200 ms
                                // later, after the dialog callback has returned. The isFinishing
                                // check covers the demo path below, which may already have left
                                // this screen. If no params result arrives within 30 seconds, the
                                // timeout runnable drops the overlay and shows a connection error
                                // toast; on success openMainScreen dismisses it.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        ViewUtils.hideKeyboard(ChooseWifiActivity.this);
                                        ViewUtils.runWithProgress(ChooseWifiActivity.this, 30000L, new Runnable() {
                                            @Override
                                            public void run() {
                                                ViewUtils.dismissProgress(ChooseWifiActivity.this);
                                                Toast.makeText(ChooseWifiActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }, 200);
                                // The demo row with password "demo" skips the device and stores
                                // "demo" as the home network. Any other password on the demo row
                                // falls through and is sent like a real network's credentials.
                                if (item.isDemo() && password.equals("demo")) {
                                    PreferenceManager.getDefaultSharedPreferences(ChooseWifiActivity.this).edit()
                                            .putString("home_wifi", "demo")
                                            .apply();
                                    PreferenceManager.getDefaultSharedPreferences(ChooseWifiActivity.this).edit().putBoolean("allow_share", true).apply();
                                    openMainScreen();
                                } else {
                                    selectedSsid = item.getSsid();
                                    selectedPassword = password;
                                    selectedSecurityType = item.getSecurityType();
                                    connectPending = true;
                                    Communicator.sendCredentials(item.getSsid(), password);
                                }
                            }

                            @Override
                            public void onCancelled() {
                                // On cancel only the keyboard is hidden; no selection state
                                // changes, so another row can be picked.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.hideKeyboard(ChooseWifiActivity.this);
                                    }
                                }, 200);
                            }
                        }).showDialog(ChooseWifiActivity.this);
                    } else {
                        // Open network: the SSID is sent with a null password.
                        selectedSsid = item.getSsid();
                        selectedPassword = null;
                        selectedSecurityType = 0;
                        connectPending = true;
                        Communicator.sendCredentials(item.getSsid(), selectedPassword);
                    }
                }
            });
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Both stored values are decrypted, and the demo row is added only when each equals
            // "demo", which is what ConnectionActivity saves when the user enters demo/demo.
            if (new StringCipher(prefs.getString("KEY", "")).decrypt().equals("demo")
                    && new StringCipher(prefs.getString("PASSWORD", "")).decrypt().equals("demo")) {
                // A demo item has no ScanResult; WifiItem substitutes fixed values for its SSID,
                // level and security type.
                WifiItem item = new WifiItem(null);
                item.setDemo(true);
                adapter.addWifi(item);
                // The list is shown at once, since a scan may never deliver a result that would
                // replace the spinner.
                showWifiList();
            }
            recyclerView.setAdapter(adapter);
            Toolbar toolbar = findViewById(R.id.activity_connection_choose_wifi_toolbar);
            setSupportActionBar(toolbar);
            android.support.v7.app.ActionBar ab = getSupportActionBar();
            assert ab != null;
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onDestroy, so params results reach this screen between
        // those calls.
        StatusNotifier.getInstance(this).addListener(this);
        // The phone is steered back to the boiler network unless a credentials send is waiting for
        // its result.
        if (!connectPending) {
            WifiHelper.connectToBoiler(this, WifiHelper.getInstance(this));
        }
    }

    private void openMainScreen() {
        ViewUtils.hideKeyboard(ChooseWifiActivity.this);
        ViewUtils.dismissProgress(ChooseWifiActivity.this);
        Intent intent = new Intent(ChooseWifiActivity.this, MainActivity.class);
        // Clearing the task means that going back from the main screen does not return to this
        // picker.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow takes the same route as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back leads to MainActivity rather than to the previous screen, and this screen is
        // finished.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        // The listener is registered before the scan starts so results from this scan reach it;
        // onStop removes it.
        wifiScanner.addListener(this);
        wifiScanner.startScan();
        super.onStart();
    }

    @Override
    protected void onStop() {
        wifiScanner.removeListener(this);
        super.onStop();
    }

    @Override
    public void onBoilerScanResult(ScanResult scanResult) {

    }

    @Override
    public void onOtherScanResult(ScanResult scanResult) {
        // Each non-boiler network is offered to the adapter, which decides whether to keep it; the
        // list replaces the spinner once any result arrives.
        adapter.addWifi(new WifiItem(scanResult));
        showWifiList();
    }

    private void showWifiList() {
        recyclerView.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onOtherNetworkConnected(String ssid) {
        // If the phone joins some other network while nothing is pending,
        // WifiHelper.connectToBoiler steers it back to the boiler.
        if (!connectPending) {
            WifiHelper.connectToBoiler(this, WifiHelper.getInstance(this));
        }
    }

    @Override
    public void onBoilerConnected(String ssid) {

    }

    @Override
    public void onParamsResult(APIManager.SetParamsBody response) {
        // The callback is moved onto the UI thread before it touches preferences or starts an
        // activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a result that follows a credentials send from this screen is acted on;
                // clearing the flag first stops a second result from saving or navigating again.
                if (connectPending) {
                    connectPending = false;
                    PreferenceManager.getDefaultSharedPreferences(ChooseWifiActivity.this).edit().putString("home_wifi", selectedSsid).apply();
                    openMainScreen();
                }
            }
        });
    }

    @Override
    public void onStatus(StatusResponse status) {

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

    /**
     * Wraps a ScanResult, or nothing for the demo row; getLevel, getSsid and getSecurityType
     * return fixed values for the demo item instead of reading the null result.
     */
    public static class WifiItem {
        private ScanResult result;
        /**
         * configured is set only by WifiAdapter.addWifi, before the item is inserted, because the
         * sort order depends on it.
         */
        private boolean demo, configured;

        public WifiItem(ScanResult result) {
            this.result = result;
        }

        public ScanResult getResult() {
            return result;
        }

        public int getLevel() {
            // ScanResult.level is in dBm, normally negative with higher meaning stronger, so the
            // demo item's 1 sorts above real networks that share its configured state.
            return demo ? 1 : result.level;
        }

        /**
         * Whether this wifi item is one of the device's configured networks
         */
        public boolean isConfigured() {
            return configured;
        }

        public boolean isDemo() {
            return demo;
        }

        public void setDemo(boolean demo) {
            this.demo = demo;
        }

        public String getSsid() {
            return demo ? "DUD_DEMO_WIFI" : result.SSID;
        }

        public int getSecurityType() {
            return demo ? 1 : WifiHelper.getSecurityType(result);
        }
    }

    public interface WifiSelectListener {
        void onSelect(WifiItem item);
    }

    public class WifiAdapter extends RecyclerView.Adapter<WifiViewHolder> {

        /**
         * Holds every SSID added so far, so repeated scans cannot insert a second row for the same
         * network; entries are never removed.
         */
        private HashSet<String> addedSsids = new HashSet<>();

        /**
         * Configured networks sort before the rest, and within each group stronger signals come
         * first. For example, levels -40 and -70 give -70 - (-40) = -30, which is negative, so the
         * -40 network is placed first. Rows are matched to each other by SSID.
         */
        private android.support.v7.util.SortedList<WifiItem> items = new android.support.v7.util.SortedList<>(
                WifiItem.class, new android.support.v7.widget.util.SortedListAdapterCallback<WifiItem>(this) {
            @Override
            public int compare(WifiItem a, WifiItem b) {
                if (a.isConfigured() == b.isConfigured()) {
                    return b.getLevel() - a.getLevel();
                } else if (a.isConfigured()) {
                    return -1;
                } else {
                    return 1;
                }
            }

            @Override
            public boolean areContentsTheSame(WifiItem oldItem, WifiItem newItem) {
                return oldItem.getSsid().equals(newItem.getSsid());
            }

            @Override
            public boolean areItemsTheSame(WifiItem item1, WifiItem item2) {
                return item1.getSsid().equals(item2.getSsid());
            }
        });

        private final WifiSelectListener selectListener;

        public WifiAdapter(WifiSelectListener selectListener) {
            this.selectListener = selectListener;
        }

        @Override
        public WifiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            WifiViewHolder holder;
            // While the list is empty the holder gets a bare ProgressBar; it is not a TextView, so
            // bind leaves it alone.
            if (items.size() == 0) {
                ProgressBar progressBar = new ProgressBar(parent.getContext());
                holder = new WifiViewHolder(progressBar);
            } else {
                // The row layout is inflated without a parent, so its width is set explicitly to
                // fill the list.
                View child = View.inflate(parent.getContext(), R.layout.choose_wifi_row, null);
                child.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                holder = new WifiViewHolder(child);
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(WifiViewHolder holder, int position) {
            holder.bind(items.get(position), selectListener);
        }

        public void addWifi(WifiItem item) {
            boolean demo = item.isDemo();
            // Blank SSIDs are dropped unless the item is the demo row, and any SSID added before
            // is dropped. The trim applies only to the blank check, so "Home" and "Home " still
            // count as different SSIDs.
            if ((item.getSsid().trim().isEmpty() && !demo)
                    || addedSsids.contains(item.getSsid())) {
                return;
            }
            // WifiConfiguration keeps SSIDs wrapped in double quotes, so the scan SSID is wrapped
            // the same way before comparing.
            String quotedSsid = "\"" + item.getSsid() + "\"";
            for (WifiConfiguration configuredNetwork : wifiScanner.getConfiguredNetworks()) {
                if (configuredNetwork.SSID != null && configuredNetwork.SSID.equals(quotedSsid)) {
                    item.configured = true;
                    break;
                }
            }
            // configured must be set before add, because SortedList places the item by the
            // comparator when it is inserted.
            items.add(item);
            addedSsids.add(item.getSsid());
        }
    }

    /**
     * Only a TextView root gets a label; bind does nothing for any other view, including the
     * ProgressBar placeholder.
     */
    private static class WifiViewHolder extends RecyclerView.ViewHolder {

        private TextView label;

        public WifiViewHolder(View itemView) {
            super(itemView);
            if (itemView instanceof TextView) {
                label = (TextView) itemView;
            }
        }

        public void bind(final WifiItem item, final WifiSelectListener listener) {
            if (label != null) {
                label.setText(item.getSsid());
                boolean demo = item.isDemo();
                // Demo rows count as encrypted and full strength, while real rows ask WifiHelper
                // for their security type and signal level. The switch covers levels 0 to 4; any
                // other value leaves the icon as it was.
                boolean encrypted = demo ? true : WifiHelper.getSecurityType(item.getResult()) != 0;
                switch (demo ? 4 : WifiHelper.getSignalStrength(item.getResult())) {
                    case 4:
                        if (encrypted) {
                            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_wifi_4_bar_lock_white_24dp, 0, 0, 0);
                        } else {
                            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_wifi_4_bar_white_24dp, 0, 0, 0);
                        }
                        break;
                    case 3:
                        if (encrypted) {
                            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_wifi_3_bar_lock_white_24dp, 0, 0, 0);
                        } else {
                            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_wifi_3_bar_white_24dp, 0, 0, 0);
                        }
                        break;
                    case 2:
                        if (encrypted) {
                            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_wifi_2_bar_lock_white_24dp, 0, 0, 0);
                        } else {
                            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_wifi_2_bar_white_24dp, 0, 0, 0);
                        }
                        break;
                    case 1:
                        if (encrypted) {
                            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_wifi_1_bar_lock_white_24dp, 0, 0, 0);
                        } else {
                            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_wifi_1_bar_white_24dp, 0, 0, 0);
                        }
                        break;
                    case 0:
                        if (encrypted) {
                            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_wifi_0_bar_lock_white_24dp, 0, 0, 0);
                        } else {
                            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_wifi_0_bar_white_24dp, 0, 0, 0);
                        }
                }
                // A tap on the label hands this row's item to the activity's select listener.
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSelect(item);
                    }
                });
            }
        }
    }
}
