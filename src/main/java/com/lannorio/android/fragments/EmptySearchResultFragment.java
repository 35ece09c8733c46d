/*
 * Shows the empty search-results screen with a banner ad, built from the current member's derived
 * gender and birth date. onCreateView builds either an untargeted request or a targeted one and
 * loads it. Pause, resume and destroy are forwarded to the ad view.
 */
package com.lannorio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.inmobi.InMobiAdapter;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.Member;
import com.lannorio.android.utilities.AdHelper;
import com.lannorio.android.utilities.Log;

import java.util.Date;

public class EmptySearchResultFragment extends BaseFragment {
	
	private static final String TAG = EmptySearchResultFragment.class
			.getSimpleName();
	
	private PublisherAdView adsView;
	private PublisherAdRequest adRequest;

	public static EmptySearchResultFragment newInstance() {
		return new EmptySearchResultFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_empty_search, null);
		if (adsView != null) {
			adsView.destroy();
		}
		adsView = (PublisherAdView) v.findViewById(R.id.ads);
		
		Member _member = OasisSession.getCurrentSession().getCurrentMember();
		int age = AdHelper.getAge(_member);
		// The birth date is derived from the computed age, not read from the member directly.
		Date dob = AdHelper.getDobFromAge(age);
		int gender = AdHelper.getGender(_member);
		
		Bundle extras = new Bundle();
		// The InMobi extras always carry this fixed AGE string, whatever the member's computed
		// age.
		extras.putString("AGE", "BETWEEN_25_AND_34");
		
		// A gender of 0 makes the request untargeted, dropping birthday and extras.
		if (gender == 0) {
			adRequest = new PublisherAdRequest.Builder().build();
			Log.i(TAG, "AD TARGETING FAILED");
		} else {
			
			// Instantiate a PublisherAdRequest.Builder.
			adRequest = new PublisherAdRequest.Builder().setGender(gender)
					.setBirthday(dob)
					.addNetworkExtrasBundle(InMobiAdapter.class, extras)
					.build();
			Log.i(TAG, "AD REQUEST WITH TARGETING");
		}

		adsView.loadAd(adRequest);
		return v;
	}

	@Override
	public void onDestroy() {
		// The last ad view is destroyed in onDestroy; one replaced by a new view is destroyed in
		// onCreateView.
		if (adsView != null) {
			adsView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adsView != null) {
			adsView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (adsView != null) {
			adsView.resume();
		}
		super.onResume();
	}

	@Override
	public String getTitle() {
		return getString(R.string.navigation_search);
	}
}
