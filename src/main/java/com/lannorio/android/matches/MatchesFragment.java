/*
 * Nearby-matches grid built on OasisMiniProfileFragment and backed by MatchesStore. The instance
 * is retained across configuration changes while its views are rebuilt, so each new view gets a
 * fresh location helper and layout poll, and onDestroyView tears both down. fetchIds fills the
 * grid only from FullProfileCache entries for ids already in the store, with no network call. When
 * the location helper reports a position, it is saved in OasisApplication.currLocation and the
 * base fetchIds runs, which sends getParameters' latitude and longitude to "/nearby-matches".
 */
package com.lannorio.android.matches;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.services.stores.BaseStore;
import com.lannorio.android.services.stores.FullProfileCache;
import com.lannorio.android.services.stores.MatchesStore;
import com.lannorio.android.utilities.GooglePlayServiceLocationHelper;
import com.lannorio.android.utilities.UIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchesFragment extends OasisMiniProfileFragment implements GooglePlayServiceLocationHelper.OasisGooglePlayServiceLocationCallback {
    public static final String FRAGMENT_TAG = "NEARBY_MATCHES_FRAGMENT_TAG";

    private static final String TAG = MatchesFragment.class.getSimpleName();
    private static final String sPath = "/nearby-matches";

    private GooglePlayServiceLocationHelper mLocationHelper;
    private Handler mPollHandler;
    private Runnable mLayoutPoll;

    public static MatchesFragment getInstance() {
        return new MatchesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps fields such as the held profiles across rotation. View-bound helpers are
        // still released in onDestroyView, since the view does not survive.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The helper is bound to the current activity and view. onDestroyView calls its onDestroy
        // and drops it.
        mLocationHelper = new GooglePlayServiceLocationHelper(getActivity(), this);

        final Handler handler = getBaseActivity().getHandler();
        // Polls every 75 ms until the view has a non-zero height, because the profile image size
        // depends on the laid-out view. It stops polling once the view is destroyed.
        mPollHandler = handler;
        mLayoutPoll = new Runnable() {
            @Override
            public void run() {
                // A destroyed view ends the polling chain, since the runnable is not posted again.
                if (getView() == null) return;
                if (getView().getHeight() == 0) {
                    handler.postDelayed(this, 75);
                } else {
                    UIHelper.getProfileImageHeight(getActivity(), MatchesFragment.this);
                }
            }
        };
        handler.postDelayed(mLayoutPoll, 75);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained fragment outlives its view, so a pending poll is removed here rather than
        // left to run against a later view.
        if (mPollHandler != null && mLayoutPoll != null) {
            mPollHandler.removeCallbacks(mLayoutPoll);
        }
        mPollHandler = null;
        mLayoutPoll = null;
        if (mLocationHelper != null) {
            mLocationHelper.onDestroy();
            mLocationHelper = null;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.navigation_matches);
    }

    @Override
    protected Map<String, Object> getParameters() {
        // Without a known location no parameter map is built, and null is returned.
        if (OasisApplication.currLocation == null) return null;

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("latitude", OasisApplication.currLocation.getLatitude());
        params.put("longitude", OasisApplication.currLocation.getLongitude());
        return params;
    }

    @Override
    protected String getPath() {
        return sPath;
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.nearby_empty);
    }

    @Override
    protected BaseStore getStore() {
        return MatchesStore.get();
    }

    @Override
    protected List<String> getMemberIds() {
        return getStore().getMemberIds();
    }

    @Override
    protected void fetchIds() {
        // Ids with no cached profile are skipped, so the grid can show fewer entries than the
        // store holds. For example, 3 stored ids with 2 cached profiles add 2 entries.
        if (!getStore().getMemberIds().isEmpty()) {
            //Check to see if we have these profiles in the cache
            final List<String> ids = getStore().getMemberIds();
            for(final String id : ids) {
                final FullProfile fullProfile = FullProfileCache.getInstance().get(id);
                if(null != fullProfile) {
                    fullProfiles.add(fullProfile);
                }
            }
            buildGridView();
        } else
            showEmptyView(true);
    }

    @Override
    public void didFetchLocationFromGooglePlayService(Location currLocation) {
        OasisApplication.currLocation = currLocation;
        // Calling super.fetchIds bypasses this class's cache-only override and runs the base
        // fragment's fetch, which now has a location for getParameters.
        super.fetchIds();
    }
}
