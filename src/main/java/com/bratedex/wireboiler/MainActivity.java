/*
 * Runs the main boiler screen. It registers with StatusNotifier in onCreate and unregisters in
 * onDestroy, and redraws the slider, shower counter, next-schedule row, Wi-Fi label and error
 * panel from BoilerState whenever onStatus, onErrors or onErrorsCleared arrives. User actions
 * (slider moves, the shower picker, the minimum-showers dialog, the clock-sync prompt) send
 * commands through Communicator and open a 15-second progress whose timeout shows a connection
 * error, and for slider moves also moves the slider back. Replies dismiss that progress in
 * onStatus or onParamsResult. The errorHandled and hasErrors flags gate showError and resolveError
 * so that each acts once per change, and a Timer running from onStart to onStop posts the clock
 * text to the main looper every second.
 */
package com.bratedex.wireboiler;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bratedex.wireboiler.adapter.ErrorAdapter;
import com.bratedex.wireboiler.model.BoilerState;
import com.bratedex.wireboiler.model.Schedule;
import com.bratedex.wireboiler.model.StatusResponse;
import com.bratedex.wireboiler.util.Communicator;
import com.bratedex.wireboiler.util.StatusNotifier;
import com.bratedex.wireboiler.util.ViewReadyRunnable;
import com.bratedex.wireboiler.util.ViewUtils;
import com.bratedex.wireboiler.util.StringCipher;
import com.bratedex.wireboiler.util.TimeFormatter;
import com.bratedex.wireboiler.util.TimeUtils;
import com.bratedex.wireboiler.util.WifiHelper;
import com.bratedex.wireboiler.views.AlertDialogFragment;
import com.bratedex.wireboiler.views.ScheduleRow;
import com.bratedex.wireboiler.views.ShowerPickerDialog;
import com.bratedex.wireboiler.views.Slider;
import com.bratedex.wireboiler.views.SliderLegend;
import com.bratedex.wireboiler.views.TextEntryDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MainActivity extends PollingActivity implements StatusNotifier.StatusListener {

    /**
     * Static, so it is shared by every instance. onCreate sets it to false, handleConnectionLost
     * sets it to true on the first status after a quiet spell, and the delayed runnable in
     * fadeStatusTexts sets it back to false after 5 s.
     */
    public static Boolean connectionLost = null;
    private Slider slider;
    private ScheduleRow nextScheduleRow;
    private TextView timeText, showersCounter, wifiIndicator, descriptionText, oneShowerModeText, notConnectedText;
    private View backgroundHolder, errorHolder;
    private ErrorAdapter errorAdapter;
    /**
     * Reused by the clock Timer on each tick instead of allocating a new Calendar; only that Timer
     * thread writes it.
     */
    private Calendar now = GregorianCalendar.getInstance();
    /**
     * errorHandled is true once the error UI matches hasErrors: showError needs it false and
     * resolveError needs it true, and each flips it.
     */
    private boolean errorsMinimized, errorHandled,
            hasErrors, timeSynced, openScheduleOnConnect, temperatureSensorFailed;
    /**
     * -1 means no minimum-showers request is outstanding; otherwise it holds the value sent with
     * sendCode9 until onParamsResult sees it echoed back.
     */
    private int pendingMinShowers = -1;
    private FloatingActionButton warningFab;
    private Timer clockTimer;
    private ViewGroup mainLayout;
    private Handler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectionLost = false;

        StatusNotifier.getInstance(this).addListener(this);

        setContentView(R.layout.activity_main);

        mainLayout = findViewById(R.id.activity_main_main_layout);
        showersCounter = findViewById(R.id.activity_main_showers_counter);
        // Read from preferences so the collapsed or expanded error view chosen by the user
        // survives a restart.
        errorsMinimized = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_error_minimized", false);

        assert showersCounter != null;

        // Deferred until layout because getWidth returns 0 before that.
        ViewUtils.whenLaidOut(showersCounter, new ViewReadyRunnable() {
            @Override
            public void run() {
                // Keeps the counter's height proportional to its width, e.g. a width of 719 px
                // gives a height of 678 px; the 18 dp top padding is converted to pixels for the
                // current screen density.
                showersCounter.setHeight((int) (showersCounter.getWidth() * 678f / 719f));
                showersCounter.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                showersCounter.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()), 0, 0);
            }
        });

        timeText = findViewById(R.id.activity_main_time);
        notConnectedText = findViewById(R.id.activity_main_not_connected_text_view);

        // Created on the main thread, so it posts to the main looper; only the fade runnables go
        // through it, which lets removeCallbacksAndMessages(null) cancel just those.
        uiHandler = new Handler();
        fadeStatusTexts();

        Toolbar mainToolbar = findViewById(R.id.activity_connection_toolbar);
        setSupportActionBar(mainToolbar);

        errorHolder = findViewById(R.id.activity_main_error_holder);
        backgroundHolder = findViewById(R.id.activity_main_background_holder);
        slider = findViewById(R.id.activity_main_slider);
        SliderLegend legend = findViewById(R.id.activity_main_slider_legend);
        View errorButton = findViewById(R.id.activity_main_errors_button);
        descriptionText = findViewById(R.id.activity_main_description_text_view);
        wifiIndicator = findViewById(R.id.activity_main_wifi_indicator);
        oneShowerModeText = findViewById(R.id.activity_main_one_shower_mode);
        warningFab = findViewById(R.id.activity_main_warning_fab);

        // Expanding the errors clears errorHandled so showError acts again, and stores the
        // expanded choice.
        warningFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorHandled = false;
                errorsMinimized = false;
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                        .putBoolean("is_error_minimized", false).apply();
                showError();
            }
        });

        // Same as the warning button but stores the minimized choice, so showError hides the panel
        // and shows only the warning button.
        findViewById(R.id.activity_main_errors_button_minimized).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorHandled = false;
                errorsMinimized = true;
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                        .putBoolean("is_error_minimized", true).apply();
                showError();
            }
        });

        assert errorButton != null;

        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in; "00" is used when
                // no contact number is stored, and the resolveActivity check avoids a crash on
                // devices with no dialer.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("contact_phone_number", "00")));
                if (callIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(callIntent);
                } else {
                    Toast.makeText(MainActivity.this, R.string.cannot_make_calls, Toast.LENGTH_LONG).show();
                }
            }
        });

        assert legend != null;

        legend.setup(slider);

        nextScheduleRow = findViewById(R.id.activity_main_next_schedule);

        FloatingActionButton fab = findViewById(R.id.activity_main_schedule_fab);

        assert fab != null;

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the schedule is not loaded yet, the flag makes onStatus open ScheduleActivity
                // once it loads; the timeout clears the flag so a late status does not open it.
                if (BoilerState.getInstance().isScheduleLoaded()) {
                    startActivity(new Intent(MainActivity.this, ScheduleActivity.class));
                } else {
                    openScheduleOnConnect = true;
                    ViewUtils.runWithProgress(MainActivity.this, 15000L, new Runnable() {
                        @Override
                        public void run() {
                            openScheduleOnConnect = false;
                            Toast.makeText(MainActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        RecyclerView errorRecyclerView = findViewById(R.id.activity_main_errors_recycler_view);

        errorAdapter = new ErrorAdapter();

        assert errorRecyclerView != null;

        errorRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        errorRecyclerView.setAdapter(errorAdapter);

        // With errorHandled true and hasErrors false, the following resolveError call takes its
        // branch: it hides the error panel and the warning button and resets errorHandled to
        // false, starting the screen in the no-error state.
        errorHandled = true;

        resolveError();

        setupSliderCallback();

        Communicator.sendCode2();
    }

    private void setupSliderCallback() {
        slider.setCallback(new Slider.SliderCallback() {
            @Override
            public void onStateChanged(final int position, int state, boolean fromUser) {
                switch (state) {
                    case 1:

                        descriptionText.setVisibility(View.INVISIBLE);
                        nextScheduleRow.setVisibility(View.INVISIBLE);

                        break;
                    case 2:

                        descriptionText.setVisibility(View.VISIBLE);
                        descriptionText.setText(R.string.next_schedule);
                        nextScheduleRow.setVisibility(View.VISIBLE);

                        // An empty list makes showNextSchedule clear the row when the schedule has
                        // not loaded.
                        List<Schedule> schedules = new ArrayList<>();

                        if (BoilerState.getInstance().isScheduleLoaded()) {
                            schedules = BoilerState.getInstance().getSchedules();
                        }

                        showNextSchedule(schedules);

                        break;
                    case 3:
                        showDudOnDescription();

                        nextScheduleRow.setVisibility(View.INVISIBLE);

                        break;
                }

                if (fromUser) {

                    if (state == 3) {

                        // Cancelling the picker or a timeout calls slider.moveTo with the position
                        // passed into this callback, without a user flag, so no further command is
                        // sent.
                        ShowerPickerDialog.newInstance(new ShowerPickerDialog.ShowerPickerListener() {
                            @Override
                            public void onValueSelected(final int intValue) {
                                // The progress and the command start 500 ms after a value is
                                // picked.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On timeout this also sends the empty code 10, in
                                        // addition to the error toast and the slider move.
                                        ViewUtils.runWithProgress(MainActivity.this, 15000L, new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                                slider.moveTo(position, false);
                                                Communicator.sendCode10Empty();
                                            }
                                        });

                                        Communicator.sendCode10(intValue);
                                    }
                                }, 500);
                            }

                            @Override
                            public void onCancelled() {
                                slider.moveTo(position, false);
                            }
                        }).showDialog(MainActivity.this);

                    } else if (state == 2) {

                        // This state needs the schedule; without it no command is sent, the error
                        // toast shows at once and the slider is moved back.
                        if (BoilerState.getInstance().isScheduleLoaded()) {

                            ViewUtils.runWithProgress(MainActivity.this, 15000L, new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                    slider.moveTo(position, false);
                                }
                            });

                            // The command depends on the position passed in: position 3 sends code
                            // 10 with 0, any other position sends the "off" form of code 7.
                            if (position == 3) {
                                Communicator.sendCode10(0);
                            } else {
                                Communicator.sendCode7Off();
                            }

                        } else {
                            Toast.makeText(MainActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                            slider.moveTo(position, false);
                        }

                    } else if (state == 1) {

                        // This state sends the "on" form of code 7, with the same timeout and
                        // slider move as above.
                        ViewUtils.runWithProgress(MainActivity.this, 15000L, new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                slider.moveTo(position, false);
                            }
                        });

                        Communicator.sendCode7On();
                    }

                }
            }
        });
    }

    private void showDudOnDescription() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The state is read inside the posted runnable, so the text reflects the slider as
                // it is when the runnable runs, not when it was posted.
                if (slider.getState() == 3) {
                    descriptionText.setVisibility(View.VISIBLE);
                    descriptionText.setText(getString(R.string.dud_on_description, BoilerState.getInstance().getManual()));
                }
            }
        });
    }

    private void fadeStatusTexts() {
        // If nothing cancels it, after 5 s the not-connected text fades in, the flag is reset and
        // the Wi-Fi label fades out. handleConnectionLost cancels and reposts this on each status,
        // so the label stays visible as long as statuses arrive less than 5 s apart.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notConnectedText.animate().alpha(1);
                connectionLost = false;
                wifiIndicator.animate().alpha(0);
            }
        }, 5000);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Posted rather than called directly, so the keyboard is hidden on a later pass of the
        // main loop.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.hideKeyboard(MainActivity.this);
            }
        });

        // Cancels any timer left from before, so only one clock ticks at a time.
        stopClock();

        clockTimer = new Timer();
        // Runs on the Timer's own thread, starting at once and then every 1000 ms; the formatted
        // string is handed to timeHandler because views may only be changed on the main thread.
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                now.setTimeInMillis(System.currentTimeMillis());
                timeHandler.sendMessage(timeHandler.obtainMessage(0, TimeFormatter.formatTime(MainActivity.this, now)));
            }
        }, 0, 1000);

    }

    /**
     * Bound explicitly to the main looper; msg.obj carries the already formatted time string.
     */
    private Handler timeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (timeText != null) {
                timeText.setText((String) msg.obj);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (item.getItemId() == R.id.action_share) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            Uri.Builder builder = new Uri.Builder();
            // Builds the share link from stored preferences, each defaulting to an empty string
            // (false for the boolean), and adds the current time in milliseconds encrypted with
            // StringCipher.
            builder.scheme("https")
                    .authority("api.heaterlink.example")
                    .path("share")
                    .appendQueryParameter("k", sharedPreferences.getString("KEY", ""))
                    .appendQueryParameter("cpn", sharedPreferences.getString("contact_phone_number", ""))
                    .appendQueryParameter("hw", sharedPreferences.getString("home_wifi", ""))
                    .appendQueryParameter("p", sharedPreferences.getString("PASSWORD", ""))
                    .appendQueryParameter("adc", String.valueOf(sharedPreferences.getBoolean("allow_direct_connection", false)))
                    .appendQueryParameter("t", new StringCipher(String.valueOf(System.currentTimeMillis())).encrypt());

            String string = getString(R.string.share) + builder.build().toString();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, string);
            sendIntent.setType("text/plain");

            startActivity(sendIntent);
        } else if (item.getItemId() == R.id.action_min_shower) {

            // The dialog starts with the current minimum from BoilerState.
            TextEntryDialog.newInstance(getString(R.string.set_num_of_min_showers_mode_message), String.valueOf(BoilerState.getInstance().getMinShowers()), new TextEntryDialog.TextEntryListener() {
                @Override
                public void onConfirmed(String value) {

                    try {

                        // Clamped to 0..9, e.g. "12" gives 9 and "-3" gives 0; non-numeric text
                        // throws NumberFormatException, which is handled below as a cancel.
                        final int mins = Math.min(Math.max(Integer.parseInt(value), 0), 9);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                ViewUtils.hideKeyboard(MainActivity.this);

                                ViewUtils.runWithProgress(MainActivity.this, 15000L, new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                    }
                                });

                                Communicator.sendCode9(String.valueOf(mins));
                                // Recorded after sending, so onParamsResult confirms only a reply
                                // that carries this same value.
                                pendingMinShowers = mins;
                            }
                        }, 300);


                    } catch (Exception e) {
                        // A parse failure behaves like Cancel: the keyboard is hidden 200 ms later
                        // and nothing is sent.
                        onCancelled();
                    }
                }

                @Override
                public void onCancelled() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.hideKeyboard(MainActivity.this);
                        }
                    }, 200);
                }
            }).showDialog(this);
        }

        // Every item, handled here or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exceptions from cancel are ignored; clockTimer stays non-null after cancelling and is
     * replaced in onStart.
     */
    private void stopClock() {
        if (clockTimer != null) {
            try {
                clockTimer.cancel();
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        stopClock();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The allow_share preference decides which of the two menu resources is inflated.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("allow_share", false)) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main_no_share, menu);
        }

        return true;
    }

    /**
     * Acts only when errors exist and have not been handled yet, and marks them handled. In
     * minimized mode only the warning button shows; otherwise the error background, the panel and
     * the error status-bar color show and the warning button is hidden.
     */
    public void showError() {

        if (!errorHandled && hasErrors) {
            errorHandled = true;

            if (errorsMinimized) {
                hideError();

                warningFab.setVisibility(View.VISIBLE);
            } else {
                backgroundHolder.setBackgroundResource(R.drawable.background_main_error);
                errorHolder.setVisibility(View.VISIBLE);

                ViewUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.error_color));

                warningFab.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void hideError() {
        // Resource 0 removes the background drawable.
        backgroundHolder.setBackgroundResource(0);
        errorHolder.setVisibility(View.INVISIBLE);

        ViewUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }

    /**
     * The counterpart of showError: it runs only after errors were handled and are now gone, and
     * it resets errorHandled so the next error list shows again.
     */
    public void resolveError() {
        if (errorHandled && !hasErrors) {
            errorHandled = false;

            hideError();

            warningFab.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Any parameters reply ends the current progress; while the slider is in state 3 it also sends
     * the empty code 10.
     */
    @Override
    public void onParamsResult(APIManager.SetParamsBody setParamsBody) {

        ViewUtils.dismissProgress(this);

        if (slider.getState() == 3) {
            Communicator.sendCode10Empty();
        }

        if (setParamsBody != null) {
            if (setParamsBody.getParams() != null) {
                StatusResponse.BoilerStatus params = setParamsBody.getParams();
                // The null check comes first because the reply's value is unboxed for the
                // comparison. For example, pending 4 and reply 4 shows the snackbar, stores 4 in
                // BoilerState and resets pending to -1; a reply of 3 leaves pending at 4.
                if (params.getMinShowers() != null && pendingMinShowers != -1 && pendingMinShowers == params.getMinShowers()) {
                    pendingMinShowers = -1;
                    Snackbar.make(mainLayout, getString(R.string.set_num_of_min_showers_mode_confirmation, params.getMinShowers()), Snackbar.LENGTH_LONG).show();
                    BoilerState.getInstance().setMinShowers(params.getMinShowers());
                }
            }
        }
    }

    @Override
    public void onStatus(StatusResponse statusResponse) {

        // The listener is registered before setContentView in onCreate, so a status can arrive
        // before the views are found; the null check skips it.
        if (nextScheduleRow != null) {

            refreshState();

            if (BoilerState.getInstance().isScheduleLoaded()) {

                ViewUtils.dismissProgress(this);

                // Opens the schedule once for a request made from the schedule button while the
                // schedule was still loading.
                if (openScheduleOnConnect) {
                    openScheduleOnConnect = false;
                    startActivity(new Intent(this, ScheduleActivity.class));
                }

                List<Schedule> schedules = new ArrayList<>();

                if (BoilerState.getInstance().isScheduleLoaded()) {
                    schedules = BoilerState.getInstance().getSchedules();
                }

                showNextSchedule(schedules);
            }

            showDudOnDescription();

            // The time check runs for the first status that carries a status body; after that
            // timeSynced stops both this check and the code 0 sent in refreshState.
            if (!timeSynced && statusResponse.getStatus() != null) {
                checkTimeSync(statusResponse.getStatus().getTimeOfWeek());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume so a number changed in settings shows when the user returns.
        TextView phoneNumberTextView = findViewById(R.id.activity_main_phone_number);
        phoneNumberTextView.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("contact_phone_number", ""));
    }

    // The boiler reports its clock as seconds since Sunday 00:00 of the current week
    private void checkTimeSync(int seconds) {

        // Set first, so the prompt is offered at most once per activity, whatever the user
        // answers.
        timeSynced = true;

        // Moves the current time back to Sunday 00:00:00.000 of this week, matching the boiler's
        // zero point.
        Calendar startOfWeek = GregorianCalendar.getInstance();
        startOfWeek.setTimeInMillis(TimeUtils.currentTimeMillis());
        startOfWeek.setFirstDayOfWeek(Calendar.SUNDAY);

        startOfWeek.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        startOfWeek.set(Calendar.HOUR_OF_DAY, 0);
        startOfWeek.set(Calendar.MINUTE, 0);
        startOfWeek.set(Calendar.SECOND, 0);
        startOfWeek.set(Calendar.MILLISECOND, 0);

        final Calendar now = GregorianCalendar.getInstance();
        // The phone's own position in the week in seconds; this is what sendCode3 sends if the
        // user accepts.
        final long secondsFrom = (now.getTimeInMillis() - startOfWeek.getTimeInMillis()) / 1000;

        // Turns the boiler's offset into a date, e.g. 216000 s gives Tuesday 12:00 (2 days =
        // 172800 s, plus 43200 s).
        startOfWeek.add(Calendar.SECOND, seconds);

        long diff = Math.abs(now.getTimeInMillis() - startOfWeek.getTimeInMillis());

        // toMinutes truncates, so a gap of 5 min 59 s gives 5 and no prompt; a phone at Tuesday
        // 12:07 against a boiler at 12:00 gives 7 and a prompt.
        if (TimeUnit.MILLISECONDS.toMinutes(diff) > 5) {
            // Skipped while a fragment with this tag is already present.
            if (getFragmentManager().findFragmentByTag("Alert Dialog Fragment") == null) {

                final String boilerTime = TimeFormatter.formatTime(this, startOfWeek);
                final String phoneTime = TimeFormatter.formatTime(this, now);

                AlertDialogFragment.newInstance(getString(R.string.time_not_synced_title), getString(R.string.time_not_synced_message, boilerTime, phoneTime),
                        getString(R.string.OK), getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ViewUtils.runWithProgress(MainActivity.this, 15000L, new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                    }
                                });

                                Communicator.sendCode3(secondsFrom);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).showDialog(this);
            }
        }
    }

    @Override
    public void onErrors(final List<Integer> errors) {
        // Set on the calling thread, before the UI work, so that showError sees it when the
        // runnable runs.
        hasErrors = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The list holds string resource ids, so the sensor failure is found by its
                // message id.
                if (errors.contains(R.string.error_temperature_sensor_failed)) {
                    temperatureSensorFailed = true;
                } else {
                    temperatureSensorFailed = false;
                }

                // The one-shower-mode text shows only when the slider is not in state 1, the
                // sensor has not failed and the minimum is above 0.
                if (slider.getState() != 1) {
                    oneShowerModeText.setVisibility(!temperatureSensorFailed && BoilerState.getInstance().getMinShowers() > 0 ? View.VISIBLE : View.GONE);
                    oneShowerModeText.setText(getString(R.string.set_num_of_min_showers_mode_confirmation, BoilerState.getInstance().getMinShowers()));
                } else {
                    oneShowerModeText.setVisibility(View.GONE);
                }

                // The panel is shown before the list is filled, both on the UI thread.
                showError();
                errorAdapter.setErrors(errors);
            }
        });
    }

    @Override
    public void onErrorsCleared() {
        // Both flags are cleared on the calling thread, so the runnable's resolveError and
        // visibility check see the cleared values.
        temperatureSensorFailed = false;
        hasErrors = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resolveError();

                if (slider.getState() != 1) {
                    oneShowerModeText.setVisibility(!temperatureSensorFailed && BoilerState.getInstance().getMinShowers() > 0 ? View.VISIBLE : View.GONE);
                    oneShowerModeText.setText(getString(R.string.set_num_of_min_showers_mode_confirmation, BoilerState.getInstance().getMinShowers()));
                } else {
                    oneShowerModeText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Called for each status. The connection check runs only once the schedule is loaded, and code
     * 0 keeps being sent until the time check has run.
     */
    private void refreshState() {

        updateWifiIndicator();

        if (BoilerState.getInstance().isScheduleLoaded()) {
            handleConnectionLost();
        }

        if (!timeSynced) {
            Communicator.sendCode0();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                slider.refreshFromBoiler();

                float showers = BoilerState.getInstance().getAvailableShowers();

                // Whole values show without decimals, e.g. 3.0 shows as "3" and 2.5 as "2.5".
                if (Math.floor(showers) == showers) {
                    showersCounter.setText(String.valueOf((int) showers));
                } else {
                    showersCounter.setText(String.valueOf(showers));
                }

                if (slider.getState() != 1) {
                    oneShowerModeText.setVisibility(!temperatureSensorFailed && BoilerState.getInstance().getMinShowers() > 0 ? View.VISIBLE : View.GONE);
                    oneShowerModeText.setText(getString(R.string.set_num_of_min_showers_mode_confirmation, BoilerState.getInstance().getMinShowers()));
                } else {
                    oneShowerModeText.setVisibility(View.GONE);
                }
            }
        });
    }

    private void handleConnectionLost() {
        // While the flag is true, each status only restarts the 5 s fade. The first status after
        // the flag went false also hides the not-connected text, sends the empty code 10 and
        // refreshes the Wi-Fi label.
        if (connectionLost) {
            uiHandler.removeCallbacksAndMessages(null);
            fadeStatusTexts();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uiHandler.removeCallbacksAndMessages(null);
                    notConnectedText.animate().alpha(0);
                    connectionLost = true;

                    Communicator.sendCode10Empty();
                    updateWifiIndicator();
                    fadeStatusTexts();
                }
            });
        }
    }

    private void updateWifiIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String currentSsid = WifiHelper.getInstance(MainActivity.this).getCurrentSsid();

                // A null SSID leaves the label's text and alpha as they were.
                if (currentSsid != null) {
                    wifiIndicator.animate().alpha(1);

                    // Any SSID containing "BOILER-" gets the direct-connection text, and the
                    // literal "<unknown ssid>" gets the cellular text; other names are shown with
                    // their quotes removed, e.g. "\"Home\"" becomes Home.
                    if (currentSsid.contains("BOILER-")) {
                        wifiIndicator.setText(R.string.dud_is_connected);
                        wifiIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.the_dude, 0, 0, 0);
                    } else if (!currentSsid.equals("<unknown ssid>")) {
                        wifiIndicator.setText(currentSsid.replace("\"", ""));
                        wifiIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.the_wifi, 0, 0, 0);
                    } else {
                        wifiIndicator.setText(R.string.connected_over_cellular_network);
                        wifiIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.the_dude, 0, 0, 0);
                    }
                }
            }
        });
    }

    public void showNextSchedule(List<Schedule> scheduleList) {

        // An empty list clears the row.
        if (scheduleList.isEmpty()) {
            nextScheduleRow.setScheduleData(null);
        } else {
            long nextScheduleTime = 0;
            long timeDiff = Long.MAX_VALUE;
            int numberOfShowers = 0;

            Calendar start = new GregorianCalendar();
            long nowMillis = TimeUtils.currentTimeMillis();
            start.setTimeInMillis(nowMillis);

            // For each schedule and each of its days, the calendar is set to that day of the
            // current week at the schedule's time. Negative gaps are moved forward by whole weeks,
            // and the smallest gap wins; on a tie the first one found is kept.
            for (Schedule schedule : scheduleList) {
                start.set(Calendar.HOUR_OF_DAY, schedule.getCalendar().get(Calendar.HOUR_OF_DAY));
                start.set(Calendar.MINUTE, schedule.getCalendar().get(Calendar.MINUTE));

                for (Integer dayOfWeek : schedule.getDays()) {
                    start.set(Calendar.DAY_OF_WEEK, dayOfWeek);

                    long currentTimeDiff = start.getTimeInMillis() - nowMillis;

                    // Example: now Wednesday 10:00 and a Monday 07:00 slot gives minus 2 days 3
                    // hours, plus 7 days equals 4 days 21 hours.
                    while (currentTimeDiff < 0) {
                        currentTimeDiff += TimeUnit.DAYS.toMillis(7);
                    }

                    if (currentTimeDiff < timeDiff) {
                        // This stores the time before the week shift, which may be in the past;
                        // only its day of week and time of day are used below.
                        nextScheduleTime = start.getTimeInMillis();
                        numberOfShowers = schedule.getShowers();

                        timeDiff = currentTimeDiff;
                    }
                }
            }

            start.setTimeInMillis(nextScheduleTime);

            ArrayList<Integer> days = new ArrayList<>();

            days.add(start.get(Calendar.DAY_OF_WEEK));

            // The result is a one-day Schedule built only for display: the winning day and time
            // plus that schedule's shower count.
            Schedule nextSchedule = new Schedule(start, numberOfShowers, days);

            nextScheduleRow.setScheduleData(nextSchedule);
        }
    }

    @Override
    protected void onDestroy() {

        // Unregistered before super.onDestroy, ending the callbacks that started in onCreate.
        StatusNotifier.getInstance(this).removeListener(this);

        super.onDestroy();
    }
}
