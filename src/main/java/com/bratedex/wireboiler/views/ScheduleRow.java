/*
 * A horizontal row that shows one Schedule: its first day and time in one text view and its shower
 * count in another, or a no-shower message when there is no schedule. Every constructor inflates
 * the schedule_row layout into the row, and setScheduleData posts its text changes to the view's
 * message queue.
 */
package com.bratedex.wireboiler.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratedex.wireboiler.R;
import com.bratedex.wireboiler.model.Schedule;
import com.bratedex.wireboiler.util.LocaleHelper;
import com.bratedex.wireboiler.util.TimeFormatter;

import java.util.Calendar;

public class ScheduleRow extends LinearLayout {

    private TextView timeView;
    private TextView showersView;

    public ScheduleRow(Context context) {
        super(context);
        initViews();
    }

    public ScheduleRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ScheduleRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScheduleRow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    @SuppressLint("RtlHardcoded")
    private void initViews() {
        // Hebrew can be reported as "he" or as the older "iw", so both codes right-align the row;
        // the second setGravity replaces the first and keeps the vertical centring.
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // for Hebrew, use a right gravity
        if (LocaleHelper.getLocale(getContext()).equals("he") ||
                LocaleHelper.getLocale(getContext()).equals("iw")) {
            setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }

        inflate(getContext(), R.layout.schedule_row, this);
        timeView = findViewById(R.id.schedule_row_time);
        showersView = findViewById(R.id.schedule_row_num_of_showers);
    }

    @SuppressLint("SetTextI18n")
    public void setScheduleData(final Schedule schedule) {
        // Posting queues the update on the UI thread, so it works even when called before layout
        // or from a background thread.
        post(new Runnable() {
            @Override
            public void run() {
                // A null schedule hides the count entirely instead of showing zero.
                if (schedule == null) {
                    timeView.setText(R.string.no_shower_scheduled);
                    showersView.setVisibility(View.GONE);
                } else {
                    // Moves the schedule's calendar onto its first listed day so the day name
                    // matches. For example, days [Calendar.MONDAY, Calendar.THURSDAY] show Monday
                    // with the stored time. The days list needs at least one entry or get(0)
                    // throws.
                    schedule.getCalendar().set(Calendar.DAY_OF_WEEK, schedule.getDays().get(0));
                    timeView.setText(TimeFormatter.formatDayName(schedule.getCalendar()) + " " +
                            TimeFormatter.formatTime(getContext(), schedule.getCalendar()));
                    showersView.setVisibility(View.VISIBLE);
                    showersView.setText(String.valueOf(schedule.getShowers()));
                }
            }
        });
    }
}
