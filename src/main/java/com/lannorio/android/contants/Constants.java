/*
 * Shared keys for accounts, preferences and broadcasts. ACCOUNT_TYPE and AUTHTOKEN_TYPE are both
 * read from the same accountType string resource when the class first loads, so the application
 * context must already be available by then.
 */
package com.lannorio.android.contants;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;

public class Constants {

    public static final String ACCOUNT_TYPE = OasisApplication.getAppContext().getString(R.string.accountType);
    public static final String AUTHTOKEN_TYPE = OasisApplication.getAppContext().getString(R.string.accountType);

    public static final String FACEBOOK_ACCOUNT_KEY = "com.lannorio.android.account.FACEBOOK";

    public static final String OA_PREF_LAST_LOGIN_USERNAME = "com.lannorio.android.preference.LAST_LOGIN_USERNAME";
    public static final String OA_PREF_LAST_RSVP = "com.lannorio.android.preference.LAST_RSVP_";

    /**
     * Action names for the login and logout broadcasts.
     */
    public final static class BroadCast {

        public static final String BROADCAST_LOGIN = "com.lannorio.android.broadcast.BROADCAST_LOGIN";
        public static final String BROADCAST_LOGOUT = "com.lannorio.android.broadcast.BROADCAST_LOGOUT";
    }
}
