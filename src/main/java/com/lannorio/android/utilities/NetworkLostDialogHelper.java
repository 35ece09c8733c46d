package com.lannorio.android.utilities;

import android.app.Activity;
import android.content.Context;

import com.lannorio.android.widgets.NetworkAlert;

/**
 * The one "connection lost" dialog of the app. It cannot be closed by the user: it is hidden when
 * the network comes back.
 */
public class NetworkLostDialogHelper {

    private static NetworkAlert sDialog;

    public static boolean isShown() {
        return sDialog != null && sDialog.isShowing();
    }

    /**
     * Shows the dialog over the given activity, unless it is already shown. A dialog needs an
     * activity window, so nothing is shown for another kind of context or a finishing activity.
     */
    public static void showNetworkLostDialog(Context context) {
        if (isShown()) {
            return;
        }
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        sDialog = new NetworkAlert(context);
        sDialog.show();
    }

    public static void hideNetworkLostDialog() {
        if (sDialog != null) {
            if (sDialog.isShowing()) {
                sDialog.dismiss();
            }
            sDialog = null;
        }
    }
}
