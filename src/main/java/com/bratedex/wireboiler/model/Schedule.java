/*
 * Holds one schedule row: a Calendar whose hour and minute give the time, a shower count, and the
 * Calendar.DAY_OF_WEEK values it applies to. Getters return the stored objects themselves, so
 * changing the returned Calendar or day list changes the Schedule.
 */
package com.bratedex.wireboiler.model;

import java.util.ArrayList;
import java.util.Calendar;

public class Schedule {
    private Calendar calendar;
    private int showers;
    private ArrayList<Integer> days;

    public Schedule(Calendar calendar, int showers, ArrayList<Integer> days) {
        this.calendar = calendar;
        this.showers = showers;
        this.days = days;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public int getShowers() {
        return showers;
    }

    public void setShowers(int showers) {
        this.showers = showers;
    }

    public ArrayList<Integer> getDays() {
        return days;
    }

    public void setDays(ArrayList<Integer> days) {
        this.days = days;
    }
}
