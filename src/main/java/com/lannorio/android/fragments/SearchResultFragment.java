package com.lannorio.android.fragments;

import android.support.v4.app.Fragment;

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.services.stores.BaseStore;
import com.lannorio.android.services.stores.SearchStore;

import java.util.List;
import java.util.Map;

/**
 * The grid of members found by the last search, asked again under "/search" with the criteria
 * SearchStore keeps.
 */
public class SearchResultFragment extends OasisMiniProfileFragment {

	private static final String sPath = "/search";

	public static Fragment newInstance() {
		return new SearchResultFragment();
	}

	@Override
	protected String getPath() {
		return sPath;
	}

	@Override
	protected Map<String, Object> getParameters() {
		return SearchStore.get().getSearchParams();
	}

	@Override
	protected List<String> getMemberIds() {
		return getStore().getMemberIds();
	}

	@Override
	protected BaseStore getStore() {
		return SearchStore.get();
	}

	@Override
	public String getTitle() {
		return getString(R.string.navigation_search);
	}

	@Override
	protected String getEmptyText() {
		return getResources().getString(R.string.elements_no_results);
	}
}
