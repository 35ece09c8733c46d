package com.mw.data.device;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This class is responsible for fetching device information.
 */

public class DeviceData {

    /**
     * Defines the constant for Tag
     */
    private static final String TAG = "DeviceData";

    /**
     * This method fetches phone tablet type
     *
     * @param context the context
     * @return the phone type
     */
    public String getPhoneType(final Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no telephony radio reports PHONE_TYPE_NONE and is labelled "Tablet";
        // anything else is labelled "Phone".
        return (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? "Tablet" : "Phone";
    }

    /**
     * This method fetches device model name
     *
     * @param context the context
     * @return the model name
     */
    public String getModelName(final Context context) {
        return Build.MODEL;
    }

    /**
     * This method fetches Android OS version
     *
     * @return the OS version
     */
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * This method fetches user agent
     *
     * @return the user agent
     */
    public String getUserAgent() {
        return System.getProperty("http.agent");
    }

    /**
     * This method fetches the languages
     *
     * @return the list of languages
     */
    public List<String> getDisplayLanguages() {
        // A set is used so that the app locale and the system locale give a single entry when they
        // are equal.
        final Set<String> languages = new HashSet<>();
        // Locale names use underscores, e.g. "en_US"; they are rewritten with hyphens to give
        // "en-US".
        final String locale = Locale.getDefault().toString().replaceAll("_", "-");
        languages.add(locale);
        final String systemLocale = Resources.getSystem().getConfiguration().locale.toString().replaceAll("_", "-");
        languages.add(systemLocale);
        return new ArrayList<>(languages);
    }

    /**
     * This method fetches the manufacturer
     *
     * @param context the context
     * @return the manufacturer
     */
    public String getManufacturer(final Context context) {
        return Build.MANUFACTURER;
    }

    /**
     * This method fetches the Device Name
     *
     * @param context the context
     * @return the Device Name
     */
    public String getDeviceName(final Context context) {
        final String manufacturer = getManufacturer(context);
        final String model = Build.MODEL;
        // If the model already begins with the manufacturer, only the upper-cased model is
        // returned, so the name is not doubled; otherwise the result is e.g. "SAMSUNG SM-G960F".
        return model.startsWith(manufacturer)
                ? model.toUpperCase()
                : manufacturer.toUpperCase() + " " + model;
    }

    /**
     * This method fetches the advertising id
     *
     * @param context the context
     * @return the advertising id
     */
    public String getIfa(final Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This call must run off the main thread; on the main thread it throws, and the catch
            // below then logs that failure.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "GooglePlayServicesNotAvailableException:", e);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(TAG, "GooglePlayServicesRepairableException:", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException:", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
        if (adInfo != null) {
            try {
                return adInfo.getId();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // Null means no advertising id could be read, whether Play Services are missing or the
        // call failed.
        return null;
    }

    /**
     * This method fetches Do Not Track (DNT)
     *
     * @param context the context
     * @return the integer value of the DNT
     */
    public Integer getDnt(final Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                // The result is 1 when limit ad tracking is on and 0 when it is off.
                return (adInfo.isLimitAdTrackingEnabled() == false) ? 0 : 1;
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "GooglePlayServicesNotAvailableException:", e);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(TAG, "GooglePlayServicesRepairableException:", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException:", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
        // Null is returned when the setting could not be read, which is distinct from 0.
        return null;
    }
}
