/*
 * Parses ISO-style timestamps into Date objects and formats dates for display, using formatters
 * shared in static fields. The same pattern is parsed either as UTC or as device-local time.
 * getTime picks the clock time, "Yesterday" or a full date by comparing calendar days in the
 * default zone.
 */
package com.lannorio.android.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class TimeUtils {

    /**
     * The 'Z' is a quoted literal, so the zone comes only from setTimeZone below, not from the
     * text.
     */
    private static SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
        UTC_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static SimpleDateFormat DEFAULT_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
        DEFAULT_FORMAT.setTimeZone(TimeZone.getDefault());
    }

    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    static {
        TIME_FORMAT.setTimeZone(TimeZone.getDefault());
    }

    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
    }
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * 1000;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;

    /**
     * Parses with the UTC formatter, so "2020-01-01T10:00:00.000Z" is read as 10:00 UTC. The
     * returned Date is an instant that displays in local time. If parsing fails, it logs the error
     * and returns the current time instead of throwing.
     */
    public static Date convertTimeZoneFromUTCToLocal(String dateStr) {
        try {
            return UTC_FORMAT.parse(dateStr);
        } catch (ParseException ex) {
            ex.printStackTrace();
            return new Date();
        }
    }

    /**
     * Parses the same pattern as device-local time, so the same text gives a different instant
     * from the UTC version unless the device is on UTC. It also returns the current time on
     * failure.
     */
    public static Date format(String dateStr) {
        try {
            return DEFAULT_FORMAT.parse(dateStr);
        } catch (ParseException ex) {
            ex.printStackTrace();
            return new Date();
        }
    }

    public static String getTime(Date date){
        DateTime messageTime =  new DateTime(date);
        LocalDate today = new LocalDate();
        LocalDate yesterday = today.minusDays(1);
        // Compares calendar days rather than 24-hour spans, so 23:59 yesterday shows "Yesterday"
        // at 00:01 today. Dates in the future other than today fall through to dd/MM/yyyy.
        if(messageTime.toLocalDate().equals(today)){
            return TIME_FORMAT.format(date);
        }
        if(messageTime.toLocalDate().equals(yesterday)){
            return "Yesterday";
        }
        return DATE_FORMAT.format(date);
    }
}
