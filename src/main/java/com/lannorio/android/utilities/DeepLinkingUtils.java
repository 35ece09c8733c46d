package com.lannorio.android.utilities;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Holds the deep link the app was opened with until it is handled after login. A link that opens
 * a member's profile names the member by username in its "member" query parameter, e.g.
 * ".../profile?member=alice".
 */
public class DeepLinkingUtils {

    private static final String PARAM_MEMBER = "member";

    /**
     * The pending deep link, or null. Set by HomeActivity and MatchesActivity.
     */
    public static Uri sUri;

    public static boolean shouldOpenProfile() {
        return !TextUtils.isEmpty(getMember());
    }

    /**
     * The username of the member the link opens, or null.
     */
    public static String getMember() {
        if (sUri == null || !sUri.isHierarchical()) {
            return null;
        }
        return sUri.getQueryParameter(PARAM_MEMBER);
    }
}
