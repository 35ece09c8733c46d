/*
 * Singleton for general requests: the Android release switch, IP data, forgotten username or
 * password emails, and contact messages. Each method enqueues one request on the shared
 * VolleyClient tagged with this instance, so cancelRequests drops them together.
 */
package com.lannorio.android.services;

import android.app.Activity;

import com.android.volley.Request;
import com.lannorio.android.models.general.IpData;
import com.lannorio.android.models.general.ReleaseSwitch;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GeneralService {

    private static final String TAG = "GeneralService";

    private static GeneralService sGeneralService = null;

    private GeneralService() {}

    public static GeneralService get() {
        if (sGeneralService == null) {
            sGeneralService = new GeneralService();
        }
        return sGeneralService;
    }

    /**
     * Cancels requests enqueued with this instance as tag.
     */
    public void cancelRequests() {
        Log.d(TAG, "cancelRequests() called");
        VolleyClient.getInstance().cancelRequestsWithTag(this);
    }

    public void checkFunctionalityRelease(Activity activity, OasisSuccessResponseCallback<ReleaseSwitch> successResponseCallback, OasisErrorResponseCallback errorCallback) {
        VolleyClient client = VolleyClient.getInstance();
        // The path ends up as /release/android? with an empty query, since nothing is appended
        // after the question mark.
        String url = "/release/android";
        url += "?";
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.GET, url, null, ReleaseSwitch.class, null, successResponseCallback, errorCallback));
    }

    /**
     * GETs /ipdata with no params and parses the reply as IpData.
     */
    public void getIpData(Activity activity, OasisSuccessResponseCallback<IpData> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.GET, "/ipdata", null, IpData.class, null, successResponseCallback, errorResponseCallback));
    }

    public void forgotUsernamePassword(Activity activity, String requestType, String emailAddress,
            OasisSuccessResponseCallback<JSONObject> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        Map<String, String> params = new HashMap<>();
        // Both endpoints get the same body: the email address plus the site code.
        params.put("emailAddress", emailAddress);
        params.put("siteCode", SettingsHelper.getSiteCode());
        // The empty initial value is always replaced by one of the two branches below.
        String url = "";
        // Only an exact "username" selects the username endpoint. "password" or any other string,
        // including "Username", goes to the password endpoint, and a null requestType throws at
        // compareTo.
        if (requestType.compareTo("username") == 0)
            url = "/member/email-forgot-username";
        else
            url = "/member/email-forgot-password";
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(
                        activity,
                        Request.Method.POST,
                        url,
                        params,
                        successResponseCallback,
                        errorResponseCallback));
    }

    /**
     * Posts the caller's map to /contactus as given, adding no site or culture code.
     */
    public void contactUs(Activity activity, Map<String, String> params, OasisSuccessResponseCallback<JSONObject> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.POST, "/contactus", params, successResponseCallback, errorResponseCallback));
    }
}
