/*
 * Holds the boiler's latest known state as one shared instance that receives status and parameter
 * results from StatusNotifier and exposes them through getters. applyStatus merges each result: a
 * field absent from the response keeps its earlier value, while the liters list is cleared and
 * refilled every time. Schedule entries become Schedule objects, with entries of the same time and
 * shower count grouped together, but only from the first status that carries a schedule.
 * applyStatus and getLiters share the instance lock; the other getters read fields without it.
 */
package com.bratedex.wireboiler.model;

import com.bratedex.wireboiler.APIManager;
import com.bratedex.wireboiler.util.Logger;
import com.bratedex.wireboiler.util.StatusNotifier;
import com.bratedex.wireboiler.util.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class BoilerState implements StatusNotifier.StatusListener {
    /**
     * Created lazily by getInstance, whose lock keeps two threads from building separate
     * instances.
     */
    private static BoilerState instance = null;

    /**
     * 0, 1 or 2 as chosen in applyStatus: 2 when manual is above zero, otherwise 1 when heating is
     * above zero, otherwise 0.
     */
    private int workingState = 0;
    private float availableShowers = 0.0f;
    private boolean tempSensorFailure = false;
    private boolean heatingFailure = false;
    private boolean limescale = false;
    /**
     * Once true, later statuses no longer rebuild schedules.
     */
    private boolean scheduleLoaded = false;
    private boolean leaking = false;
    private float[] temperatures = new float[0];
    private List<Schedule> schedules = new ArrayList<>();

    private int support;
    private int dudType;
    private int maxTemperature;
    private boolean loaded;
    private List<Integer> liters = new ArrayList<>();
    private boolean hasStatus;
    private boolean vacation = false;
    private boolean freezing = false;
    private boolean antifreeze = false;
    private float tapTemperature;
    private int manual;
    private int minShowers = 0;

    private BoilerState() {
    }

    public synchronized static BoilerState getInstance() {
        if (instance == null) {
            instance = new BoilerState();
        }
        return instance;
    }

    @Override
    public void onParamsResult(APIManager.SetParamsBody result) {
        if (result != null) {
            applyStatus(result.getParams());
        }
    }

    @Override
    public void onStatus(StatusResponse resp) {
        // Responses without a status body are ignored.
        StatusResponse.BoilerStatus status = resp.getStatus();
        if (status != null) {
            applyStatus(status);
        }
    }

    private synchronized void applyStatus(StatusResponse.BoilerStatus status) {
        // The list is cleared even when the new status has no liters, so such a status empties it
        // instead of keeping the old values.
        liters.clear();
        Integer[] liters = status.getLiters();
        if (liters != null) {
            this.liters.addAll(Arrays.asList(liters));
        }
        // Any merged status or params result marks the state as received.
        hasStatus = true;
        support = status.getSupport() != null ? status.getSupport() : support;
        dudType = status.getDudType() != null ? status.getDudType() : dudType;
        maxTemperature = status.getMaxTemperature() != null ? status.getMaxTemperature() : maxTemperature;
        loaded = true;
        minShowers = status.getMinShowers() != null ? status.getMinShowers() : minShowers;
        manual = status.getManual() != null ? status.getManual() : manual;
        antifreeze = status.getAntifreeze() != null ? (status.getAntifreeze() == 1) : antifreeze;
        // Uses manual as just updated above, so manual mode outranks the heating flag; for example
        // manual 1 with heating 0 gives 2. Nothing changes when heating is absent, even if manual
        // changed.
        workingState = status.getHeating() != null ? (manual > 0 ? 2 : (status.getHeating() > 0 ? 1 : 0)) : workingState;
        availableShowers = status.getShowers() != null ? status.getShowers() : availableShowers;
        // Error and mode flags arrive as integers and count as true only when equal to 1; any
        // other value, such as 2, reads as false.
        freezing = status.getFreezeError() != null ? (status.getFreezeError() == 1) : freezing;
        tempSensorFailure = status.getTempError() != null ? (status.getTempError() == 1) : tempSensorFailure;
        heatingFailure = status.getHeatingError() != null ? (status.getHeatingError() == 1) : heatingFailure;
        limescale = status.getLimescaleError() != null ? (status.getLimescaleError() == 1) : limescale;
        leaking = status.getLeakError() != null ? (status.getLeakError() == 1) : leaking;
        vacation = status.getVacation() != null ? (status.getVacation() == 1) : vacation;
        if (status.getTemperatures() != null) {
            // An empty array leaves the previous temperatures in place, as a missing one does.
            if (status.getTemperatures().length > 0) {
                temperatures = new float[status.getTemperatures().length];
                int i = 0;
                for (float t : status.getTemperatures()) {
                    temperatures[i++] = t;
                }
            }
        }
        tapTemperature = status.getTapTemperature() != null ? status.getTapTemperature() : tapTemperature;
        if (!scheduleLoaded) {
            if (status.getSchedule() != null) {
                scheduleLoaded = true;
                schedules.clear();
                // Schedule times are minutes counted from Sunday 00:00 of the current week
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTimeInMillis(TimeUtils.currentTimeMillis());
                // With Sunday as the first day of the week, setting DAY_OF_WEEK below picks the
                // Sunday on or before today, whatever the locale's first day is.
                cal.setFirstDayOfWeek(Calendar.SUNDAY);
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                for (int i = 0; i < status.getSchedule().length; i++) {
                    Calendar c = GregorianCalendar.getInstance();
                    // Each entry starts from a fresh copy of the week start, so offsets don't add
                    // up. For example, time 1530 adds 1 day and 90 minutes, giving Monday 01:30.
                    c.setTimeInMillis(cal.getTimeInMillis());
                    int showers;
                    try {
                        c.add(Calendar.MINUTE, status.getSchedule()[i].getTime());
                        showers = status.getSchedule()[i].getShowers();
                        // Entries with zero showers produce no Schedule.
                        if (showers == 0) {
                            continue;
                        }
                    } catch (Exception ex) {
                        Logger.logThrowable("DUD_DATA", ex);
                        continue;
                    }
                    int day = c.get(Calendar.DAY_OF_WEEK);
                    int j = 0;
                    boolean found = false;
                    // An entry merges into an existing Schedule when hour, minute and shower count
                    // all match. The stored Calendar keeps the first entry's day, and later days
                    // only join its day list, without duplicates. Example: 07:00 with 2 showers on
                    // Monday and Wednesday gives one Schedule with days [2, 4].
                    while (!found && j < schedules.size()) {
                        Schedule s = schedules.get(j);
                        if (s.getCalendar().get(Calendar.HOUR_OF_DAY) == c.get(Calendar.HOUR_OF_DAY) &&
                                s.getCalendar().get(Calendar.MINUTE) == c.get(Calendar.MINUTE) && s.getShowers() == showers) {
                            found = true;
                            boolean dayExists = false;
                            for (int d : s.getDays()) {
                                if (d == day) {
                                    dayExists = true;
                                    break;
                                }
                            }
                            if (!dayExists) {
                                s.getDays().add(day);
                            }
                        }
                        j++;
                    }
                    if (!found) {
                        // With no match, a new Schedule starts from this entry's Calendar and day.
                        ArrayList<Integer> days = new ArrayList<>();
                        days.add(day);
                        schedules.add(new Schedule(c, showers, days));
                    }
                }
            }
        }
    }

    @Override
    public void onErrors(List<Integer> errors) {

    }

    @Override
    public void onErrorsCleared() {

    }

    @Override
    public String toString() {
        // Diagnostic text for part of the fields; schedules, liters and settings are left out.
        String data = "working state = " + workingState +
                "\navailable showers = " + availableShowers +
                "\nfreezing flag = " + freezing +
                "\ntemperature sensor failure = " + tempSensorFailure +
                "\nheating failure = " + heatingFailure +
                "\nlimescale = " + limescale +
                "\nleaking = " + leaking +
                "\ntemperature senors = " + Arrays.toString(temperatures);
        return data;
    }

    public int getManual() {
        return manual;
    }

    public int getWorkingState() {
        return workingState;
    }

    public float getAvailableShowers() {
        return availableShowers;
    }

    public boolean isFreezing() {
        return freezing;
    }

    public boolean isTempSensorFailure() {
        return tempSensorFailure;
    }

    public boolean isHeatingFailure() {
        return heatingFailure;
    }

    public boolean isLimescale() {
        return limescale;
    }

    public boolean isLeaking() {
        return leaking;
    }

    public float[] getTemperatures() {
        return temperatures;
    }

    /**
     * Returns the live list and its live Schedule objects, so callers that sort or edit them
     * change this state too.
     */
    public List<Schedule> getSchedules() {
        return schedules;
    }

    public boolean isScheduleLoaded() {
        return scheduleLoaded;
    }

    public boolean isVacation() {
        return vacation;
    }

    public int getSupport() {
        return support;
    }

    public int getDudType() {
        return dudType;
    }

    public int getMaxTemperature() {
        return maxTemperature;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * A copy, taken while no status is applied, so a reader's loop can't meet a status clearing
     * the list on the worker thread.
     */
    public synchronized List<Integer> getLiters() {
        return new ArrayList<>(liters);
    }

    public boolean hasStatus() {
        return hasStatus;
    }

    public boolean isAntifreeze() {
        return antifreeze;
    }

    public float getTapTemperature() {
        return tapTemperature;
    }

    public int getMinShowers() {
        return minShowers;
    }

    public void setSupport(Integer support) {
        this.support = support;
    }

    public void setDudType(int dudType) {
        this.dudType = dudType;
    }

    public void setMaxTemperature(int maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    public void setAntifreeze(boolean antifreeze) {
        this.antifreeze = antifreeze;
    }

    /**
     * Replaces the list reference outright; applyStatus later clears and refills whatever list was
     * passed in.
     */
    public void setLiters(List<Integer> liters) {
        this.liters = liters;
    }

    public void setMinShowers(int minShowers) {
        this.minShowers = minShowers;
    }
}
