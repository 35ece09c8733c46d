package com.lannorio.android.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lannorio.android.OasisApplication;

/**
 * The device position as last known to the location service, for sharing the member's location.
 */
public class GPSUtility {

    /**
     * True when a location provider (GPS or network) is switched on.
     */
    public static boolean isGPS_enable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Latitude of the newest known location, 0 when none is known.
     */
    public static double getLatitude(Context context) {
        Location location = getLastLocation(context);
        return location == null ? 0 : location.getLatitude();
    }

    /**
     * Longitude of the newest known location, 0 when none is known.
     */
    public static double getLongitude(Context context) {
        Location location = getLastLocation(context);
        return location == null ? 0 : location.getLongitude();
    }

    /**
     * The newest last known location of the enabled providers, else the app's current location.
     */
    private static Location getLastLocation(Context context) {
        Location newest = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            for (String provider : locationManager.getProviders(true)) {
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        return newest != null ? newest : OasisApplication.currLocation;
    }
}
