/*
 * Settings screen hidden behind an unlock pattern. After a valid pattern the settings appear, and
 * each setting's dialog validates or clamps the entry, shows a progress indicator with a 15000 ms
 * timeout, and sends one coded request through Communicator. The boiler's answer comes back in
 * onParamsResult, which handles the first non-null field it finds, confirms it in a snackbar,
 * copies it into BoilerState and dismisses the progress. The flags awaitingSensorDepth and
 * resetPending carry a pending request from the send to that reply. Every status update rebuilds
 * the temperature list on the UI thread.
 */
package com.bratedex.wireboiler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;
import com.bratedex.wireboiler.model.BoilerState;
import com.bratedex.wireboiler.model.Schedule;
import com.bratedex.wireboiler.model.StatusResponse;
import com.bratedex.wireboiler.util.Communicator;
import com.bratedex.wireboiler.util.LocaleHelper;
import com.bratedex.wireboiler.util.StatusNotifier;
import com.bratedex.wireboiler.util.ViewUtils;
import com.bratedex.wireboiler.views.AlertDialogFragment;
import com.bratedex.wireboiler.views.ContactPhoneDialog;
import com.bratedex.wireboiler.views.LitersDialog;
import com.bratedex.wireboiler.views.TextEntryDialog;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class SettingsActivity extends PollingActivity implements StatusNotifier.StatusListener {

    /**
     * Set only by the reset-device confirmation. onParamsResult tests it last, so a reply carrying
     * none of the setting fields while it is true resets the app.
     */
    private boolean resetPending;
    /**
     * Hidden until the pattern is accepted; also the anchor view for every snackbar.
     */
    private View mainLayout;
    /**
     * Set just before the liters request is sent and cleared by the reply that carries liters. A
     * liters reply arriving while it is false is not treated as a depth confirmation.
     */
    private boolean awaitingSensorDepth;
    private PatternView patternView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        mainLayout = findViewById(R.id.activity_settings_main_layout);
        patternView = findViewById(R.id.activity_settings_parrern_view);
        // Runs when the user finishes a pattern. A rejected pattern is cleared so the user can try
        // again; an accepted one reveals the settings.
        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @Override
            public void onPatternDetected() {
                // check what the pattern is
                boolean success = true;
                List<com.eftimoff.patternview.cells.Cell> pattern = patternView.getPattern();
                // A null pattern, or any length but five, fails at once; for example, four
                // otherwise valid cells still fail.
                if (pattern == null || pattern.size() != 5) {
                    // the pattern is invalid
                    success = false;
                }
                else {
                    // check if it's one of the allowed patterns
                    for (com.eftimoff.patternview.cells.Cell cell : pattern) {
                        // A cell passes when its column is 2 or its row is 0. It fails only when both
                        // differ, and one failing cell rejects the whole pattern.
                        if (cell.getColumn() != 2 && cell.getRow() != 0) {
                            success = false;
                            break;
                        }
                    }
                }

                // On success the pattern view is set to GONE, so it takes no layout space, and the
                // settings are shown.
                if (success) {
                    // show main layout
                    patternView.setVisibility(View.GONE);
                    // Both visibility changes happen before the loader check, so the settings are
                    // already visible behind any progress dialog.
                    mainLayout.setVisibility(View.VISIBLE);

                    // if we've not yet received the status yet, start a loader
                    if (!BoilerState.getInstance().hasStatus() || !BoilerState.getInstance().isLoaded()) {
                        // Shown only while the status or the full state is still missing. The
                        // timer started in PollingActivity.onResume keeps sending requests every
                        // 2000 ms until both arrive; the toast runs on the 30000 ms timeout.
                        ViewUtils.runWithProgressDialog(SettingsActivity.this, 30000, new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                            }
                        }, true);
                    }
                }
                else {
                    // show wrong pattern animation
                    patternView.clearPattern();
                }
            }
        });

        // Uses the same status bar color resource as the schedule screen.
        ViewUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.schedule_activity_color));

        // Registration for onParamsResult and onStatus; removed again in onDestroy.
        StatusNotifier.getInstance(this).addListener(this);

        // create temperature sensors data
        refreshTemperatureSensors();
    }

    /**
     * Rebuilds the temperature rows from BoilerState: one numbered row per sensor starting at 1,
     * then a tap temperature row if there was at least one sensor, or a single no-data row if
     * there were none. Example: temperatures [41.5, 38.0] produce rows 1 and 2 plus the tap row,
     * leaving sensorIndex at 3.
     */
    private void refreshTemperatureSensors() {

        LinearLayout holder = findViewById(R.id.activity_settings_temperature_holder);
        assert holder != null;
        // Clearing first keeps repeated calls from onStatus from stacking duplicate rows.
        holder.removeAllViews();

        // create padding for rows
        int verticalPaddingPixels = (int) getResources().getDimension(R.dimen.settings_text_row_padding_vertical);
        // getDimension returns pixels already converted from the resource's unit, and the int
        // casts truncate the padding values.
        int horizontalPaddingPixels = (int) getResources().getDimension(R.dimen.settings_text_row_padding_horizontal);
        float textSizePixels = getResources().getDimension(R.dimen.settings_text_row_text_size);

        // add temperature sensors, as well as water tap temperature
        int sensorIndex = 1;
        // The same styling is repeated for each row, so every row, including the tap and no-data
        // rows, looks alike.
        for (float temperature : BoilerState.getInstance().getTemperatures()) {
            TextView textView = new TextView(this);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(horizontalPaddingPixels, verticalPaddingPixels, horizontalPaddingPixels, verticalPaddingPixels);
            // Size is given in raw pixels because textSizePixels is already converted; passing it
            // as sp would scale it a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixels);
            // Post-increment: the first sensor is labelled 1, and sensorIndex ends one past the
            // number of sensors.
            textView.setText(getString(R.string.temperature_sensor_text, sensorIndex++, String.valueOf(temperature)));
            holder.addView(textView);
        }
        // Above 1 means the loop ran at least once, so the tap row never appears without sensor
        // rows.
        if (sensorIndex > 1) {
            // add the tap temperature
            TextView textView = new TextView(this);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(horizontalPaddingPixels, verticalPaddingPixels, horizontalPaddingPixels, verticalPaddingPixels);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixels);
            textView.setText(getString(R.string.tap_temperature_sensor_text, String.valueOf(BoilerState.getInstance().getTapTemperature())));
            holder.addView(textView);
        }

        // see if no sensors were found
        if (sensorIndex == 1) {
            // sensorIndex still at 1 means the temperature list was empty, so exactly one of the
            // two trailing blocks runs.
            TextView textView = new TextView(this);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(horizontalPaddingPixels, verticalPaddingPixels, horizontalPaddingPixels, verticalPaddingPixels);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixels);
            textView.setText(R.string.no_temperature_sensor_data_found);
            holder.addView(textView);
        }
    }

    /**
     * Asks for a contact phone number that is kept only in local preferences; nothing is sent to
     * the boiler.
     */
    public void setContactPhoneNumberClicked(View view) {
        ContactPhoneDialog.newInstance(getString(R.string.change_contact_phone_title), new ContactPhoneDialog.ContactPhoneListener() {
            @Override
            public void onPhoneEntered(String phone) {
                // An empty entry is handled exactly like pressing cancel, and nothing is stored.
                if (phone.isEmpty()) {
                    onCancelled();
                }
                else {
                    // make sure we store the phone number
                    PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit()
                            .putString("contact_phone_number", phone)
                            .apply();
                    // The number is stored under contact_phone_number with apply(), which writes
                    // asynchronously, so the snackbar can show before the write finishes;
                    // resetApp's clear() removes it again.
                    showSnackbar(getString(R.string.contact_phone_number_confirmation, phone));
                    hideKeyboardDelayed();
                }
            }

            @Override
            public void onCancelled() {
                // Closing the dialog without a number still hides the keyboard after the delay.
                hideKeyboardDelayed();
            }
        }).showDialog(this);
    }

    /**
     * Hides the soft keyboard 200 ms later rather than at once, posted on the current thread's
     * looper. It is used when a dialog closes without a request being sent.
     */
    private void hideKeyboardDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewUtils.hideKeyboard(SettingsActivity.this);
            }
        }, 200);
    }

    /**
     * Every confirmation uses the long duration and attaches to mainLayout.
     */
    private void showSnackbar(String message) {
        Snackbar.make(mainLayout, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Sends the liters list from the dialog as one request; the reply is matched through
     * awaitingSensorDepth.
     */
    public void setSensorsDepthClick(View view) {
        // ask user to provide the liters above the sensors
        LitersDialog.newInstance(getString(R.string.set_liters_above_sensors), new LitersDialog.LitersDialogListener() {
            @Override
            public void onConfirmed(final List<Integer> liters) {
                // Runs 300 ms after confirmation and hides the keyboard and shows progress before
                // sending.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.hideKeyboard(SettingsActivity.this);
                        // show progress, with an error toast on timeout
                        ViewUtils.runWithProgress(SettingsActivity.this, 15000, new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                            }
                        });
                        // send depth configuration
                        awaitingSensorDepth = true;
                        // The flag is set in the same runnable before the send, so the reply
                        // always finds it true in onParamsResult.
                        Communicator.sendCode5Values(liters);
                    }
                }, 300);
            }

            @Override
            public void onCancelled() {
                hideKeyboardDelayed();
            }
        }).showDialog(this);
    }

    /**
     * Edits the minimum shower count; the dialog is prefilled with the value in BoilerState.
     */
    public void setAlwaysOneShowerModeClicked(View view) {
        // ask user to provide the number of min showers
        TextEntryDialog.newInstance(getString(R.string.set_num_of_min_showers_mode_message),
                String.valueOf(BoilerState.getInstance().getMinShowers()),
                new TextEntryDialog.TextEntryListener() {
                    @Override
                    public void onConfirmed(final String text) {
                        int showers;
                        try {
                            // Parsed and clamped to 0..9: "12" becomes 9 and "-3" becomes 0, while
                            // "abc" or an empty entry throws NumberFormatException, which the
                            // catch turns into a cancel.
                            showers = Math.min(Math.max(Integer.parseInt(text), 0), 9);

                            // Same 300 ms delay as the other settings; the clamped number is sent
                            // as a string.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ViewUtils.hideKeyboard(SettingsActivity.this);

                                    // show progress, with an error toast on timeout
                                    ViewUtils.runWithProgress(SettingsActivity.this, 15000, new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(SettingsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    // send value update
                                    Communicator.sendCode9(String.valueOf(showers));
                                }
                            }, 300);
                        } catch (Exception e) {
                            // treat an invalid entry as cancelled
                            onCancelled();
                        }
                    }

                    @Override
                    public void onCancelled() {
                        // An invalid entry also lands here through the catch, so nothing is sent.
                        hideKeyboardDelayed();
                    }
                }).showDialog(this);
    }

    /**
     * Confirms the anti-freeze choice; the message shows the current setting as true or false.
     * Both buttons send a request: yes sends "1" and no sends "0", so either answer makes a round
     * trip to the boiler.
     */
    public void setAntiFreezeModeClicked(View view) {
        // ask user to confirm the setting
        AlertDialogFragment.newInstance(
                getString(R.string.anti_freeze_mode_dialog_title),
                getString(R.string.anti_freeze_mode_dialog_message, String.valueOf(BoilerState.getInstance().isAntifreeze())),
                getString(R.string.yes),
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The yes path hides the keyboard and shows progress after 300 ms, then
                        // sends "1".
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtils.hideKeyboard(SettingsActivity.this);

                                // show progress, with an error toast on timeout
                                ViewUtils.runWithProgress(SettingsActivity.this, 15000, new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SettingsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                    }
                                });

                                // send update
                                Communicator.sendCode8("1");
                            }
                        }, 300);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The no button is not a cancel: it still sends "0", switching anti-freeze
                        // off.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtils.hideKeyboard(SettingsActivity.this);
                                // show progress, with an error toast on timeout
                                ViewUtils.runWithProgress(SettingsActivity.this, 15000, new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SettingsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                    }
                                });

                                // send update
                                Communicator.sendCode8("0");
                            }
                        }, 300);
                    }
                }
        ).showDialog(this);
    }

    /**
     * Edits the maximum heating temperature; the dialog is prefilled from BoilerState.
     */
    public void setMaximumHeatingTemperatureClicked(View view) {
        // ask user for a value
        TextEntryDialog.newInstance(getString(R.string.maximum_heating_temperature_dialog_title),
                String.valueOf(BoilerState.getInstance().getMaxTemperature()),
                new TextEntryDialog.TextEntryListener() {
                    @Override
                    public void onConfirmed(final String text) {
                        int value;
                        try {
                            // Clamped to 0..255 before sending: "300" becomes 255 and "-5" becomes
                            // 0, and a non-number throws and is treated as cancel.
                            value = Math.min(Math.max(Integer.parseInt(text), 0), 255);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ViewUtils.hideKeyboard(SettingsActivity.this);

                                    // show progress, with an error toast on timeout
                                    ViewUtils.runWithProgress(SettingsActivity.this, 15000, new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(SettingsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    // send value update
                                    Communicator.sendCode6(value);
                                }
                            }, 300);
                        } catch (Exception e) {
                            // treat an invalid entry as cancelled
                            onCancelled();
                        }
                    }

                    @Override
                    public void onCancelled() {
                        hideKeyboardDelayed();
                    }
                }).showDialog(this);
    }

    /**
     * Same flow as the maximum temperature, with the value sent through sendCode5.
     */
    public void setDudTypeClicked(View view) {
        // ask user for a value
        TextEntryDialog.newInstance(getString(R.string.dud_type_dialog_title),
                String.valueOf(BoilerState.getInstance().getDudType()),
                new TextEntryDialog.TextEntryListener() {
                    @Override
                    public void onConfirmed(final String text) {
                        int value;
                        try {
                            // Same 0..255 clamp, so "256" is sent as 255.
                            value = Math.min(Math.max(Integer.parseInt(text), 0), 255);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ViewUtils.hideKeyboard(SettingsActivity.this);

                                    // show progress, with an error toast on timeout
                                    ViewUtils.runWithProgress(SettingsActivity.this, 15000, new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(SettingsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    // send value update
                                    Communicator.sendCode5(value);
                                }
                            }, 300);
                        } catch (Exception e) {
                            // treat an invalid entry as cancelled
                            onCancelled();
                        }
                    }

                    @Override
                    public void onCancelled() {
                        hideKeyboardDelayed();
                    }
                }).showDialog(this);
    }

    /**
     * Same flow again for the support number, sent through sendCode4 after the same 0..255 clamp.
     */
    public void setCompanyNumberClicked(View view) {
        // ask user for a value
        TextEntryDialog.newInstance(getString(R.string.support_company_dialog_title),
                String.valueOf(BoilerState.getInstance().getSupport()),
                new TextEntryDialog.TextEntryListener() {
                    @Override
                    public void onConfirmed(final String text) {
                        int value;
                        try {
                            value = Math.min(Math.max(Integer.parseInt(text), 0), 255);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ViewUtils.hideKeyboard(SettingsActivity.this);

                                    // show progress, with an error toast on timeout
                                    ViewUtils.runWithProgress(SettingsActivity.this, 15000, new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(SettingsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    // send value update
                                    Communicator.sendCode4(value);
                                }
                            }, 300);
                        } catch (Exception e) {
                            // treat an invalid entry as cancelled
                            onCancelled();
                        }
                    }

                    @Override
                    public void onCancelled() {
                        hideKeyboardDelayed();
                    }
                }).showDialog(this);
    }

    /**
     * Asks before resetting only the app. Nothing is sent to the boiler, and choosing no does
     * nothing.
     */
    public void resetAppClicked(View view) {
        AlertDialogFragment.newInstance(
                getString(R.string.reset_app_dialog_title),
                getString(R.string.reset_app_dialog_message),
                getString(R.string.yes),
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes resets immediately without contacting the boiler.
                        resetApp();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        ).showDialog(this);
    }

    /**
     * Removes every value in the default shared preferences, including the contact phone and the
     * keys read by isDirectConnection, then opens ConnectionActivity and finishes this screen.
     */
    private void resetApp() {
        // clear the app
        PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit().clear().apply();

        // restart connection activity
        startActivity(new Intent(SettingsActivity.this, ConnectionActivity.class));
        // finish() removes this settings screen, so back from the connection screen does not
        // return here.
        finish();
    }

    /**
     * Resets the device side first: after confirmation it sends a one-entry schedule and marks
     * resetPending. The app itself is reset only later, in onParamsResult, when a reply with none
     * of the setting fields arrives.
     */
    public void resetDudAndAppClicked(View view) {
        AlertDialogFragment.newInstance(
                getString(R.string.reset_app_and_dud_dialog_title),
                getString(R.string.reset_app_and_dud_dialog_message),
                getString(R.string.yes),
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // show progress, with an error toast on timeout
                        ViewUtils.runWithProgress(SettingsActivity.this, 15000, new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                            }
                        });

                        // Set before the send so the reply is recognised. If no such reply comes,
                        // the app is not reset and only the timeout toast appears.
                        resetPending = true;

                        // send a single schedule for day 1, at the current time, with no showers
                        ArrayList<Integer> scheduleDays = new ArrayList<>();
                        scheduleDays.add(1);
                        // GregorianCalendar.getInstance() returns the current date and time in the
                        // default time zone.
                        Schedule schedule = new Schedule(GregorianCalendar.getInstance(), 0, scheduleDays);
                        ArrayList<Schedule> schedules = new ArrayList<>();
                        schedules.add(schedule);
                        // The list is built here and is not the one held by BoilerState, so the
                        // local schedules stay as they were.
                        Communicator.sendSchedule(schedules);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        ).showDialog(this);
    }

    /**
     * Handles the boiler's reply to a setting request. The checks run in a fixed order, and only
     * the first matching field is handled: a reply carrying both minShowers and maxTemperature
     * only updates the shower count. A null response or null params does nothing, leaving any
     * progress until its timeout; otherwise progress is dismissed whichever branch ran, even if
     * none did.
     */
    @Override
    public void onParamsResult(APIManager.SetParamsBody paramsResponse) {
        // make sure we have a response
        if (paramsResponse != null && paramsResponse.getParams() != null) {
            // Each BoilerStatus field below is tested for null, so an absent field means that
            // setting is not part of this reply.
            StatusResponse.BoilerStatus status = paramsResponse.getParams();

            // depending what was the setting the user chose, let's handle the UI
            if (status.getLiters() != null && awaitingSensorDepth) {
                awaitingSensorDepth = false;

                StringBuilder litersText = new StringBuilder();
                ArrayList<Integer> liters = new ArrayList<>();
                // index only decides whether a separator is needed, so [10, 20, 30] gives "10, 20,
                // 30".
                int index = 0;

                for (int litersEntry : status.getLiters()) {
                    if (index > 0) {
                        litersText.append(", ");
                    }
                    litersText.append(litersEntry);
                    // The values are copied into a new list before being stored in BoilerState.
                    liters.add(litersEntry);

                    ++index;
                }

                // The confirmation lists the values as the boiler returned them, not as the user
                // typed them.
                showSnackbar(getString(R.string.liters_confirmation, litersText.toString()));

                // update the local state right away
                BoilerState.getInstance().setLiters(liters);
            }
            else if (status.getMinShowers() != null) {
                // Shown straight from the reply and copied into BoilerState without further
                // checks.
                showSnackbar(getString(R.string.set_num_of_min_showers_mode_confirmation, status.getMinShowers()));
                // update the local state right away
                BoilerState.getInstance().setMinShowers(status.getMinShowers());
            }
            else if (status.getAntifreeze() != null) {
                // Only 1 means on; any other value, such as 0 or 2, is shown and stored as off.
                if (status.getAntifreeze() == 1) {
                    showSnackbar(getString(R.string.anti_freeze_mode_confirmation_on));
                    // update the local state right away
                    BoilerState.getInstance().setAntifreeze(true);
                }
                else {
                    showSnackbar(getString(R.string.anti_freeze_mode_confirmation_off));
                    // update the local state right away
                    BoilerState.getInstance().setAntifreeze(false);
                }
            }
            else if (status.getMaxTemperature() != null) {
                // Confirmed and stored exactly as received.
                showSnackbar(getString(R.string.max_temp_confirmation, String.valueOf(status.getMaxTemperature())));
                // update the local state right away
                BoilerState.getInstance().setMaxTemperature(status.getMaxTemperature());
            }
            else if (status.getDudType() != null) {
                showSnackbar(getString(R.string.dud_type_confirmation, String.valueOf(status.getDudType())));
                // update the local state right away
                BoilerState.getInstance().setDudType(status.getDudType());
            }
            else if (status.getSupport() != null) {
                // Last setting field checked; if none is present, the resetPending branch below is
                // next.
                showSnackbar(getString(R.string.support_company_confirmation, String.valueOf(status.getSupport())));
                // update the local state right away
                BoilerState.getInstance().setSupport(status.getSupport());
            }
            else if (resetPending) {
                // the boiler took the empty schedule: reset the app too
                resetApp();
            }

            // dismiss any loaders
            ViewUtils.dismissProgress(this);
        }
    }

    /**
     * runOnUiThread runs the refresh at once when already on the UI thread and posts it otherwise,
     * so the view changes happen on the UI thread whichever thread delivers the status.
     */
    @Override
    public void onStatus(StatusResponse response) {
        // update temperature sensors
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshTemperatureSensors();
            }
        });
    }

    /**
     * Error reports are not shown on this screen.
     */
    @Override
    public void onErrors(List<Integer> errors) {

    }

    @Override
    public void onErrorsCleared() {

    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        StatusNotifier.getInstance(this).removeListener(this);

        super.onDestroy();
    }

    /**
     * Offers three languages, with index 0, 1 and 2 mapped to "en", "he" and "ar". Choosing the
     * current language does nothing; any other choice stores the new locale and restarts the
     * screen.
     */
    public void changeLanguageClicked(View view) {
        AlertDialogFragment.newInstance(getString(R.string.language),
                getString(R.string.choose_language_message),
                new String[]{
                        getString(R.string.english),
                        getString(R.string.hebrew),
                        getString(R.string.arabic)
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // handle selection
                        // see if we need to change to English
                        if (which == 0 && !LocaleHelper.getLocale(SettingsActivity.this).equals("en")) {
                            LocaleHelper.updateLocale(SettingsActivity.this, "en");
                            // Starts a new instance with the same intent and finishes this one, so
                            // the screen is rebuilt after the locale update.
                            SettingsActivity.this.startActivity(SettingsActivity.this.getIntent());
                            SettingsActivity.this.finish();
                        }
                        // see if we need to change to Hebrew
                        else if (which == 1 && !LocaleHelper.getLocale(SettingsActivity.this).equals("he")) {
                            LocaleHelper.updateLocale(SettingsActivity.this, "he");
                            SettingsActivity.this.startActivity(SettingsActivity.this.getIntent());
                            SettingsActivity.this.finish();
                        }
                        // see if we need to change to Arabic
                        else if (which == 2 && !LocaleHelper.getLocale(SettingsActivity.this).equals("ar")) {
                            LocaleHelper.updateLocale(SettingsActivity.this, "ar");
                            SettingsActivity.this.startActivity(SettingsActivity.this.getIntent());
                            SettingsActivity.this.finish();
                        }
                    }
                }).showDialog(this);
    }

    // indicates whether connection is direct, via ad-hoc points
    public static boolean isDirectConnection(Context context) {
        // True when the stored home_wifi value is "CONNECT_VIA_AD_HOC" or allow_direct_connection
        // is true. With neither key stored, the defaults "" and false give false, which is also
        // the result after resetApp clears the preferences.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("home_wifi", "").equals("CONNECT_VIA_AD_HOC") ||
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allow_direct_connection", false);
    }
}
