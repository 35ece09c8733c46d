/*
 * Turns the message code of a profile-update error response into a localized, user-facing string
 * from the app's resources. Any code it does not recognise falls back to the generic service_error
 * string.
 */
package com.lannorio.android.services.utils;

import android.content.Context;

import com.lannorio.android.R;
import com.lannorio.android.webservice.OasisErrorResponse;

public class ErrorHandlingUtils {
    public static String getErrorUpdateProfile(OasisErrorResponse error,Context mContext){
        // Codes are matched exactly and case-sensitively; getMessage() must not return null,
        // because equals is called on it.
        if (error.getMessage().equals("invalid")) {
            // The bare code invalid maps to the settings_fb_error_already_linked text.
            return mContext.getString(R.string.settings_fb_error_already_linked);
        } else if (error.getMessage().equals("dob_invalid")) {
            return mContext.getString(R.string.profile_valid_dob_invalid);
        } else if (error.getMessage().equals("dob_underage")) {
            return mContext.getString(R.string.profile_valid_dob_underage);
        } else if (error.getMessage().equals("age_invalid")) {
            return mContext.getString(R.string.updateseeking_valid_age_invalid);
        } else if (error.getMessage().equals("agechange_forbidden")) {
            return mContext.getString(R.string.profile_valid_agechange_forbidden);
        } else if (error.getMessage().equals("agerange_invalid")) {
            return mContext.getString(R.string.updateseeking_valid_agerange_invalid);
        } else if (error.getMessage().equals("seekinggender_invalid")) {
            return mContext.getString(R.string.updateseeking_valid_seekinggender_invalid);
        } else if (error.getMessage().equals("distance_invalid")) {
            return mContext.getString(R.string.updateseeking_valid_distance_invalid);
        } else {
            // Also reached for unknown or empty codes.
            return mContext.getString(R.string.service_error);
        }
    }
}
