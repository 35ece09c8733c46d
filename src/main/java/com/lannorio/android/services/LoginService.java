/*
 * Singleton that sends a username and password sign-in to /login/direct, tagged with this instance
 * on the shared VolleyClient, and returns the reply to the caller as LoginDirect.
 */
package com.lannorio.android.services;

import android.app.Activity;

import com.android.volley.Request;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.models.login.LoginDirect;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.WebServiceUtils;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.HashMap;
import java.util.Map;

public class LoginService {

    private static final String TAG = "LoginService";
    /**
     * Created lazily on the first get() call and reused after that.
     */
    private static LoginService INSTANCE = null;

    private LoginService() {}

    public static LoginService get() {
        if (INSTANCE == null) {
            INSTANCE = new LoginService();
        }
        return INSTANCE;
    }

    public void loginDirect(Activity activity, String username, String password,
            OasisSuccessResponseCallback<LoginDirect> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        // Only the username is logged; the password goes into the request map but not into the
        // log.
        Log.d(TAG, "authenticating username: " + username);
        VolleyClient client = VolleyClient.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        // Site code, culture code and time-zone offset go with the credentials, matching what
        // FacebookService.authenticateFacebook sends with its token.
        params.put("siteCode", SettingsHelper.getSiteCode());
        params.put("cultureCode", OasisApplication.localeString);
        params.put("timeZone", String.valueOf(WebServiceUtils.getTimeZoneOffset()));
        // The null after LoginDirect.class matches the other typed calls in these services.
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.POST, "/login/direct", params, LoginDirect.class,
                        null,
                        successResponseCallback,
                        errorResponseCallback));
    }
}
