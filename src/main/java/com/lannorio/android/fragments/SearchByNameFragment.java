/*
 * Searches for a member by user name. The reset button clears the field. The search button sends
 * the trimmed text to SearchStore, and the result decides which fragment is pushed next: a profile
 * for exactly one match, otherwise the empty-result page.
 */
package com.lannorio.android.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.services.SearchStore;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.List;

public class SearchByNameFragment extends OasisFragment {

	private EditText username;
	private Button reset, search;

	/**
	 * Takes no arguments; all state is built in onCreateView.
	 */
	public static SearchByNameFragment newInstance() {
		final SearchByNameFragment f = new SearchByNameFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_search_byname, null);

		ActionBar actionBar = ((ActionBarActivity) getActivity())
				.getSupportActionBar();
		actionBar.setTitle(getString(R.string.navigation_search));
		
		username = (EditText) v.findViewById(R.id.username);
		// Focus starts in the name field so the user can type at once.
		username.requestFocus();

		reset = (Button) v.findViewById(R.id.reset);
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				username.setText("");
			}
		});

		// Fetched once per view creation and captured by the search listener below.
		final SearchStore searchStore = SearchStore.get(getActivity());

		search = (Button) v.findViewById(R.id.save);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming means "  bob " searches for "bob", and input of only spaces becomes
				// empty and sends nothing.
				String serachText = username.getText().toString().trim();
				// Progress is shown only for non-empty text; empty text sends no search, so
				// hideProgress always follows a matching showProgress.
				if (serachText.length() > 0) {
					showProgress();
				} else {
					return;
				}
				searchStore.SearchByUserName(serachText,
						new OasisSuccessResponseCallback<List<String>>() {
							@Override
							public void onSuccessResponse(List<String> response) {
								hideProgress();

								// Exactly one result opens that profile, e.g. ["abc"]; null, an
								// empty list, or two or more names all lead to the empty-result
								// page.
								if (response != null && response.size() == 1) {
									ProfileFragment mProfileFragment = ProfileFragment
											.newInstance(response.get(0));
									pushFragmentToStack(mProfileFragment);
								} else {
									pushFragmentToStack(EmptySearchResultFragment
											.newInstance());
								}
							}
						}, new OasisErrorResponseCallback() {

							@Override
							public boolean hasMyOwnPopUp() {
								// Returns false, and onErrorResponse here only hides progress,
								// showing nothing itself.
								return false;
							}

							@Override
							public void onErrorResponse(
									OasisErrorResponse errorResponse) {
								hideProgress();
							}
						});
			}
		});
		return v;
	}

	@Override
	public String getTitle() {
		return getString(R.string.navigation_search);
	}

}
