package com.lannorio.android.utilities;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannorio.android.OasisApplication;

/**
 * Sizes of the profile carousel and the mini-profile grid, worked out from the screen width. A
 * profile page is narrower than the screen, so the neighbouring pages peek in at both sides; its
 * photo is in portrait format (2:3, like the photos members upload).
 */
public class UIHelper {

    private static final int GRID_COLUMNS = 3;
    /**
     * Space on each side of a profile page, in dp; the page gap is part of it.
     */
    private static final int PROFILE_PAGE_SIDE_SPACE_DP = 24;
    private static final int PROFILE_PAGE_GAP_DP = 8;

    /**
     * The photo height worked out from the last measured profile screen; 0 until then.
     */
    private static int sProfileImageHeight;

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Column width of the mini-profile grid: three columns across the screen.
     */
    public static int getWidthOfGrid(Activity activity) {
        return getScreenWidth(activity) / GRID_COLUMNS;
    }

    public static int getProfileViewPagerWidth(Activity activity) {
        return getScreenWidth(activity) - 2 * (int) GenericHelper.dp2Pixel(PROFILE_PAGE_SIDE_SPACE_DP);
    }

    /**
     * Left and right padding of the profile pager that centres a page.
     */
    public static int getViewPagerOffset(Activity activity) {
        return (getScreenWidth(activity) - getProfileViewPagerWidth(activity)) / 2;
    }

    public static int getProfileViewPagerGap() {
        return (int) GenericHelper.dp2Pixel(PROFILE_PAGE_GAP_DP);
    }

    /**
     * Height of the profile photo: 3/2 of the page width, but no taller than the fragment's
     * laid-out view, so it fits on short screens. The height found from a laid-out view is kept
     * and returned when the fragment is null or not laid out yet.
     */
    public static int getProfileImageHeight(Activity activity, Fragment fragment) {
        int height = getProfileViewPagerWidth(activity) * 3 / 2;
        View view = fragment == null ? null : fragment.getView();
        if (view != null && view.getHeight() > 0) {
            sProfileImageHeight = Math.min(height, view.getHeight());
        }
        return sProfileImageHeight > 0 ? sProfileImageHeight : height;
    }

    /**
     * Top margin of the action buttons bar on a profile page, as measured on an earlier page; 0
     * when none was measured yet. Kept in the preferences.
     */
    public static int getTopMarginOfActionButtonsView() {
        return PreferenceManager.getDefaultSharedPreferences(OasisApplication.getAppContext())
                .getInt(OasisPreferences.TOP_MARGIN_ON_ACTION_BUTTON_VIEW, 0);
    }

    public static void updateTopMarginOfActionButtionView(int topMargin) {
        PreferenceManager.getDefaultSharedPreferences(OasisApplication.getAppContext()).edit()
                .putInt(OasisPreferences.TOP_MARGIN_ON_ACTION_BUTTON_VIEW, topMargin).apply();
    }
}
