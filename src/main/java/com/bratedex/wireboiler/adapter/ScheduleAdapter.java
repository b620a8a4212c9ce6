/*
 * Lists boiler schedules in a RecyclerView, one row per Schedule showing its shower count, days
 * and time, with delete and edit buttons that report the row's Schedule to a ScheduleListener.
 * setSchedules takes the list, reorders each Schedule's days in place so they follow the device
 * locale's first day of the week, then refreshes the whole view. Binding writes each day into the
 * Schedule's own Calendar to format the day names, then formats the time from that same Calendar.
 */
package com.bratedex.wireboiler.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratedex.wireboiler.R;
import com.bratedex.wireboiler.model.Schedule;
import com.bratedex.wireboiler.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class ScheduleAdapter extends RecyclerView.Adapter {
    private List<Schedule> schedules = new ArrayList<>();

    /**
     * Handed to every row holder; when null, the buttons do nothing.
     */
    private final ScheduleListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return createScheduleViewHolder(viewGroup, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindSchedule((ScheduleViewHolder) viewHolder, position);
    }

    public ScheduleAdapter(ScheduleListener listener) {
        this.listener = listener;
    }

    public void bindSchedule(ScheduleViewHolder ScheduleViewHolder, int position) {
        ScheduleViewHolder.bind(schedules.get(position));
    }

    public ScheduleViewHolder createScheduleViewHolder(ViewGroup viewGroup, int type) {
        View view = View.inflate(viewGroup.getContext(), R.layout.schedule_activity_row, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return new ScheduleViewHolder(view, listener);
    }

    /**
     * The Schedule objects themselves are changed: their day lists are sorted and rotated, so
     * anything else holding these objects sees the new order.
     */
    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
        for (Schedule s : this.schedules) {
            // Sorting puts days in Calendar.DAY_OF_WEEK order, Sunday = 1 through Saturday = 7,
            // which the rotation below relies on.
            Collections.sort(s.getDays());
            int start = GregorianCalendar.getInstance().getFirstDayOfWeek();
            List<Integer> newDays = new ArrayList<>(s.getDays());
            // Days below the start sit at the front of the sorted list, so removing the first
            // element once per such day sends all of them to the end. With days [1, 3, 5] and
            // Monday (2) as the first day, only 1 is below, giving [3, 5, 1]; with Sunday as the
            // first day nothing moves.
            for (int day : s.getDays()) {
                if (day < start) {
                    int dayToMove = newDays.remove(0);
                    newDays.add(dayToMove);
                }
            }
            // Days before the locale's first day of the week go last.
            s.getDays().clear();
            s.getDays().addAll(newDays);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return schedules.size();
    }

    public static class ScheduleViewHolder extends RecyclerView.ViewHolder {
        private TextView showersView;
        private TextView daysView;
        private TextView timeView;
        private View trashButton;
        private final View editButton;

        private ScheduleListener listener;

        public ScheduleViewHolder(View itemView, final ScheduleListener listener) {
            super(itemView);
            showersView = itemView.findViewById(R.id.schedule_activity_row_num_of_showers);
            daysView = itemView.findViewById(R.id.schedule_activity_row_days);
            timeView = itemView.findViewById(R.id.schedule_activity_row_time);
            this.listener = listener;
            trashButton = itemView.findViewById(R.id.schedule_activity_row_trash);
            editButton = itemView.findViewById(R.id.schedule_activity_row_edit);
        }

        public void bind(final Schedule schedule) {
            // Listeners are reset on every bind because holders are recycled, and each click must
            // report the Schedule the row shows now.
            trashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDelete(schedule);
                    }
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEdit(schedule);
                    }
                }
            });

            showersView.setText(String.valueOf(schedule.getShowers()));
            Calendar calendar = schedule.getCalendar();
            // Seven or more days show as one every-day string instead of a list of names.
            if (schedule.getDays().size() < 7) {
                StringBuilder builder = new StringBuilder();
                for (int day : schedule.getDays()) {
                    // This changes the Schedule's own Calendar; after the loop it keeps the last
                    // listed day.
                    calendar.set(Calendar.DAY_OF_WEEK, day);
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(TimeFormatter.formatDayName(calendar));
                }
                daysView.setText(builder.toString());
            } else {
                daysView.setText(R.string.every_day);
            }
            timeView.setText(TimeFormatter.formatTime(
                    timeView.getContext(),
                    calendar
            ));
        }
    }

    public interface ScheduleListener {
        void onDelete(Schedule schedule);

        void onEdit(Schedule schedule);
    }
}
