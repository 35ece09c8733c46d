package com.lannorio.android.utilities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lannorio.android.OasisApplication;

/**
 * Reads the push registration id that RegistrationIntentService stored after the server accepted
 * it.
 */
public class GcmUtils {

    /**
     * Returns "" when no id is stored, or when it was stored for another member or another app
     * version: a new id must then be registered.
     */
    public static String getRegistrationId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OasisApplication.getAppContext());
        String registrationId = prefs.getString(OasisPreferences.PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        String memberId = prefs.getString(OasisPreferences.PROPERTY_MEMBER_ID, null);
        if (memberId == null || !memberId.equals(OasisApplication.memberId)) {
            return "";
        }
        if (prefs.getInt(OasisPreferences.PROPERTY_APP_VERSION, Integer.MIN_VALUE) != OasisApplication.getVersion()) {
            return "";
        }
        return registrationId;
    }
}
