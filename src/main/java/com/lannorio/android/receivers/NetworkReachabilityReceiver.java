/*
 * Receiver with an empty constructor and an empty onReceive, so any broadcast it gets causes no
 * work.
 */
package com.lannorio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReachabilityReceiver extends BroadcastReceiver {

    public NetworkReachabilityReceiver() {
    }
    
    @Override
	public void onReceive(Context context, Intent intent) {
	}
}
