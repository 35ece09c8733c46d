package com.lannorio.android.utilities;

import com.crashlytics.android.Crashlytics;
import com.lannorio.android.OasisApplication;

/**
 * Breadcrumbs for crash reports: each crashLog call adds one line to the Crashlytics log that is
 * sent with the next crash. Crashlytics must have been started (Fabric.with) before init.
 */
public class CrashlyticsUtils {

    /**
     * Records the app version as the first line of the log.
     */
    public static void init() {
        crashLog("App version code: " + OasisApplication.getVersion());
    }

    public static void crashLog(String message) {
        Crashlytics.log(message);
    }

    /**
     * Logs the class of the object, e.g. the screen that was opened.
     */
    public static void crashLog(Object source) {
        crashLog(nameOf(source));
    }

    /**
     * Logs "key: value". A key that is not a String is replaced by its class name, so
     * crashLog(this, "onResume") gives "ProfileFragment: onResume".
     */
    public static void crashLog(Object key, Object value) {
        crashLog(nameOf(key) + ": " + value);
    }

    private static String nameOf(Object object) {
        if (object == null || object instanceof String) {
            return String.valueOf(object);
        }
        return object.getClass().getSimpleName();
    }
}
