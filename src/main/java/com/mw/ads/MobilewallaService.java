package com.mw.ads;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.mw.data.MWDeviceData;
import com.mw.data.connection.NetworkConnection;
import com.mw.data.device.DeviceData;
import com.mw.data.location.AddressProcessor;
import com.mw.dispatcher.RequestDispatcher;
import com.mw.io.MwShared;

/**
 * Collects the device data once per start and sends it, with the data the partner shared, to the
 * collection service. Started with the extras "api_token" (the private key) and "partner_name"
 * (the account id).
 */
public class MobilewallaService extends IntentService {

    /**
     * Defines the constant for Tag
     */
    private static final String TAG = "MobilewallaService";

    public static final String EXTRA_API_TOKEN = "api_token";
    public static final String EXTRA_PARTNER_NAME = "partner_name";

    public MobilewallaService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String apiToken = intent.getStringExtra(EXTRA_API_TOKEN);
        final String partnerName = intent.getStringExtra(EXTRA_PARTNER_NAME);
        MwShared.getInstance().setPartnerName(partnerName);

        final RequestDispatcher requestDispatcher = RequestDispatcher.getInstance();
        requestDispatcher.addRequest(collectDeviceData());
        final int status = requestDispatcher.sendRequests(partnerName, apiToken);
        Log.d(TAG, "send status: " + status);
    }

    /**
     * This method collects the device data; it runs off the main thread, as the advertising id
     * and the address look-up need
     *
     * @return the device data
     */
    private MWDeviceData collectDeviceData() {
        final DeviceData deviceData = new DeviceData();
        final MWDeviceData mwDeviceData = new MWDeviceData();
        mwDeviceData.setIfa(deviceData.getIfa(this));
        mwDeviceData.setDnt(deviceData.getDnt(this));
        mwDeviceData.setUa(deviceData.getUserAgent());
        mwDeviceData.setIp(new NetworkConnection().getIPAddress(true));
        mwDeviceData.setMake(deviceData.getManufacturer(this));
        mwDeviceData.setModel(deviceData.getModelName(this));
        mwDeviceData.setDeviceName(deviceData.getDeviceName(this));
        mwDeviceData.setOs("Android");
        mwDeviceData.setOsv(deviceData.getOsVersion());
        mwDeviceData.setDeviceType(deviceData.getPhoneType(this));
        mwDeviceData.setLanguages(deviceData.getDisplayLanguages());

        final Location location = getLastLocation();
        if (location != null) {
            mwDeviceData.setLat(location.getLatitude());
            mwDeviceData.setLon(location.getLongitude());
            mwDeviceData.setGeo(new AddressProcessor(this).getAddressFromLocation(location.getLatitude(), location.getLongitude()));
        }
        mwDeviceData.setTimestamp(System.currentTimeMillis());
        return mwDeviceData;
    }

    /**
     * This method fetches the last location any app received, without asking for a new one
     *
     * @return the location, or null if none is known or location may not be read
     */
    private Location getLastLocation() {
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        try {
            return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException:", e);
        }
        return null;
    }
}
