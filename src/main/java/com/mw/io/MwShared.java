/*
 * Holds one shared, process-wide store of user profile fields, a partner name and scope-keyed
 * string maps, and turns them into JSON. The setters validate and store input, and return false
 * instead of throwing when input is rejected. In this codebase the request dispatcher calls
 * getSharedObject and merges the result into each queued request. getUserData and getSharedObject
 * rebuild their output from the current state on every call.
 */
package com.mw.io;

import android.util.Log;

import com.mw.bin.ExtensionData;
import com.mw.bin.UserData;
import com.mw.common.Constants;
import com.mw.common.UserGender;
import com.mw.utils.MwUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MwShared {

    public static final String TAG = "MwShared";
    /**
     * JSON keys used when building the shared object and its per-scope extension wrappers.
     */
    private static final String MW_FIELD_USER = "user";
    private static final String EXT = "ext";
    private static final String PARTNER_NAME = "name";
    private static final String EXT_DATA = "data";
    /**
     * To hold instance of this class
     */
    private static MwShared instance;

    /**
     * Static map from scope to key to value, created lazily by the first accepted setData call and
     * returned directly by getExtensionData.
     */
    private static Map<String, Map<String, String>> sharedData;
    private String partnerName;
    private String userGender;
    private Integer userYob;
    private String userCountryCode;
    private String userState;

    /**
     * This method returns an instance of MwShared. If an instance is already created, return that,
     * else creates a new one
     *
     * @return the instance of MwShared
     */
    public static MwShared getInstance() {
        if (instance == null) {
            synchronized (MwShared.class) {
                if (instance == null) {
                    instance = new MwShared();
                }
            }
        }
        return instance;
    }

    public String getPartnerName() {
        return partnerName;
    }

    /**
     * Setter to set the name of the partner
     *
     * @param partnerName the name of the partner
     */
    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public Boolean setData(final String scope, final String key, final Object value) {
        // Scopes listed in Constants.MW_FIELDS are refused with false, so callers cannot overwrite
        // reserved top-level fields.
        if (Constants.MW_FIELDS.contains(scope)) {
            // Restricted scope, but do not throw exception
            return false;
        }
        // The first accepted call creates both the outer map and the scope's inner map. Later
        // calls reuse an existing scope map, and a repeated key replaces the earlier value. The
        // value must not be null because its toString() result is what gets stored.
        if (sharedData == null) {
            sharedData = new HashMap<>();

            final Map<String, String> data = new HashMap<>();
            data.put(key, value.toString());
            sharedData.put(scope, data);
        } else {
            Map<String, String> data = sharedData.get(scope);
            if (data == null) {
                data = new HashMap<>();
                sharedData.put(scope, data);
            }
            data.put(key, value.toString());
        }
        return true;
    }

    public Map<String, Map<String, String>> getExtensionData() {
        return sharedData;
    }

    public Integer getUserYob() {
        return this.userYob;
    }

    public boolean setUserYob(final Integer userYob) {
        try {
            // Accepts years from 1900 up to the current year inclusive, so 1899 and next year are
            // both rejected. A null argument fails when it is unboxed, and the catch block turns
            // that into false.
            if (userYob > Calendar.getInstance().get(Calendar.YEAR) || userYob < 1900) {
                Log.w(TAG, "Invalid User Yob : " + userYob);
                return false;
            } else {
                this.userYob = userYob;
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public String getUserGender() {
        return this.userGender;
    }

    public boolean setUserGender(final UserGender userGender) {
        try {
            // Stores the enum's string value, and a null gender returns false through the catch
            // block.
            this.userGender = userGender.getValue();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public String getUserCountryCode() {
        return this.userCountryCode;
    }

    public boolean setUserCountryCode(final String userCountryCode) {
        try {
            // Matches the upper-cased input against the ISO two-letter country codes. For example,
            // "us" is stored as "US", while "USA" or null returns false.
            if (!Arrays.asList(Locale.getISOCountries()).contains(userCountryCode.toUpperCase())) {
                Log.w(TAG, "Invalid Country ISO : " + userCountryCode);
                return false;
            } else {
                this.userCountryCode = userCountryCode.toUpperCase();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public String getUserState() {
        return this.userState;
    }

    public boolean setUserState(final String userState) {
        try {
            this.userState = userState;
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public UserData getUserData() {
        // Builds a new UserData each call from the current fields. Its extension data is filled
        // only when a "user" scope exists.
        final UserData userData = new UserData();
        userData.setCountry(getUserCountryCode());
        userData.setYob(getUserYob());
        userData.setState(getUserState());
        userData.setGender(getUserGender());
        final ExtensionData extensionData = new ExtensionData();
        extensionData.setName(partnerName);
        if (sharedData != null && sharedData.get(MW_FIELD_USER) != null) {
            extensionData.setData(sharedData.get(MW_FIELD_USER));
        }

        userData.setExt(extensionData);
        return userData;
    }

    public JSONObject getSharedObject() throws JSONException {
        final JSONObject sharedObject = new JSONObject();

        // Without both a partner name and some scope data, the result is an empty JSON object.
        if (partnerName != null && sharedData != null) {
            for (Map.Entry<String, Map<String, String>> map : sharedData.entrySet()) {
                if (map.getKey().equals(MW_FIELD_USER)) {
                    sharedObject.put(MW_FIELD_USER, MwUtils.getJSONObject(getUserData()));
                } else {
                    // Any scope other than "user" becomes {"ext": {"data": {...its key/values...},
                    // "name": partnerName}} under that scope's key.
                    final JSONObject ext = new JSONObject();
                    ext.put(EXT_DATA, MwUtils.getJSONObject(map.getValue()));
                    ext.put(PARTNER_NAME, partnerName);
                    final JSONObject scoped = new JSONObject().put(EXT, ext);
                    sharedObject.put(map.getKey(), scoped);
                }
            }
        }

        return sharedObject;
    }
}
