/*
 * Lists the boiler's schedules, taken from BoilerState, and lets the user add, edit and delete
 * them. Each change follows the same path: the shared list is changed in place, the adapter is
 * told which row changed, a progress indicator with a 15000 ms timeout toast is shown, and then
 * the whole list is sent through Communicator. The progress is cleared in onStatus once
 * BoilerState reports the schedule loaded. That depends on the StatusNotifier registration made in
 * onCreate and removed in onDestroy.
 */
package com.bratedex.wireboiler;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.bratedex.wireboiler.adapter.ScheduleAdapter;
import com.bratedex.wireboiler.model.BoilerState;
import com.bratedex.wireboiler.model.Schedule;
import com.bratedex.wireboiler.model.StatusResponse;
import com.bratedex.wireboiler.util.Communicator;
import com.bratedex.wireboiler.util.StatusNotifier;
import com.bratedex.wireboiler.util.ViewUtils;
import com.bratedex.wireboiler.views.AlertDialogFragment;
import com.bratedex.wireboiler.views.DayTimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ScheduleActivity extends ListenerActivity implements StatusNotifier.StatusListener {

    /**
     * Kept as a field because the delete and edit callbacks passed to the adapter's own
     * constructor refer to it. Those callbacks only run after the assignment completes, so it is
     * set by then.
     */
    private ScheduleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule);

        final RecyclerView scheduleRecyclerView = findViewById(R.id.activity_schedule_schedule_recycler_view);
        // Final so the anonymous callbacks can capture it. The delete, edit and add paths all
        // modify this one list and send it whole, so every send carries the current set.
        final List<Schedule> schedules = BoilerState.getInstance().getSchedules();

        ViewUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.schedule_activity_color));

        // Paired with removeListener in onDestroy. Without it onStatus never runs, and progress
        // shown here would end only by timeout.
        StatusNotifier.getInstance(this).addListener(this);

        adapter = new ScheduleAdapter(new ScheduleAdapter.ScheduleListener() {
            @Override
            public void onDelete(final Schedule schedule) {
                // The lookup depends on Schedule's equality. A result of -1 means the schedule is
                // not in the list, and the tap is then ignored with no dialog.
                int scheduleIndex = schedules.indexOf(schedule);
                if (scheduleIndex != -1) {
                    // first ask for confirmation
                    AlertDialogFragment.newInstance(getString(R.string.delete_confirmation_title),
                            getString(R.string.delete_confirmation_message),
                            getString(R.string.delete_confirmation_positive),
                            getString(R.string.delete_confirmation_negative),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Runs 500 ms after the confirm click, posted to the looper of
                                    // the thread that handled the click. The position removed is
                                    // the index captured before the dialog opened.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // show progress, with an error toast on timeout
                                            ViewUtils.runWithProgress(ScheduleActivity.this, 15000, new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(ScheduleActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                                }
                                            });

                                            // remove schedule
                                            schedules.remove(scheduleIndex);
                                            // Uses the same position removed just above, so only
                                            // that row animates out; remove(int) takes the
                                            // primitive index, not the object.
                                            adapter.notifyItemRemoved(scheduleIndex);

                                            // send the updated schedules
                                            Communicator.sendSchedule(schedules);
                                        }
                                    }, 500);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                // Declining closes the dialog without touching the list or the
                                // device.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    ).showDialog(ScheduleActivity.this);
                }
            }

            @Override
            public void onEdit(final Schedule schedule) {
                // Same -1 guard as delete: nothing opens for a schedule that is not in the list.
                int scheduleIndex = schedules.indexOf(schedule);
                if (scheduleIndex != -1) {
                    DayTimePickerDialog.newInstance(new DayTimePickerDialog.DayTimePickerListener() {
                        @Override
                        public void onConfirmed(final ArrayList<Integer> days, final int hour, final int minute, final int showers) {

                            // Posted with no delay, unlike the add and delete paths, which wait
                            // 500 ms.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // show progress, with an error toast on timeout
                                    ViewUtils.runWithProgress(ScheduleActivity.this, 15000, new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ScheduleActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    // update schedule
                                    Calendar calendar = GregorianCalendar.getInstance();
                                    // The calendar starts at the current date and time and only
                                    // hour and minute are replaced, so seconds come from now;
                                    // picking 6 and 30 at 14:12:45 yields today at 06:30:45.
                                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                                    calendar.set(Calendar.MINUTE, minute);
                                    // The existing Schedule object is changed in place, so its
                                    // list position stays the same and the index found earlier
                                    // still points at it.
                                    schedule.setCalendar(calendar);
                                    schedule.setShowers(showers);
                                    schedule.setDays(days);
                                    // Rebinds only this row, after all three setters have run.
                                    adapter.notifyItemChanged(scheduleIndex);

                                    // send the updated schedules
                                    Communicator.sendSchedule(schedules);
                                }
                            });
                        }

                        @Override
                        public void onCancelled() {

                        }
                    }, schedule).showDialog(ScheduleActivity.this);
                }
            }
        });

        // Java assertions are off unless enabled, so this documents the expectation rather than
        // stopping a null at runtime.
        assert scheduleRecyclerView != null;
        scheduleRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        FloatingActionButton fab = findViewById(R.id.activity_schedule_new_fab);
        assert fab != null;
        // The floating button opens the day/time picker without a schedule, for adding a new one.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ask user for details
                DayTimePickerDialog.newInstance(new DayTimePickerDialog.DayTimePickerListener() {
                    @Override
                    public void onConfirmed(final ArrayList<Integer> days, final int hour, final int minute, final int showers) {

                        // see if we have at least one day
                        if (days.size() > 0) {
                            // Reached only with at least one day; the 500 ms delay matches the
                            // delete path.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // show progress, with an error toast on timeout
                                    ViewUtils.runWithProgress(ScheduleActivity.this, 15000, new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ScheduleActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    // add schedule
                                    Calendar calendar = GregorianCalendar.getInstance();
                                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                                    calendar.set(Calendar.MINUTE, minute);
                                    // The new schedule is appended, so it takes the last index;
                                    // with 3 schedules it becomes index 3.
                                    schedules.add(new Schedule(calendar,
                                            showers,
                                            days));
                                    // Must follow the add, because size() - 1 is computed from the
                                    // enlarged list, e.g. 4 - 1 = 3.
                                    adapter.notifyItemInserted(schedules.size() - 1);

                                    // send the updated schedules
                                    Communicator.sendSchedule(schedules);
                                }
                            }, 500);
                        }
                        else {
                            // With no day picked, nothing is added or sent; the toast is the only
                            // result.
                            Toast.makeText(ScheduleActivity.this, R.string.no_day_selected, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancelled() {
                    }
                }).showDialog(ScheduleActivity.this);
            }
        });

        // The adapter is filled before being attached, so the first layout shows the loaded
        // schedules.
        adapter.setSchedules(schedules);
        scheduleRecyclerView.setAdapter(adapter);
    }

    /**
     * Parameter replies do not affect this screen.
     */
    @Override
    public void onParamsResult(APIManager.SetParamsBody paramsResponse) {

    }

    @Override
    public void onStatus(StatusResponse response) {
        // A status alone does not clear the progress. It is dismissed only once BoilerState marks
        // the schedule loaded; otherwise it stays until the 15000 ms timeout given to
        // runWithProgress.
        if (BoilerState.getInstance().isScheduleLoaded()) {
            ViewUtils.dismissProgress(this);
        }
    }

    /**
     * Error reports and their clearing are not shown on this screen.
     */
    @Override
    public void onErrors(List<Integer> errors) {

    }

    @Override
    public void onErrorsCleared() {

    }

    @Override
    protected void onDestroy() {
        // Undoes the addListener call from onCreate before the activity is destroyed.
        StatusNotifier.getInstance(this).removeListener(this);

        super.onDestroy();
    }
}
