/*
 * Wraps each account-settings call to the server as one method that builds a Gson-backed request
 * through the shared VolleyClient and enqueues it tagged with this service's single instance.
 * Reads use GET and pass a model class, so the success callback receives that type. Most writes
 * use the shorter overload that sends a parameter map with PUT, POST or DELETE, and their
 * callbacks are typed to JSONObject or String. Every request carries the same tag, so
 * cancelRequests drops all of them at once. Results and failures arrive only through the two
 * callbacks passed in; every method returns void and keeps no state.
 */
package com.lannorio.android.services;

import android.app.Activity;

import com.android.volley.Request;
import com.lannorio.android.models.settings.GetAlertSettings;
import com.lannorio.android.models.settings.GetEmail;
import com.lannorio.android.models.settings.GetEmailNotificationSettings;
import com.lannorio.android.models.settings.GetPrivacySetting;
import com.lannorio.android.models.settings.GetPushNotifications;
import com.lannorio.android.models.settings.ResendEmail;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.Map;

import org.json.JSONObject;

public class SettingsService {

    private static final String TAG = SettingsService.class.getSimpleName();
    /**
     * Lazily created single instance; it is also the tag on every request, so cancelling by it
     * covers all calls made through this class.
     */
    private static SettingsService sSettingsService;

    /**
     * Private so that get() is the only way to obtain the service.
     */
    private SettingsService() {

    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static SettingsService get() {
        if (sSettingsService == null) {
            sSettingsService = new SettingsService();
        }
        return sSettingsService;
    }

    /**
     * Cancels every queued request tagged with this instance, which covers the calls made by all
     * methods below.
     */
    public void cancelRequests() {
        VolleyClient.getInstance().cancelRequestsWithTag(this);
    }

    /**
     * GET with no request body; GetEmail.class is passed so the response reaches the success
     * callback as a GetEmail.
     */
    public void getEmail(Activity activity, Map<String, Object> params,
                         OasisSuccessResponseCallback<GetEmail> successResponseCallback,
                         OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.GET, "/settings/email", null, GetEmail.class, null,
                        successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * Sends the new email fields in params with PUT to the same path getEmail reads; this overload
     * takes no model class, so the success callback is typed to JSONObject.
     */
    public void updateEmail(Activity activity, Map<String, String> params,
                            OasisSuccessResponseCallback<JSONObject> successResponseCallback,
                            OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.PUT, "/settings/email", params,
                        successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * Asks the server to send the verification email again by a plain GET; the reply is converted
     * to ResendEmail.
     */
    public void resendVerificationEmail(Activity activity,
                                        OasisSuccessResponseCallback<ResendEmail> successResponseCallback,
                                        OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.GET, "/settings/resendemail", null,
                        ResendEmail.class, null, successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * Changes the password with PUT on the member path rather than under settings; the success
     * callback is typed to String.
     */
    @SuppressWarnings("unchecked")
    public void updatePassword(Activity activity, Map<String, String> params,
                               OasisSuccessResponseCallback<String> successResponseCallback,
                               OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.PUT, "/member/password", params,
                        successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * Posts the given parameters to the "/roaming" path.
     */
    @SuppressWarnings("unchecked")
    public void sendGPS(Activity activity, Map<String, String> params,
                        OasisSuccessResponseCallback<String> successResponseCallback,
                        OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.POST, "/roaming", params,
                        successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * Uses the same "/roaming" path as sendGPS, but with DELETE.
     */
    @SuppressWarnings("unchecked")
    public void disalbeRoaming(Activity activity, Map<String, String> params,
                               OasisSuccessResponseCallback<String> successResponseCallback,
                               OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.DELETE, "/roaming", params,
                        successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * Reads privacy settings from the settings path; the write that goes back to this same path is
     * updatePrivacySettings, not updatePrivacy.
     */
    public void getPrivacySettings(Activity activity,
                                   OasisSuccessResponseCallback<GetPrivacySetting> successResponseCallback,
                                   OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.GET, "/settings/privacy", null,
                        GetPrivacySetting.class, null, successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * GET on the notification path; updateEmailNotificationSettings writes back to this same path
     * with PUT.
     */
    public void getEmailNotificationSettings(Activity activity,
                                             OasisSuccessResponseCallback<GetEmailNotificationSettings> successResponseCallback,
                                             OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.GET, "/settings/notification", null,
                        GetEmailNotificationSettings.class, null, successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * Reads alert settings into GetAlertSettings; updateAlertNotificationSettings sends the same
     * model type back to this path.
     */
    public void getAlertNotificationSettings(Activity activity,
                                             OasisSuccessResponseCallback<GetAlertSettings> successResponseCallback,
                                             OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.GET, "/settings/alertjson", null,
                        GetAlertSettings.class, null, successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * Fetches push settings for one device: the registration id is appended to the URL exactly as
     * given, so id abc gives /android/push?registrationId=abc.
     */
    public void getPushNotificationSettings(Activity activity, String registrationId,
                                            OasisSuccessResponseCallback<GetPushNotifications> successResponseCallback,
                                            OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.GET, "/android/push?registrationId=" + registrationId, null,
                        GetPushNotifications.class, null, successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * Unlike the other writes, this sends a model object rather than a map as the body and uses
     * the overload with a response class, so the success callback receives the server's
     * GetAlertSettings.
     */
    public void updateAlertNotificationSettings(Activity activity, GetAlertSettings getAlertSettings,
                                                OasisSuccessResponseCallback<GetAlertSettings> successResponseCallback,
                                                OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.PUT, "/settings/alertjson", getAlertSettings,
                        GetAlertSettings.class, null, successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * Params is a Map<String, Object> here, so its values need not be strings, unlike the maps
     * taken by the other writes in this class.
     */
    public void updateEmailNotificationSettings(Activity activity, Map<String, Object> params,
                                                OasisSuccessResponseCallback<JSONObject> successResponseCallback,
                                                OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.PUT, "/settings/notification", params,
                        successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * PUT on the android privacy path; updatePrivacySettings targets the settings privacy path
     * instead, so the two methods reach different endpoints.
     */
    public void updatePrivacy(Activity activity, Map<String, String> params,
                              OasisSuccessResponseCallback<JSONObject> successResponseCallback,
                              OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.PUT, "/android/privacy", params,
                        successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * PUT on the android sleep path with the given params; the success callback is typed to
     * JSONObject.
     */
    public void updateSilentMode(Activity activity, Map<String, String> params,
                                 OasisSuccessResponseCallback<JSONObject> successResponseCallback,
                                 OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.PUT, "/android/sleep", params,
                        successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * PUT on the same settings privacy path that getPrivacySettings reads.
     */
    public void updatePrivacySettings(Activity activity, Map<String, String> params,
                                      OasisSuccessResponseCallback<JSONObject> successResponseCallback,
                                      OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.PUT, "/settings/privacy", params,
                        successResponseCallback, oasisErrorResponseCallback));

    }



    /**
     * Deactivates the account by PUT to the member suspend path; the success callback is typed to
     * String.
     */
    public void deactivate(Activity activity, Map<String, String> params,
                           OasisSuccessResponseCallback<String> successResponseCallback,
                           OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.PUT, "/member/suspend", params,
                        successResponseCallback, oasisErrorResponseCallback));

    }

}
