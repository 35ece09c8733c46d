/*
 * Configures the shared mini-profile list screen for maybes. It gives the base fragment the
 * request path, the query parameters, the empty-list text and MaybesStore as its data source, and
 * the store supplies the member ids shown. Instances come from getInstance and are not retained
 * across activity recreation.
 */
package com.lannorio.android.maybes;

import android.os.Bundle;

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.services.stores.BaseStore;
import com.lannorio.android.services.stores.MaybesStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaybesFragment extends OasisMiniProfileFragment {
	public static final String FRAGMENT_TAG = "MAYBES_FRAGMENT_TAG";

	private static final String TAG = "MaybesFragment";
	private static final String sPath = "/maybe";

	private boolean mHasPrimaryImage = false;
	private boolean mIsOnline = false;

	public static MaybesFragment getInstance() {
		return new MaybesFragment();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(false);
	}
	
	@Override
	protected String getPath() {
		return sPath;
	}
	
	@Override
	protected Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<>();
		// String.valueOf turns each flag into "true" or "false". Both fields start false and
		// nothing in this class changes them, so the parameters hold primary=false and
		// online=false.
		parameters.put("primary", String.valueOf(mHasPrimaryImage));
		parameters.put("online", String.valueOf(mIsOnline));
		return parameters;
	}
	
	@Override
	protected List<String> getMemberIds() {
		return getStore().getMemberIds();
	}
	
	@Override
	protected BaseStore getStore() {
		return MaybesStore.get();
	}
	
	@Override
	public String getTitle() {
		return null;
	}
	
	@Override
	protected String getEmptyText() {
		return getResources().getString(R.string.likes_my_maybes_none);
	}
	
	@Override
	protected void refreshFullProfiles() {
		// Passes the inherited fullProfiles collection and the store's current member ids to
		// MaybesStore.removeUnusedFullProfiles.
		MaybesStore.removeUnusedFullProfiles(fullProfiles, MaybesStore.get().getMemberIds());
	}
}
