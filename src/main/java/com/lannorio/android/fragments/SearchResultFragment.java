package com.lannorio.android.fragments;

import android.support.v4.app.Fragment;

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.services.SearchService;
import com.lannorio.android.services.stores.BaseStore;
import com.lannorio.android.services.stores.SearchStore;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.List;
import java.util.Map;

/**
 * The grid of members found by the last search, asked again through SearchService with the
 * criteria SearchStore keeps.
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

	/**
	 * SearchService builds the /search query (a list's values joined with %2C) and keeps the ids in
	 * SearchStore.
	 */
	@Override
	protected void fetchIds() {
		showProgress();
		SearchService.getInstance().search(getActivity(), getParameters(), new OasisSuccessResponseCallback<List<String>>() {
			@Override
			public void onSuccessResponse(List<String> memberIds) {
				if (!isAdded()) {
					return;
				}
				fullProfiles.clear();
				if (memberIds.isEmpty()) {
					buildGridView();
				} else {
					fetchFullProfileWithStartIndex();
				}
			}
		}, new OasisErrorResponseCallback() {
			@Override
			public void onErrorResponse(OasisErrorResponse errorResponse) {
				if (isAdded()) {
					buildGridView();
				}
			}

			@Override
			public boolean hasMyOwnPopUp() {
				return false;
			}
		});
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
