/*
 * Nearby-people screen built on the shared mini-profile fragment. It supplies NearbyStore, the
 * "/nearby" path, a title and an empty-list text, and sends the current location as request
 * parameters. Fetching depends on OasisApplication.currLocation: with no location, getParameters
 * returns null and doFetch does nothing. The instance is retained across configuration changes.
 */
package com.lannorio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.services.MiniProfileStore;
import com.lannorio.android.services.NearbyStore;

import java.util.HashMap;
import java.util.Map;

public class NearbyFragment extends OasisMiniProfileFragment {
	
	private final static String TAG = NearbyFragment.class.getSimpleName();
	private final static String sPath = "/nearby";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		return view;
	}

	@Override
	protected MiniProfileStore getMiniProfileStore() {
		return NearbyStore.get(getActivity());
	}

	@Override
	protected String getPath() {
		return sPath;
	}

	@Override
	public String getTitle() {
		return getString(R.string.navigation_nearby);
	}

	/**
	 * Copies latitude and longitude from the shared currLocation into a new map on each call;
	 * returns null when no location is known.
	 */
	@Override
	protected Map<String, Object> getParameters() {
		Map<String, Object> parameters = null;
		if (OasisApplication.currLocation == null) {
			
		} else {
			parameters = new HashMap<String, Object>();
			parameters.put("latitude", OasisApplication.currLocation.getLatitude());
			parameters.put("longitude", OasisApplication.currLocation.getLongitude());
		}
		return parameters;
	}

	@Override
	protected String getEmptyText() {
		return getString(R.string.nearby_empty);
	}

	/**
	 * Overrides the base fetch so it runs only when a location is known. The steps signal that
	 * loading started, show the pull-to-refresh spinner, clear the store's mini-profile cache and
	 * then request ids, in that order.
	 */
	@Override
	protected void doFetch() {
		if (OasisApplication.currLocation != null) {
			fragmentDidStartLoading();
			mPullToRefreshLayout.setRefreshing(true);
			mMiniProfileStore.clearMiniProfileCache();
	        fetchMiniProfileIds();
		}
	}
}
