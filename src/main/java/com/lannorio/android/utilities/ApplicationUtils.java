/*
 * Reads the app's version from PackageManager, builds a one-line version and device summary, and
 * maps site codes to the SiteType enum. The version getters fall back to an empty string and -1
 * when the package lookup fails. SiteType.get picks a constant by case-insensitive code and uses
 * TataDate as the default.
 */
package com.lannorio.android.utilities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lannorio.android.OasisApplication;

public class ApplicationUtils {


    public static String getVersionName() {
        PackageInfo pInfo = null;
        try {
            // Looks up the app's own package with flags 0; NameNotFoundException is only logged
            // and leads to the fallback below.
            pInfo = OasisApplication.getAppContext().getPackageManager().getPackageInfo(OasisApplication
                                                                    .getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (pInfo == null) ? "" : pInfo.versionName;
    }

    public static int getVersionCode() {
        PackageInfo pInfo = null;
        try {
            pInfo = OasisApplication.getAppContext().getPackageManager().getPackageInfo(OasisApplication.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // -1 signals that the version code could not be read.
        return (pInfo == null) ? -1 : pInfo.versionCode;
    }

    public static String appVersion() {
        StringBuilder builder = new StringBuilder();
        // Produces versionName, SettingsHelper.getAppVersion(), SDK_INT, manufacturer, brand and
        // model in that order, each pair joined by " / ".
        builder.append(getVersionName())
                .append(" / ").append(SettingsHelper.getAppVersion())
                .append(" / ").append(Build.VERSION.SDK_INT)
                .append(" / ").append(Build.MANUFACTURER)
                .append(" / ").append(Build.BRAND)
                .append(" / ").append(Build.MODEL);
        return builder.toString();
    }


    /**
     * Each constant carries a lowercase code, a display site name and an app package name.
     * DeaiOasis has an empty package name, and Oasis and Oasispt share the site name "Oasis.com".
     */
    public enum SiteType {
        AmorenLinea("amorenlinea", "Amorenlinea.com", "com.amorenlinea.wrapper"),
        DeaiOasis("deaioasis", "DeaiOasis.com", ""),
        Oasis("oasis", "Oasis.com", "com.lannorio.wrapper"),
        Oasispt("oasispt", "Oasis.com", "com.lannorio.wrapperpt"),
        TataDate("tatadate", "TataDate.com", "com.tatadate.android.live");

        private String code;
        private String siteName;
        private String packageName;

        SiteType(String code, String siteName, String packageName) {
            this.code = code;
            this.siteName = siteName;
            this.packageName = packageName;
        }

        /**
         * Overloads equals(String) rather than overriding Object.equals, and compares the code
         * ignoring case; a null argument gives false.
         */
        public boolean equals(String code) {
            return this.code.equalsIgnoreCase(code);
        }

        /**
         * Any code matching none of the first four constants returns TataDate, including null; for
         * example, "OASIS" gives Oasis and "unknown" gives TataDate.
         */
        public static SiteType get(String code) {
            if (AmorenLinea.equals(code)) {
                return AmorenLinea;
            } else if (DeaiOasis.equals(code)) {
                return DeaiOasis;
            } else if (Oasis.equals(code)) {
                return Oasis;
            } else if (Oasispt.equals(code)) {
                return Oasispt;
            } else {
                return TataDate;
            }
        }

        public String getSiteName() {
            return siteName;
        }

        public String getPackageName() {
            return packageName;
        }
    }

}
