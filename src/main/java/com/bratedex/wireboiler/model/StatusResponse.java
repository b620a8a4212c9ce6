/*
 * Describes the boiler status JSON, which Gson maps onto fields by their SerializedName keys.
 * Every value is a boxed type or an array, so a key missing from the JSON stays null, and
 * BoilerState reads null as "keep the previous value". BoilerStatus also carries the parameters
 * returned by a set-params request, and it has setters for the settings fields.
 */
package com.bratedex.wireboiler.model;

import com.google.gson.annotations.SerializedName;

public class StatusResponse {
    /**
     * Null when the response has no status object; BoilerState then ignores the response.
     */
    @SerializedName(value = "status")
    BoilerStatus status;

    public BoilerStatus getStatus() {
        return status;
    }

    public static class ScheduleEntry {
        /**
         * Minutes since Sunday 00:00, which BoilerState adds to the start of the current week; for
         * example 480 is Sunday 08:00 and 1920 is Monday 08:00.
         */
        @SerializedName(value = "time")
        Integer time;
        /**
         * A count of 0 makes BoilerState skip the entry.
         */
        @SerializedName(value = "showers")
        Integer showers;

        public ScheduleEntry(Integer time, Integer showers) {
            this.time = time;
            this.showers = showers;
        }

        public Integer getTime() {
            return time;
        }

        public Integer getShowers() {
            return showers;
        }
    }

    public static class BoilerStatus {
        /**
         * Flag fields such as this one count as set only when equal to 1.
         */
        @SerializedName(value = "err_heat")
        Integer heatingError;
        /**
         * Above zero means heating, unless manual is also above zero.
         */
        @SerializedName(value = "heating")
        Integer heating;
        @SerializedName(value = "err_leak")
        Integer leakError;
        /**
         * A Float, so the available count can be fractional.
         */
        @SerializedName(value = "showers")
        Float showers;
        @SerializedName(value = "err_temp")
        Integer tempError;
        @SerializedName(value = "err_freeze")
        Integer freezeError;
        /**
         * Above zero sets BoilerState's working state to 2, provided heating is also present.
         */
        @SerializedName(value = "manual")
        Integer manual;
        @SerializedName(value = "err_lime")
        Integer limescaleError;
        @SerializedName(value = "antifreeze")
        Integer antifreeze;
        @SerializedName(value = "support")
        Integer support;
        @SerializedName(value = "vacation")
        Integer vacation;
        @SerializedName(value = "dudtype")
        Integer dudType;
        @SerializedName(value = "timeofweek")
        Integer timeOfWeek;
        @SerializedName(value = "maxtemperature")
        Integer maxTemperature;
        /**
         * Replaces BoilerState's liters contents wholesale; null leaves that list empty.
         */
        @SerializedName(value = "liters")
        Integer[] liters;
        /**
         * Copied into a float array only when non-empty; elements are unboxed one by one.
         */
        @SerializedName(value = "temperatures")
        Float[] temperatures;
        /**
         * BoilerState reads this only until it has loaded the first non-null schedule.
         */
        @SerializedName(value = "schedule")
        ScheduleEntry[] schedule;
        @SerializedName(value = "minshowers")
        Integer minShowers;
        @SerializedName(value = "taptemperature")
        Float tapTemperature;

        public Integer getHeatingError() {
            return heatingError;
        }

        public Integer getHeating() {
            return heating;
        }

        public Integer getLeakError() {
            return leakError;
        }

        public Float getShowers() {
            return showers;
        }

        public Integer getTempError() {
            return tempError;
        }

        public Integer getFreezeError() {
            return freezeError;
        }

        public Integer getManual() {
            return manual;
        }

        public Integer getLimescaleError() {
            return limescaleError;
        }

        public Integer getAntifreeze() {
            return antifreeze;
        }

        public Integer getSupport() {
            return support;
        }

        public Integer getVacation() {
            return vacation;
        }

        public Integer getDudType() {
            return dudType;
        }

        public Integer getTimeOfWeek() {
            return timeOfWeek;
        }

        public Integer getMaxTemperature() {
            return maxTemperature;
        }

        public Integer[] getLiters() {
            return liters;
        }

        public Float[] getTemperatures() {
            return temperatures;
        }

        public ScheduleEntry[] getSchedule() {
            return schedule;
        }

        public Integer getMinShowers() {
            return minShowers;
        }

        public Float getTapTemperature() {
            return tapTemperature;
        }

        /**
         * Only the settings fields and the schedule have setters; error flags and readings are
         * filled by Gson alone.
         */
        public void setManual(Integer manual) {
            this.manual = manual;
        }

        public void setAntifreeze(Integer antifreeze) {
            this.antifreeze = antifreeze;
        }

        public void setSupport(Integer support) {
            this.support = support;
        }

        public void setVacation(Integer vacation) {
            this.vacation = vacation;
        }

        public void setDudType(Integer dudType) {
            this.dudType = dudType;
        }

        public void setTimeOfWeek(Integer timeOfWeek) {
            this.timeOfWeek = timeOfWeek;
        }

        public void setMaxTemperature(Integer maxTemperature) {
            this.maxTemperature = maxTemperature;
        }

        public void setLiters(Integer[] liters) {
            this.liters = liters;
        }

        public void setSchedule(ScheduleEntry[] schedule) {
            this.schedule = schedule;
        }

        public void setMinShowers(Integer minShowers) {
            this.minShowers = minShowers;
        }
    }
}
