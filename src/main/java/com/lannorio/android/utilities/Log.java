package com.lannorio.android.utilities;

/**
 * This wrapper class should be used instead of Android Log.
 *
 * Logging should alway be done using this class.
 */
public class Log {

    /**
     * The methods below discard every message. Only this constant is kept.
     */
    public static int DEBUG = 3;

    public static void e(String tag, String msg) {
    }

    public static void w(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void v(String tag, String msg) {
    }
}
