/*
 * Builds a dialog for editing one schedule entry. It stacks a number picker on an accent-colored
 * strip, then a time picker, then a row of weekday toggles. newInstance copies the schedule's
 * hour, minute, days and shower count into the fragment arguments, and onCreateDialog reads them
 * back to seed the widgets. As the time picker changes, the chosen time is tracked in the public
 * hour and minute fields. OK reports that time with the selected days and the picker value; Cancel
 * and a system cancel both report onCancelled.
 */
package com.bratedex.wireboiler.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.bratedex.wireboiler.R;
import com.bratedex.wireboiler.model.Schedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DayTimePickerDialog extends SafeDialogFragment {

    /**
     * Held only in memory, not in the arguments. It survives configuration changes because the
     * base class retains the instance.
     */
    private DayTimePickerListener listener;
    /**
     * Seeded from the arguments in onCreateDialog and overwritten on every time change, so OK
     * reports the last time the user picked.
     */
    public int hour;
    public int minute;

    public static DayTimePickerDialog newInstance(DayTimePickerListener listener) {
        // Defaults to the current time, one shower and null days. Null days leave the weekday row
        // with only today selected.
        return DayTimePickerDialog.newInstance(listener, new Schedule(GregorianCalendar.getInstance(), 1, null));
    }

    public static DayTimePickerDialog newInstance(DayTimePickerListener listener, Schedule schedule) {
        DayTimePickerDialog dialog = new DayTimePickerDialog();
        dialog.listener = listener;

        Calendar calendar = schedule.getCalendar();

        Bundle args = new Bundle();
        // HOUR_OF_DAY gives 0..23, so 2:30 PM is stored as 14, a value the picker accepts in both
        // 12- and 24-hour display.
        args.putInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
        args.putInt("minute", calendar.get(Calendar.MINUTE));
        args.putIntegerArrayList("days", schedule.getDays());
        args.putInt("num_of_showers", schedule.getShowers());

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final TimePicker timePicker = new TimePicker(context);
        // Follows the device's 12/24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));

        hour = args.getInt("hour");
        minute = args.getInt("minute");

        // setHour and setMinute exist only from API 23, so older devices need the deprecated
        // setters.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                DayTimePickerDialog.this.hour = hour;
                DayTimePickerDialog.this.minute = minute;
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout numbersLayout = new LinearLayout(context);
        numbersLayout.setOrientation(LinearLayout.HORIZONTAL);
        numbersLayout.setGravity(Gravity.CENTER);
        numbersLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
        // The inflated layout must contain a SwipeNumberPicker with id number_picker, which the
        // next line looks up.
        View.inflate(context, R.layout.swipe_number_picker, numbersLayout);

        final SwipeNumberPicker numberPicker = numbersLayout.findViewById(R.id.number_picker);
        numberPicker.setValue(args.getInt("num_of_showers"), false);

        layout.addView(numbersLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(timePicker);

        final WeekdayPicker weekdayPicker = new WeekdayPicker(context);
        weekdayPicker.setDays(args.getIntegerArrayList("days"));
        // Converts 10dp to pixels for the current screen, e.g. 20 at density 2.0; the cast drops
        // any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        weekdayPicker.setPadding(0, padding, 0, padding);
        layout.addView(weekdayPicker, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        builder.setView(layout);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    // The days are Calendar values from 1 (Sunday) to 7 (Saturday), in the order
                    // they were toggled on. The list is the picker's own list object.
                    listener.onConfirmed(weekdayPicker.getSelectedDays(), hour, minute, numberPicker.getValue());
                }
            }
        })
        .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    // The negative button dismisses rather than cancels, so onCancel below is not
                    // also reached and the listener hears one cancel.
                    listener.onCancelled();
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public String getDialogTag() {
        return "DayTimePickerDialog";
    }

    public interface DayTimePickerListener {
        void onConfirmed(ArrayList<Integer> daysOfWeek, int hour, int minute, int numOfShowers);

        void onCancelled();
    }
}
