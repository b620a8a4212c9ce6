/*
 * Formats a Calendar as a time of day, either "HH:mm" or "h:mm aaa" depending on the device's
 * 24-hour setting, or as a short weekday name, using the default locale. SimpleDateFormat is not
 * thread-safe, so each ThreadLocal gives every thread its own instance. The locale is read when a
 * thread first uses a format.
 */
package com.bratedex.wireboiler.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeFormatter {

    private static ThreadLocal<SimpleDateFormat> format24h;
    private static ThreadLocal<SimpleDateFormat> format12h;
    private static ThreadLocal<SimpleDateFormat> dayNameFormat;

    /**
     * Replaces all three ThreadLocals, so a repeat call drops every thread's cached formatter. The
     * formatters are called lazily when dayNameFormat is still null.
     */
    public static void initFormats()
    {
        format24h = new ThreadLocal<SimpleDateFormat>()
        {
            @Override
            protected SimpleDateFormat initialValue()
            {
                return createFormat();
            }

            protected SimpleDateFormat createFormat()
            {
                return new SimpleDateFormat("HH:mm", Locale.getDefault());
            }
        };

        format12h = new ThreadLocal<SimpleDateFormat>()
        {
            @Override
            protected SimpleDateFormat initialValue()
            {
                return createFormat();
            }

            protected SimpleDateFormat createFormat()
            {
                return new SimpleDateFormat("h:mm aaa", Locale.getDefault());
            }
        };

        dayNameFormat = new ThreadLocal<SimpleDateFormat>()
        {
            @Override
            protected SimpleDateFormat initialValue()
            {
                return createFormat();
            }

            protected SimpleDateFormat createFormat()
            {
                return new SimpleDateFormat("E", Locale.getDefault());
            }
        };
    }

    public static String formatTime(Context context, Calendar calendar)
    {
        if(dayNameFormat == null) initFormats();
        // 14:05 gives "14:05" in 24-hour mode, and in an English locale "2:05 PM" otherwise.
        return DateFormat.is24HourFormat(context) ? format24h.get().format(calendar.getTime()) : format12h.get().format(calendar.getTime());
    }

    public static String formatDayName(Calendar calendar)
    {
        if(dayNameFormat == null) initFormats();
        return dayNameFormat.get().format(calendar.getTime());
    }
}
