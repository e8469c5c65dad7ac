package com.fenlavo.emoba.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date arithmetic, formatting and parsing. Patterns are SimpleDateFormat patterns read with
 * English month, day and AM/PM names, in the device's time zone.
 */
public class EMDateUtils {

    private static SimpleDateFormat formatter(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Out-of-range fields, such as month 13, fail instead of rolling over.
        format.setLenient(false);
        return format;
    }

    private static Date dateByAdding(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date dateByAddingSeconds(Date date, int seconds) {
        return dateByAdding(date, Calendar.SECOND, seconds);
    }

    public static Date dateByAddingMinutes(Date date, int minutes) {
        return dateByAdding(date, Calendar.MINUTE, minutes);
    }

    public static Date dateByAddingHours(Date date, int hours) {
        return dateByAdding(date, Calendar.HOUR_OF_DAY, hours);
    }

    /**
     * Seconds from "from" to "to": positive when "to" is later. Parts of a second are dropped.
     */
    public static long timeIntervalSinceDate(Date from, Date to) {
        return (to.getTime() - from.getTime()) / 1000;
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Today at 00:00.
     */
    public static Calendar getCalendarNoTime() {
        return startOfDay(new Date());
    }

    /**
     * The same day at 00:00.
     */
    public static Date getDateNoTime(Date date) {
        return startOfDay(date).getTime();
    }

    public static Date removeTimeFromDate(Date date) {
        return getDateNoTime(date);
    }

    public static String formattedStringFromDate(Date date, String pattern) {
        return formattedStringFromDate(date, pattern, false);
    }

    /**
     * @param utc true formats the time in UTC, false in the device's time zone
     */
    public static String formattedStringFromDate(Date date, String pattern, boolean utc) {
        SimpleDateFormat format = formatter(pattern);
        if (utc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.format(date);
    }

    /**
     * Parses the start of value with pattern; text after the matched part is ignored. Answers null
     * when value is null or does not fit.
     */
    public static Date dateFromString(String value, String pattern) {
        if (value == null) {
            return null;
        }
        try {
            return formatter(pattern).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Tries the patterns in order from startIndex and answers the first date that parses, or null.
     */
    public static Date attemptGracefulDateParse(String value, List<String> patterns, int startIndex) {
        for (int i = startIndex; i < patterns.size(); i++) {
            Date date = dateFromString(value, patterns.get(i));
            if (date != null) {
                return date;
            }
        }
        return null;
    }
}
