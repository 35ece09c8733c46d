/*
 * Caches the screen size in pixels from the default display. init() must run after the application
 * context is available, or the getters fall back to 1.
 */
package com.lannorio.android.utilities;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.lannorio.android.OasisApplication;

public class ScreenUtils {
    private static int SCREEN_WIDTH;
    private static int SCREEN_HEIGHT;

    public static void init() {
        getScreenWidthAndHeight();
    }

    public static int getScreenHeight() {
        // A 0 means init() has not run or the reading failed; writing 1 into the field means later
        // calls keep returning 1 until init() runs again.
        if (SCREEN_HEIGHT == 0) {
            // just handle as fail case
            SCREEN_HEIGHT = 1;
        }
        return SCREEN_HEIGHT;
    }

    public static int getScreenWidth() {
        if (SCREEN_WIDTH == 0) {
            // just handle as fail case
            SCREEN_WIDTH = 1;
        }
        return SCREEN_WIDTH;
    }

    private static void getScreenWidthAndHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) OasisApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        SCREEN_WIDTH = displayMetrics.widthPixels;
        SCREEN_HEIGHT = displayMetrics.heightPixels;
    }

}
