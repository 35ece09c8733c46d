/*
 * Tracks connectivity as a broadcast receiver. On each broadcast it checks the active network,
 * records a lost state in the static isLost flag, and posts lost or back events on the default
 * EventBus while showing or hiding the lost-network dialog. isNetworkAvailable reads the same
 * connectivity state on demand. Both paths share one lazily fetched ConnectivityManager.
 */
package com.lannorio.android.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.events.NetworkBackEvent;
import com.lannorio.android.events.NetworkLostEvent;

import de.greenrobot.event.EventBus;

public class NetworkConnectionHelper extends BroadcastReceiver {
    /**
     * Set on every lost state and cleared only when a connected broadcast follows a recorded loss.
     */
    public static boolean isLost;
    private static ConnectivityManager connectivityManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // an active network exists, check whether it is connected
        if (networkInfo != null) {
            if (!networkInfo.isConnectedOrConnecting()) {
                isLost = true;
                NetworkLostDialogHelper.showNetworkLostDialog(context);
                EventBus.getDefault().post(new NetworkLostEvent());
            } else {
                // The back event and dialog hide fire only after a recorded loss, so repeated
                // connected broadcasts do not repost them.
                if (isLost) {
                    isLost = false;
                    EventBus.getDefault().post(new NetworkBackEvent());
                    NetworkLostDialogHelper.hideNetworkLostDialog();
                }
            }
        } else {
            // With no active network at all, the lost event is posted but no dialog is shown.
            isLost = true;
            EventBus.getDefault().post(new NetworkLostEvent());
        }
    }

    public static boolean isNetworkAvailable() {

        if(connectivityManager==null){
            Context context = OasisApplication.getAppContext();
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting counts as available.
        return networkInfo !=null && networkInfo.isConnectedOrConnecting();
    }

}
