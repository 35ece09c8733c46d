/*
 * Registers the device for push notifications by posting the caller's parameters to /android/push
 * through VolleyClient and handing the reply to the given callbacks.
 */
package com.lannorio.android.services;

import android.app.Activity;

import com.android.volley.Request;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.VolleyGsonRequest;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.Map;

public class PushNotificationService {
    private static final String TAG = PushNotificationService.class.getSimpleName();

    private static PushNotificationService INSTANCE = null;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static PushNotificationService get(){
        if (null == INSTANCE){
            INSTANCE = new PushNotificationService();
        }
        return INSTANCE;
    }

    public void registerPush(Activity activity, Map<String, String> params,
                             final OasisSuccessResponseCallback<String> successResponseCallback,
                             final OasisErrorResponseCallback errorCallback) {
        VolleyGsonRequest request = VolleyClient.getInstance().createGsonObjectRequest(activity, Request.Method.POST,
                "/android/push", params,successResponseCallback, errorCallback);
        // Tagged with this service instance, so VolleyClient can cancel it by tag.
        VolleyClient.getInstance().enqueueRequestWithTag(this, request);
    }


}
