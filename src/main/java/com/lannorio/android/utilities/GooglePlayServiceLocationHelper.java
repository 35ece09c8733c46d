package com.lannorio.android.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one location fix as soon as it is created and passes it to the callback on the main
 * thread: the newest last known location of the enabled providers, else a single update. The
 * callback gets null when location is off or no fix arrives within the timeout. It works on the
 * framework's LocationManager (play-services-location is not used).
 */
public class GooglePlayServiceLocationHelper {

    private static final String TAG = "GooglePlayServiceLocationHelper";
    private static final long TIMEOUT_MILLISECONDS = 15000;

    public interface OasisGooglePlayServiceLocationCallback {
        void didFetchLocationFromGooglePlayService(Location location);
    }

    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OasisGooglePlayServiceLocationCallback mCallback;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "no location fix before the timeout");
            deliver(null);
        }
    };

    public GooglePlayServiceLocationHelper(Context context, OasisGooglePlayServiceLocationCallback callback) {
        mCallback = callback;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = getEnabledProviders();
        final Location lastLocation = getLastKnownLocation(providers);
        if (lastLocation != null || providers.isEmpty()) {
            // Posted, so the caller has its helper in hand before the callback runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(lastLocation);
                }
            });
            return;
        }

        try {
            for (String provider : providers) {
                mLocationManager.requestSingleUpdate(provider, mLocationListener, Looper.getMainLooper());
            }
            mHandler.postDelayed(mTimeout, TIMEOUT_MILLISECONDS);
        } catch (SecurityException e) {
            Log.e(TAG, "no permission for location updates");
            mHandler.post(mTimeout);
        }
    }

    /**
     * True when the device has a location service to ask.
     */
    public static boolean servicesConnected(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null;
    }

    /**
     * Stops waiting for a fix; the callback is not called after this.
     */
    public void onDestroy() {
        mCallback = null;
        stopUpdates();
    }

    private void deliver(Location location) {
        OasisGooglePlayServiceLocationCallback callback = mCallback;
        mCallback = null;
        stopUpdates();
        if (callback != null) {
            callback.didFetchLocationFromGooglePlayService(location);
        }
    }

    private void stopUpdates() {
        mHandler.removeCallbacks(mTimeout);
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    private List<String> getEnabledProviders() {
        List<String> providers = new ArrayList<>();
        if (mLocationManager == null) {
            return providers;
        }
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        return providers;
    }

    private Location getLastKnownLocation(List<String> providers) {
        Location newest = null;
        for (String provider : providers) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                Log.e(TAG, "no permission for the last known location");
            }
        }
        return newest;
    }
}
