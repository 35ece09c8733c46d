package com.lannorio.android.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers for the profile and join forms. The web services send dates as "yyyy-MM-dd",
 * optionally followed by a time part.
 */
public class DateUtils {

    /**
     * How a birthday is shown, e.g. "07 Mar 1990".
     */
    public static final String DATE_FORMAT_BIRTHDAY = "dd MMM yyyy";

    private static final String DATE_FORMAT_SERVICE = "yyyy-MM-dd";

    /**
     * The device's raw offset from GMT in hours, without daylight saving, e.g. 10.0 or 5.5.
     */
    public static float getCurrentTimeZoneOffset() {
        return TimeZone.getDefault().getRawOffset() / 3600000.0f;
    }

    /**
     * Parses the date part (the first 10 characters) of a service date. Returns null for null or
     * unparseable text.
     */
    public static Date parse(String date) {
        if (date == null || date.length() < DATE_FORMAT_SERVICE.length()) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT_SERVICE).parse(date.substring(0, DATE_FORMAT_SERVICE.length()));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Formats the date with the given pattern; a null date gives "".
     */
    public static String format(String pattern, Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
