/*
 * Gets a push registration token on an IntentService worker thread and hands it to the session and
 * the backend. A token passed in the intent is used as is; otherwise one is requested from
 * Google's InstanceID for the configured sender id. The token goes to the server through
 * PushNotificationService. Only the success callback stores the id, member id and app version in
 * the default shared preferences. The SENT_TOKEN_TO_SERVER flag records whether the token step
 * finished without an IOException.
 */
package com.lannorio.android.systemservices;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.services.PushNotificationService;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RegistrationIntentService extends IntentService {

    public static final String TAG = "RegIntentService";

    private static final String[] TOPICS = {"global"};

    public static final String EXTRA_REG_ID = "EXTRA.REG_ID.OASIS";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        InstanceID instanceID = InstanceID.getInstance(this);
        String token = null;
        try {
            String oasisRegId = null;
            if(intent.hasExtra(EXTRA_REG_ID)){
                oasisRegId = intent.getExtras().getString(EXTRA_REG_ID);
            }

            // TextUtils.isEmpty covers both a missing extra (null) and an empty string, so either
            // one falls back to requesting a fresh token with the scope GCM.
            if(TextUtils.isEmpty(oasisRegId)){
                token = instanceID.getToken(SettingsHelper.getGcmSenderId(),
                        "GCM", null);
            }else{
                token = oasisRegId;
            }
            // save token
            OasisSession.getCurrentSession().setRegistrationId(token);
            sendRegistrationToServer(token);

            // records whether the token has been sent to the server
            sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", true).apply();

        } catch (IOException e) {
            e.printStackTrace();
            sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", false).apply();
        }

    }

    private void sendRegistrationToServer(final String regId) {
        Map<String, String> params = new HashMap<>();
        params.put("registrationId", regId);
        PushNotificationService.get().registerPush(null, params, new OasisSuccessResponseCallback<String>() {
            @Override
            public void onSuccessResponse(String response) {
                // save id to preferences also
                storeRegistrationId(regId);
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse response) {
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return true;
            }
        });
    }

    /**
     * Writes the id together with OasisApplication.memberId and the current app version under
     * fixed keys in the default preferences. apply writes asynchronously, so the callback thread
     * is not blocked.
     */
    private void storeRegistrationId(String registrationId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int appVersion = OasisApplication.getVersion();
        Log.e(TAG, "Saving regId on app version: "
                + appVersion + " for member: " + OasisApplication.memberId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId);
        editor.putString("member_id", OasisApplication.memberId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }
}
