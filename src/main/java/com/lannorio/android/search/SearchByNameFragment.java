/*
 * Lets the member find another member by exact username. The text field is prefilled from the
 * username SearchHelper last stored, and reset only empties the field. Save trims the text, then
 * takes one of three paths. Text matching the member's own username opens a profile page without a
 * request, empty text does nothing, and anything else goes to SearchService. When the search
 * returns exactly one id, that profile opens and the name is stored in SearchHelper for the next
 * prefill. Otherwise an empty-result fragment is pushed.
 */
package com.lannorio.android.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.EmptySearchResultFragment;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.services.SearchService;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.utilities.SearchHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.List;

public class SearchByNameFragment extends BaseFragment {

    private Button reset;
    private EditText username;
    private Button save;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_search_byname, null);
        username = (EditText) v.findViewById(R.id.username);
        // The stored name changes only after a search that returned exactly one id, so failed or
        // ambiguous searches leave the previous prefill.
        username.setText(SearchHelper.getInstance().getSearchedUsername());

        reset = (Button) v.findViewById(R.id.reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                username.setText("");
            }
        });

        save = (Button) v.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String name = username.getText().toString().trim();
                // The comparison ignores case, so typing the own name in any capitalisation opens
                // the profile page with null instead of an id and sends no request.
                if (name.equalsIgnoreCase(OasisSession.getCurrentSession().getCurrentMember().getUsername())) {
                    NavigationHelper.openSingleProfilePage(getActivity(), null);
                    return;
                } else {
                    // Progress is shown only for non-empty text; empty text sends no search, so
                    // hideProgress always follows a matching showProgress.
                    if (name.length() > 0) {
                        showProgress();
                    } else {
                        return;
                    }
                    SearchService.getInstance().searchByUserName(getActivity(), name, new OasisSuccessResponseCallback<List<String>>() {
                        @Override
                        public void onSuccessResponse(List<String> obj) {
                            hideProgress();
                            // A null list, an empty list and a list of two or more ids are all
                            // handled alike, so two matches still show the empty-result screen.
                            if (obj != null && obj.size() == 1) {
                                // This runs only on a single hit, and it stores the trimmed text
                                // rather than what was typed.
                                SearchHelper.getInstance().updateSearchedUsername(name);
                                NavigationHelper.openSingleProfilePage(getActivity(), obj.get(0));
                            } else {
                                pushFragmentToStack(EmptySearchResultFragment.newInstance());
                            }
                        }
                    }, new OasisErrorResponseCallback() {
                        @Override
                        public boolean hasMyOwnPopUp() {
                            return false;
                        }

                        @Override
                        public void onErrorResponse(OasisErrorResponse myErrorObj) {

                            // Errors only end the progress indicator. The field text and the
                            // stored username are left as they were.
                            hideProgress();

                        }
                    });
                }
            }
        });

        // Tracking runs on each view creation, so returning to this tab after its view was
        // destroyed counts as another screen view.
        OasisApplication.trackScreen("SearchByUsername");
        return v;
    }

    public static SearchByNameFragment newInstance() {
        return new SearchByNameFragment();
    }

    @Override
    public String getTitle() {
        return getString(R.string.navigation_search);
    }
}
