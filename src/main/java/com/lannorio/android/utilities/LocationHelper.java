/*
 * Performs a one-shot asynchronous location lookup with a 20-second timeout. The constructor
 * records whether the GPS and network providers are enabled; requestAsyncLocation stores the
 * callback, asks for a single GPS fix on the calling thread's looper and schedules a timeout task.
 * A GPS fix goes through didGotLocation, which cancels the timer and delivers the result; the
 * timeout instead falls back to the newer of the last known GPS and network fixes, or reports
 * FAILURE_CODE_TIMEOUT. Both paths take and clear the callback under the instance lock, so at most
 * one of them delivers it for a request.
 */
package com.lannorio.android.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * This LocationHelper is get the last known location based provider, network or gps.
 *
 */
public class LocationHelper {

	private final static String TAG = "LocationHelper";
	
	public interface OasisLocationCallback {
		/**
		 * the FAILED CODE to define the callback fail
		 */
		static final int FAILURE_CODE_LOCATION_SERVICE_DISABLED = 0;
		static final int FAILURE_CODE_TIMEOUT = 1;

		/**
		 * 
		 * @param location
		 *            getLatitude & getLongtitude
		 */
		void didReceiveLocation(final Location location);

		void failedToReceiveLocation(final int failureCode);

	}

	private Timer mTimer;
	private Context mContext;
	private LocationManager mLocationManager;
	// flags for GPS status
    private boolean mIsGpsEnabled = false;
    // flag for network status
    private boolean mIsNetworkEnabled = false;
	private OasisLocationCallback mOasisLocationListener;
	/**
	 * Delay before GetLastLocationTask runs, in milliseconds (20 seconds).
	 */
	private static final int TIMEOUT_MILLISECOND = 20000;

    public LocationHelper(Context inContext) {
		this.mContext = inContext;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // getting GPS status
        mIsGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // getting network status
        mIsNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

	/**
	 * Returns false without calling the callback when the constructor found both providers
	 * disabled.
	 */
	public boolean requestAsyncLocation(OasisLocationCallback mListener) {
		this.mOasisLocationListener = mListener;

        if (mIsGpsEnabled || mIsNetworkEnabled) {
            if (mIsGpsEnabled) {
                // Only GPS gets a live single-update request; the network provider contributes
                // only its last known fix in the timeout fallback.
                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mGpsLocationListener, Looper.myLooper());
            }

            // Cancels any earlier timer so only one timeout is pending per helper.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.schedule(new GetLastLocationTask(), TIMEOUT_MILLISECOND); //After specify millisecond we stop requesting the Location

            return true;
        } else {
            Log.d(TAG, "Location Service not available");

            return false;
        }
	}

    // define the LocationListener
    private LocationListener mGpsLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            didGotLocation(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "onStatusChanged : provider " + provider + " " + status + " " + extras.toString());
        }

        // These flags are read again by the timeout fallback to decide which last known fixes to
        // query.
        public void onProviderEnabled(String provider) {
            mIsGpsEnabled = true;
        }

        public void onProviderDisabled(String provider) {
            mIsGpsEnabled = false;
        }
    };
    private LocationListener mNetworkLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            didGotLocation(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "onStatusChanged : provider " + provider + " " + status + " " + extras.toString());
        }

        public void onProviderEnabled(String provider) {
            mIsNetworkEnabled = true;
        }

        public void onProviderDisabled(String provider) {
            mIsNetworkEnabled = false;
        }
    };


	/**
	 * Synchronized on the same instance lock as the timeout block, so delivery and clearing of the
	 * callback cannot interleave with it.
	 */
	public synchronized void didGotLocation(Location location) {
		mTimer.cancel();

		if (mOasisLocationListener != null) {
			mOasisLocationListener.didReceiveLocation(location);
			mOasisLocationListener = null;
		}

        // remove request
        mLocationManager.removeUpdates(mGpsLocationListener);
        mLocationManager.removeUpdates(mNetworkLocationListener);
        Log.e(TAG, location.toString());
	}

	class GetLastLocationTask extends TimerTask {
		@Override
		public void run() {
			// The TimerTask runs on the Timer's background thread; posting to the main looper
			// moves the fallback and the callback onto the main thread.
			Handler handler = new Handler(mContext.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
                    Log.w(TAG, "request location timeout");
                    // remove update
                    mLocationManager.removeUpdates(mGpsLocationListener);
                    mLocationManager.removeUpdates(mNetworkLocationListener);

                    final OasisLocationCallback listener;
                    // Taking and clearing the callback under the lock ensures a fix that already
                    // went through didGotLocation leaves nothing to deliver here.
                    synchronized (LocationHelper.this) {
                        mTimer.cancel();
                        listener = mOasisLocationListener;
                        mOasisLocationListener = null;
                    }
                    if (listener == null) {
                        return;
                    }

                    Location gpsLoc = null;
                    Location networkLoc = null;
                    if (mIsGpsEnabled) {
                        gpsLoc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    if (mIsNetworkEnabled) {
                        networkLoc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    // if there are both types of locations returned, return the most recent one
                    if (gpsLoc != null && networkLoc != null) {
                        // The newer fix wins by its UTC time in milliseconds; on equal times the
                        // network fix is returned.
                        if (gpsLoc.getTime() > networkLoc.getTime()) {
                            listener.didReceiveLocation(gpsLoc);
                        } else {
                            listener.didReceiveLocation(networkLoc);
                        }
                        return;

                    // otherwise only return avaiable one
                    } else if (gpsLoc != null) {
                        listener.didReceiveLocation(gpsLoc);
                        return;
                    } else if (networkLoc != null) {
                        listener.didReceiveLocation(networkLoc);
                        return;
                    } else {
                        // both don't return any location
                        listener.failedToReceiveLocation(OasisLocationCallback.FAILURE_CODE_TIMEOUT);
                    }
				}
			});
		}
	}
}
