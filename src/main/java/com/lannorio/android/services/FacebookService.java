/*
 * Singleton that builds the requests for Facebook-based sign-in, join, account linking and
 * location lookup, each sent through the shared VolleyClient with this instance as the tag. Every
 * method assembles a string parameter map or a query URL, adds site, culture and time-zone values
 * where the endpoint takes them, and passes the caller's typed success and error callbacks
 * straight through. Because all requests carry the same tag, cancelRequests cancels whatever this
 * service has enqueued. Two calls read the Facebook token or country code from the current
 * OasisSession instead of taking them as arguments.
 */
package com.lannorio.android.services;

import android.app.Activity;

import com.android.volley.Request;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.models.facebook.FacebookSession;
import com.lannorio.android.models.facebook.FacebookWithLocation;
import com.lannorio.android.models.facebook.LinkResponse;
import com.lannorio.android.models.login.LoginDirect;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.WebServiceUtils;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FacebookService {

    private static final String TAG = "FacebookService";

    /**
     * Created lazily by get(); the same instance is the request tag for every method below.
     */
    private static FacebookService sFacebookService = null;

    private FacebookService() {}

    public static FacebookService get() {
        if (sFacebookService == null) {
            sFacebookService = new FacebookService();
        }
        return sFacebookService;
    }

    /**
     * Cancels all requests enqueued with this instance as tag, whichever method created them.
     */
    public void cancelRequests() {
        Log.d(TAG, "cancelRequests() called");
        VolleyClient.getInstance().cancelRequestsWithTag(this);
    }

    /**
     * Posts the token with the time zone, site code and culture code to /login/thirdparty and
     * parses the reply as LoginDirect, the same type LoginService.loginDirect returns.
     */
    public void authenticateFacebook(Activity activity, String facebook_access_token,
            OasisSuccessResponseCallback<LoginDirect> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        Log.d(TAG, "authenticating with facebook access token");
        VolleyClient client = VolleyClient.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", facebook_access_token);
        // The offset is sent in its string form, as in the other sign-in and join calls.
        params.put("timeZone", String.valueOf(WebServiceUtils.getTimeZoneOffset()));
        params.put("siteCode", SettingsHelper.getSiteCode());
        params.put("cultureCode", OasisApplication.localeString);
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.POST,
                        "/login/thirdparty",
                        params,
                        LoginDirect.class,
                        null,
                        successResponseCallback,
                        errorResponseCallback));
    }

    /**
     * Sends the join fields to /member/validate; seekingOption must be non-null because toString
     * is called on it.
     */
    public void validateFacebookJoin(Activity activity, String username, Integer seekingOption, String emailAddress,
            String dateOfBirth, OasisSuccessResponseCallback<JSONObject> successResponseCallback,
            OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("seekingOption", seekingOption.toString());
        // An empty email or birth date is left out of the map rather than sent blank; a null one
        // throws NullPointerException at equals, so callers must pass empty strings instead.
        if (!emailAddress.equals(""))
            params.put("emailAddress", emailAddress);
        if (!dateOfBirth.equals(""))
            params.put("dateOfBirth", dateOfBirth);
        params.put("timeZone", String.valueOf(WebServiceUtils.getTimeZoneOffset()));
        params.put("siteCode", SettingsHelper.getSiteCode());

        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(
                        activity,
                        Request.Method.POST,
                        "/member/validate",
                        params,
                        successResponseCallback,
                        errorResponseCallback
                )
        );
    }

    public void signupWithFB(Activity activity, String username, Integer seekingOption, String emailAddress,
            String dateOfBirth, String countryCode, String regionId, String placeId,
            OasisSuccessResponseCallback<JSONObject> successResponseCallback,
            OasisErrorResponseCallback errorResponseCallback) {
        Log.d(TAG, "join with facebook access token");
        VolleyClient client = VolleyClient.getInstance();
        Map<String, String> params = new HashMap<>();
        // The access token comes from the current session, not from a parameter, so it is whatever
        // value the session holds at call time.
        params.put("accessToken", OasisSession.getCurrentSession().getFacebookToken());
        params.put("username", username);
        params.put("seekingOption", seekingOption.toString());
        if (!emailAddress.equals(""))
            params.put("emailAddress", emailAddress);
        if (!dateOfBirth.equals(""))
            params.put("dateOfBirth", dateOfBirth);
        params.put("timeZone", String.valueOf(WebServiceUtils.getTimeZoneOffset()));
        // An empty countryCode falls back to OasisApplication.country, while a value such as "FR"
        // is sent as given; a null countryCode would throw at isEmpty.
        params.put("countryCode", (countryCode.isEmpty() ? OasisApplication.country : countryCode));
        params.put("cultureCode", OasisApplication.localeString);
        params.put("siteCode", SettingsHelper.getSiteCode());
        // regionId and placeId are put unchecked, so null values go into the map as they are.
        params.put("regionId", regionId);
        params.put("placeId", placeId);

        // Posts to the same path that getFacebookWithLocation reads with GET.
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(
                        activity,
                        Request.Method.POST,
                        "/facebook-with-location",
                        params,
                        successResponseCallback,
                        errorResponseCallback));
    }

    public void preJoinFacebook(Activity activity, String facebookAccessToken,
                                OasisSuccessResponseCallback<FacebookSession> successResponseCallback,
                                OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("siteCode", SettingsHelper.getSiteCode());
        // The token is concatenated into the query without encoding, e.g. token abc gives
        // /facebook-join?accessToken=abc; siteCode is passed in the params map, not in the URL.
        String url = "/facebook-join?accessToken=" + facebookAccessToken;
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(
                        activity, Request.Method.GET, url, params,
                        FacebookSession.class,
                        null,
                        successResponseCallback,
                        errorResponseCallback));
    }



    /**
     * Posts only the given access token to /login/link and parses the reply as a LinkResponse.
     */
    public void linkFacebook(Activity activity, String facebookAccessToken, OasisSuccessResponseCallback<LinkResponse> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", facebookAccessToken);
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(
                        activity,
                        Request.Method.POST,
                        "/login/link",
                        params,
                        LinkResponse.class,
                        null,
                        successResponseCallback,
                        errorResponseCallback));
    }

    /**
     * Same reply type as linkFacebook, but sends no parameters.
     */
    public void unlinkFacebook(Activity activity, OasisSuccessResponseCallback<LinkResponse> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(
                        activity,
                        Request.Method.POST,
                        "/login/unlink",
                        null,
                        LinkResponse.class,
                        null,
                        successResponseCallback,
                        errorResponseCallback));
    }

    public void getFacebookWithLocation(Activity activity, String facebookAccessToken, OasisSuccessResponseCallback<FacebookWithLocation> successResponseCallback,
            OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        // Builds the query from the session's country code and the given token in that order, e.g.
        // US and t1 give /facebook-with-location?countryCode=US&accessToken=t1; neither value is
        // encoded.
        String url = "/facebook-with-location"
                + "?countryCode="
                + OasisSession.getCurrentSession().getCountryCode()
                + "&accessToken="
                + facebookAccessToken;

        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(
                        activity,
                        Request.Method.GET,
                        url,
                        null,
                        FacebookWithLocation.class,
                        null,
                        successResponseCallback,
                        errorResponseCallback)
        );
    }

}
