package com.mw.data.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * This class responsible for fetching the address details based on the latitude and longitude
 *
 */
public class AddressProcessor {

    /**
     * Defines the constant for Tag
     */
    public static final String TAG = "AddressProcessor";
    /**
     * To hold the context
     */
    private final Context context;

    /**
     * Constructor
     *
     * @param context the context
     */
    public AddressProcessor(Context context) {
        this.context = context;
    }

    /**
     * This method fetches address based on the latitude and longitude
     * It returns some of the address elements like city, state, country and zip
     *
     * @param latitude  the lat
     * @param longitude the lon
     * @return the address bean otherwise NULL
     */
    public MwAddressBean getAddressFromLocation(double latitude, double longitude) {
        // Locale.ENGLISH keeps the returned place names in English whatever the device language
        // is.
        Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
        try {
            // Only the single best match is asked for; this call can block on a network lookup.
            List<Address> address = geocoder.getFromLocation(latitude, longitude, 1);
            if (address != null && address.size() > 0) {
                final Address addr = address.get(0);

                final MwAddressBean mwAddress = new MwAddressBean();

                mwAddress.setCity(addr.getLocality());
                mwAddress.setState(addr.getAdminArea());
                // The country is stored as its code rather than its full name.
                mwAddress.setCountry(addr.getCountryCode());
                mwAddress.setZip(addr.getPostalCode());

                return mwAddress;
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException:", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
        // Null covers three cases: no match, an IOException from the geocoder service, and any
        // other failure.
        return null;
    }
}
