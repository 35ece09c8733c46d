package com.lannorio.android.activities.membership;

import android.content.Intent;
import android.os.Bundle;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.activities.adapter.LocationItem;
import com.lannorio.android.fragments.LocationFragment;
import com.lannorio.android.utilities.LookupHelper;

/**
 * The join flow's location step: the location picker of LocationFragment, starting at the country
 * of the device's address; the chosen country, region and place go back as EXTRA_LOCATION_ITEM.
 */
public class JoinStep2Activity extends BaseActivity {

    public static final int RESULT_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            LocationFragment fragment = LocationFragment.getInstance();
            Bundle bundle = new Bundle();
            bundle.putInt(LocationFragment.EXTRA_COUNTRY, OasisSession.getCurrentSession().getCountryId());
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment).commit();
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.update_seeking_location;
    }

    public void onLocationChosen(String countryId, String countryCode, LocationItem item) {
        LocationItem location = item != null ? item : new LocationItem();
        location.countryId = countryId;
        location.countryCode = countryCode;
        location.countryName = LookupHelper.getCountryIdNameMap().get(countryId);
        setResult(RESULT_OK, new Intent().putExtra("EXTRA_LOCATION_ITEM", location));
        finish();
    }
}
