/*
 * Receives broadcasts and reads the incoming intent's extras; nothing else is done with them.
 */
package com.lannorio.android.systemservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PaymentStatusReceiver extends BroadcastReceiver {
    private static final String TAG = PaymentStatusReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getExtras();
    }
}
