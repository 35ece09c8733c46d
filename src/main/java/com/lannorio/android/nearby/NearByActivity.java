/*
 * Screen that hosts a NearbyFragment inside the activity_matches layout and gives BaseActivity the
 * nearby title resource.
 */
package com.lannorio.android.nearby;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;

public class NearByActivity extends BaseActivity {

	private static final String TAG = "NearByActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_matches);
		
    	// The fragment is looked up by tag first. When the activity is recreated and the fragment
    	// manager has already restored the fragment, a second copy is then not added on top of it.
    	NearbyFragment mNearbyFragment =
                (NearbyFragment) getSupportFragmentManager().findFragmentByTag(NearbyFragment.FRAGMENT_TAG);
    	
        if (mNearbyFragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.layout_fragment , NearbyFragment.getInstance(), NearbyFragment.FRAGMENT_TAG);
            transaction.commit();
        }
	}

	@Override
	protected int getTitleRes() {
		return R.string.navigation_nearby;
	}
}
