/*
 * Lists member mini profiles near the device by passing latitude and longitude to the mini-profile
 * base fragment's fetch. fetchIds first checks that GPS is on. With no fix cached in the shared
 * static OasisApplication.currLocation, it starts a Play Services location helper and resumes the
 * fetch from the location callback, which stores the fix for later calls. Member ids come from the
 * NearbyStore singleton, and the request path is /nearby.
 */
package com.lannorio.android.nearby;

import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.services.stores.BaseStore;
import com.lannorio.android.services.stores.NearbyStore;
import com.lannorio.android.utilities.GPSUtility;
import com.lannorio.android.utilities.GooglePlayServiceLocationHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyFragment extends OasisMiniProfileFragment
        implements GooglePlayServiceLocationHelper.OasisGooglePlayServiceLocationCallback {
    private static final String TAG = "NearbyFragment";
    private static final String sPath = "/nearby";
    public static final String FRAGMENT_TAG = "NEAR_BY_FRAGMENT_TAG";

    private GooglePlayServiceLocationHelper mLocationHelper;

    public static NearbyFragment getInstance() {
        return new NearbyFragment();
    }

    public NearbyFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, including mLocationHelper, survives configuration changes instead of being
        // rebuilt; the helper itself is still released along with the view.
        setRetainInstance(true);
    }
    
    @Override
	public void onDestroyView() {
    	super.onDestroyView();
    	// Destroying and nulling the helper ties its lifetime to the view; a later fetchIds with
    	// no cached location creates a new one.
    	if (mLocationHelper != null) {
    		mLocationHelper.onDestroy();
    		mLocationHelper = null;
    	}
    }

    @Override
    public String getTitle() {
        return getString(R.string.navigation_nearby);
    }

    @Override
    protected Map<String, Object> getParameters() {
        // If location is still null, query cannot be done.
        if (OasisApplication.currLocation == null) {
            return null;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("latitude", OasisApplication.currLocation.getLatitude());
        params.put("longitude", OasisApplication.currLocation.getLongitude());
        return params;
    }

    @Override
    protected List<String> getMemberIds() {
        return getStore().getMemberIds();
    }

    @Override
    protected void fetchIds() {
        if(GPSUtility.isGPS_enable(getActivity())) {
            if(OasisApplication.currLocation== null) {
            	// Nothing is requested here. super.fetchIds runs only once the helper reports back
            	// through didFetchLocationFromGooglePlayService.
            	mLocationHelper = new GooglePlayServiceLocationHelper(getActivity(),this);
			} else {
				super.fetchIds();
			}
        } else {
			// With GPS off, the list is shown empty and a toast asks the user to enable it; no
			// location is requested.
			showEmptyView(true);
	        Toast.makeText(getActivity(), getString(R.string.nearby_enable_message), Toast.LENGTH_SHORT).show();
		}
    }

	@Override
	public void didFetchLocationFromGooglePlayService(Location location) {
		// The fix is cached globally, so later fetches skip the helper while currLocation stays
		// set, and getParameters can now build the latitude and longitude map.
		OasisApplication.currLocation = location;
		super.fetchIds();
	}

    @Override
    protected BaseStore getStore() {
        return NearbyStore.get();
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.nearby_empty);
    }

    @Override
    protected String getPath() {
        return sPath;
    }
}
