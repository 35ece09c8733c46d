/*
 * Runs the criteria search form made of a basic and an advanced criteria view. On view creation it
 * picks the member id and takes the search params held by SearchHelper. It then fills both views
 * either at once from a cached full profile or after fetching that profile. The fetch also seeds
 * SearchHelper with the profile's age range and country. Save collects the changed values from
 * both views, drops the distance range when the country changed, and opens SearchResultActivity
 * after a successful search. Reset clears the params and sets the views up again.
 */
package com.lannorio.android.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.search.views.SearchAdvancedCriteriaView;
import com.lannorio.android.search.views.SearchBasicCriteriaView;
import com.lannorio.android.services.FullProfileService;
import com.lannorio.android.services.SearchService;
import com.lannorio.android.services.stores.FullProfileCache;
import com.lannorio.android.utilities.SearchHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends BaseFragment {

    private static final String TAG = "SearchFragment";
    private Button save;
    private Button clear;
    /**
     * The field starts as an empty map, then loadSearchParams replaces it with whatever
     * SearchHelper.getParams returns. The clear and putAll calls below act on that map.
     */
    private Map<String, Object> params;
    private SearchBasicCriteriaView mViewSearchBasic;
    private SearchAdvancedCriteriaView mViewSearchAdvanced;
    private FullProfile mFullProfile;
    private FullProfileService mFullProfileService;
    private String mProfileId;//current member
    private boolean mAdvanceSectionVisible = false;

    public SearchFragment() {
        params = new HashMap<String, Object>();
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_search, container, false);
        mViewSearchBasic = (SearchBasicCriteriaView) v.findViewById(R.id.view_search_basic);
        mViewSearchAdvanced = (SearchAdvancedCriteriaView) v.findViewById(R.id.view_search_advanced);
        // Without a current member in the session, the id falls back to OasisApplication.memberId.
        if (OasisSession.getCurrentSession().getCurrentMember() != null)
            mProfileId = OasisSession.getCurrentSession().getMemberId();
        else
            mProfileId = OasisApplication.memberId;

        mFullProfileService = FullProfileService.getInstance();

        clear = (Button) v.findViewById(R.id.reset);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Params are cleared before the views are set up again with the same profile.
                params.clear();
                buildInfoView();
            }
        });

        save = (Button) v.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both callbacks end this progress indicator, except that success returns first
                // when the fragment is no longer added.
                showProgress();
                params.clear();
                params.putAll(mViewSearchBasic.getChangedParams());
                // The advanced values are added after the basic ones, so on a key both views
                // report the advanced value wins.
                params.putAll(mViewSearchAdvanced.getChangedParams());

                //if country changed
                if (params.containsKey(SearchHelper.COUNTRY_ID_FIELD) &&
                        SearchHelper.getInstance().get(SearchHelper.COUNTRY_ID_FIELD) != null &&
                        !SearchHelper.getInstance().get(SearchHelper.COUNTRY_ID_FIELD).equals(params.get(SearchHelper.COUNTRY_ID_FIELD))) {
                    // The distance range is dropped only when the stored country is known and
                    // differs from the new one. If no country was stored, or the same one was
                    // chosen, the range is kept.
                    params.remove("distanceRange");
                }

                SearchService.getInstance().search(getActivity(), params, new OasisSuccessResponseCallback<List<String>>() {
                    @Override
                    public void onSuccessResponse(List<String> listIds) {
                        // Tracking happens before the isAdded check, so it is recorded even when
                        // the fragment has left its activity.
                        if (mAdvanceSectionVisible) {
                            OasisApplication.trackAction("Search", "advanced_search", "search with advanced criteria");
                        } else {
                            OasisApplication.trackAction("Search", "basic_search", "search with basic criteria");
                        }
                        // A detached fragment has no activity to start from, so the result screen
                        // is not opened.
                        if (!isAdded()) {
                            return;
                        }
                        hideProgress();
                        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                        getActivity().startActivity(intent);
                        // Passing zero for both animations shows the result screen without a
                        // transition.
                        getActivity().overridePendingTransition(0, 0);
                    }
                }, new OasisErrorResponseCallback() {
                    @Override
                    public boolean hasMyOwnPopUp() {
                        return false;
                    }

                    @Override
                    public void onErrorResponse(OasisErrorResponse myErrorObj) {
                        hideProgress();
                    }
                });
            }
        });

        loadSearchParams();
        // The cache is looked up by the member id chosen above.
        mFullProfile = FullProfileCache.getInstance().get(mProfileId);
        // Use the cached profile when search params are already loaded.
        if (!SearchHelper.getInstance().getParams().isEmpty() && mFullProfile != null) {
            buildInfoView();
        } else {
            // The profile is fetched when the shared params are empty or the profile is not
            // cached, for example on the first visit.
            getFullProfile(mProfileId);
        }

        OasisApplication.trackScreen("Search");
        return v;
    }

    private void loadSearchParams() {
        params = SearchHelper.getInstance().getParams();
    }

    @Override
    public String getTitle() {
        return getString(R.string.navigation_search);
    }

    private void getFullProfile(String memberId) {
        showProgress();
        mFullProfileService.fetchFullProfileById(getActivity(), memberId, new OasisSuccessResponseCallback<FullProfile>() {
            @Override
            public void onSuccessResponse(FullProfile fullProfile) {
                // When the fragment is no longer added, nothing is done, so SearchHelper is not
                // seeded and the views are not built.
                if (isAdded()) {
                    // use the default params from fullprofile response
                    SearchHelper.getInstance().put(SearchHelper.MIN_AGE_FIELD, fullProfile.getAgeMin());
                    SearchHelper.getInstance().put(SearchHelper.MAX_AGE_FIELD, fullProfile.getAgeMax());
                    SearchHelper.getInstance().put(SearchHelper.COUNTRY_ID_FIELD, fullProfile.getCountryId());
                    // The profile is stored before buildInfoView because the basic view is set up
                    // from it.
                    mFullProfile = fullProfile;
                    buildInfoView();
                    hideProgress();
                }

            }
        }, new OasisErrorResponseCallback() {
            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }

            @Override
            public void onErrorResponse(OasisErrorResponse myErrorObj) {
                if (isAdded()) {
                    hideProgress();
                }
            }
        });
    }

    /**
     * Both views must already be inflated, so this is only called once onCreateView has found
     * them.
     */
    private void buildInfoView() {
        mViewSearchBasic.setup(mFullProfile);
        mViewSearchAdvanced.setup();
    }

}
