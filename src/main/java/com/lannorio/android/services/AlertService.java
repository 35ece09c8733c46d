/*
 * Keeps one lazily created instance whose only action sends a GET to /catchup, tagged with that
 * instance like the other services' requests.
 */
package com.lannorio.android.services;

import android.app.Activity;

import com.android.volley.Request;
import com.lannorio.android.webservice.VolleyClient;

public class AlertService {

    private static final String TAG = "AlertService";
    private static AlertService INSTANCE = null;

    private AlertService() {
    }

    public static AlertService get() {
        if (INSTANCE == null) {
            INSTANCE = new AlertService();
        }
        return INSTANCE;
    }

    public void askForOfflineAlerts(Activity activity) {
        VolleyClient client = VolleyClient.getInstance();
        // Passes null for the request data and for both callbacks, so no listener is supplied from
        // here.
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.GET, "/catchup", null, null, null));
    }
}
