/*
 * Builds a horizontal row of seven toggleable day letters, one per weekday, with equal-weight
 * spacers between and around them. Buttons run Sunday to Saturday, or Saturday to Sunday for
 * Hebrew locales, but dayViews is kept Sunday-first. That way Calendar day numbers 1..7 map to
 * index day-1. Toggling a button flips its selected state and text color and adds or removes its
 * day in selectedDays. setDays clears all toggles and selects the given days by simulating clicks,
 * so both lists stay in step.
 */
package com.bratedex.wireboiler.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratedex.wireboiler.R;
import com.bratedex.wireboiler.util.LocaleHelper;
import com.bratedex.wireboiler.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class WeekdayPicker extends LinearLayout {

    /**
     * Holds Calendar day values in the order they were selected.
     */
    private ArrayList<Integer> selectedDays = new ArrayList<>();
    /**
     * Filled in creation order, then reversed for Hebrew so index 0 is always Sunday.
     */
    private ArrayList<View> dayViews = new ArrayList<>();

    public WeekdayPicker(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(final Context context) {
        setOrientation(HORIZONTAL);

        Calendar now = GregorianCalendar.getInstance();
        int currentDay = now.get(Calendar.DAY_OF_WEEK);
        int dayStart = Calendar.SUNDAY;
        // Exclusive bound, so the loop covers 1..7.
        int dayEnd = Calendar.SATURDAY + 1;
        int increment = 1;

        boolean isHebrew = LocaleHelper.getLocale(context).equals("he") || LocaleHelper.getLocale(context).equals("iw");

        // Right-to-left: lay the days out from Saturday down to Sunday
        if(isHebrew) {
            dayStart = Calendar.SATURDAY;
            // Exclusive bound of 0, so the loop runs from 7 down to 1.
            dayEnd = Calendar.SUNDAY - 1;
            increment = -1;
        }

        for(int i = dayStart; i != dayEnd; i += increment) {
            Space space1 = new Space(context);
            // Spacers with width 0 and weight 1 share the free space equally. With the final one
            // there are eight spacers around seven buttons.
            LayoutParams space1Params = new LayoutParams(0, 1, 1);
            addView(space1, space1Params);
            addView(createDayButton(context, i, now, currentDay == i), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        // Keep dayViews indexed from Sunday
        if(isHebrew) {
            Collections.reverse(dayViews);
        }
        LayoutParams finalParams = new LayoutParams(0, 1, 1);
        addView(new Space(context), finalParams);
    }

    public void setDays(List<Integer> days) {
        // A null list leaves the current selection untouched.
        if(days != null) {
            for (View view : dayViews) {
                // Deselects through the click handler so selectedDays is emptied too, including
                // today's default selection.
                if (view.isSelected()) {
                    view.callOnClick();
                }
            }

            for (int day : days) {
                // Each day must be 1 (Sunday) to 7 (Saturday) to index dayViews. Days already
                // selected are skipped, so a duplicate does not toggle a day back off.
                if (!dayViews.get(day - 1).isSelected()) {
                    dayViews.get(day - 1).callOnClick();
                }
            }
        }
    }

    public View createDayButton(Context context, final Integer day, Calendar now, boolean isCurrentDay) {
        // Moves the shared calendar to this weekday so formatDayName names it. The same calendar
        // is changed again for each button.
        now.set(Calendar.DAY_OF_WEEK, day);

        final TextView dayButton = new TextView(context);
        dayViews.add(dayButton);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            dayButton.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.day_toggle_background));
        } else {
            dayButton.setBackground(ContextCompat.getDrawable(context, R.drawable.day_toggle_background));
        }

        String dayName = TimeFormatter.formatDayName(now);
        // Strips the prefix shown here from localized names, then keeps the first character as the
        // button label.
        dayName = dayName.replace("יום ", "");
        dayName = dayName.substring(0,1);

        dayButton.setText(dayName);
        dayButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        dayButton.setGravity(Gravity.CENTER);
        dayButton.setIncludeFontPadding(false);
        dayButton.setTextColor(Color.BLACK);

        dayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                if(v.isSelected()) {
                    dayButton.setTextColor(Color.WHITE);
                    selectedDays.add(day);
                } else {
                    dayButton.setTextColor(Color.BLACK);
                    // day is an Integer, so this calls remove(Object), which removes the value
                    // rather than the element at that index.
                    selectedDays.remove(day);
                }
            }
        });

        if(isCurrentDay) {
            // Selects today at construction through the same handler, so it is also recorded in
            // selectedDays.
            dayButton.performClick();
        }

        return dayButton;
    }

    public ArrayList<Integer> getSelectedDays() {
        // Returns the internal list itself rather than a copy.
        return selectedDays;
    }
}
