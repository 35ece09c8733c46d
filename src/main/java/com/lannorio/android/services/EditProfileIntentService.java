/*
 * Background IntentService that turns one key/value pair from its start intent into a one-entry
 * map and hands it to FullProfileService.updateProfile as a profile update, with no activity and
 * no callbacks.
 */
package com.lannorio.android.services;

import android.app.IntentService;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class EditProfileIntentService extends IntentService {

    private static final String TAG = "EditProfileIntentService";
    public static final String
            EXTRA_PARAM_KEY = "com.lannorio.edit.param.key",
            EXTRA_PARAM_VALUE = "com.lannorio.edit.param.value";

    public EditProfileIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // gather extras
        String key = intent.getStringExtra(EXTRA_PARAM_KEY);
        String value = intent.getStringExtra(EXTRA_PARAM_VALUE);
        // fill in map
        Map<String, Object> params = new HashMap<>();
        // A missing extra yields null for the key or the value; HashMap accepts both, so the map
        // still holds one entry.
        params.put(key, value);
        // call service
        FullProfileService.getInstance().updateProfile(null, params, null, null);
    }
}
