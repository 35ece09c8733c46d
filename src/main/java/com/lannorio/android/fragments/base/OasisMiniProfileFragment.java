/*
 * Shows a grid of member profiles for the request path that the subclass supplies. fetchIds gets
 * the member id list for that path and hands it to the store from getStore.
 * fetchFullProfileWithStartIndex then asks for full profiles from the last shown id onward, and
 * buildFullProfiles copies cached profiles, in id order, into fullProfiles, which buildGridView
 * binds to the adaptor. Pull-to-refresh, a NewContactEvent and resuming a matches screen with a
 * pending update all restart this chain; scrolling near the end extends it, guarded by mIsLoading.
 * A banner ad follows the view lifecycle: it is built in onCreateView, loaded one second after the
 * view exists, and destroyed in onDestroyView.
 */
package com.lannorio.android.fragments.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.lannorio.android.CarouselActivity;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.events.NearbyCountUpdateEvent;
import com.lannorio.android.events.NewContactEvent;
import com.lannorio.android.fragments.adapters.MiniProfileAdaptor;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.matches.MatchesFragment;
import com.lannorio.android.matches.ViewEmptyMatches;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.services.stores.BaseStore;
import com.lannorio.android.services.stores.FullProfileCache;
import com.lannorio.android.services.stores.MatchesStore;
import com.lannorio.android.utilities.AdHelper;
import com.lannorio.android.utilities.UIHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class OasisMiniProfileFragment extends BaseFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Passed to startActivityForResult for the carousel and checked in onActivityResult, where an
     * OK result calls refreshFullProfiles.
     */
    public static final int REQUEST_CODE = 1002;
    private static final String TAG = "OasisMiniProfileFragment";

    /**
     * The same list object goes to the adaptor when it is built, so changing this list and then
     * calling notifyDataSetChanged is what updates the grid; buildFullProfiles never adds a member
     * id that is already present.
     */
    protected List<FullProfile> fullProfiles = new ArrayList<>();

    protected GridView mGridView;
    protected RelativeLayout mAdsView;
    private AdView adView;
    private AdRequest request;
    private PublisherAdRequest adRequest;
    private TextView mTxtEmpty;
    protected ViewEmptyMatches mViewEmptyMatches;
    protected ProgressBar mLoadMoreSpinner;
    protected MiniProfileAdaptor mMiniProfileAdaptor;
    /**
     * Set just before a profile page request and cleared in both of its callbacks, so
     * onScrollStateChanged cannot start a second page while one is in flight.
     */
    protected boolean mIsLoading;
    protected SwipeRefreshLayout mPullToRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_mini_profiles, container, false);

        mGridView = (GridView) rootView.findViewById(R.id.mini_profile_grid_view);
        mTxtEmpty = (TextView) rootView.findViewById(R.id.generic_overlay_text_view);
        // getEmptyText is called while the view is built, so a subclass must be able to answer
        // before any data has loaded.
        mTxtEmpty.setText(getEmptyText());
        mViewEmptyMatches = (ViewEmptyMatches) rootView.findViewById(R.id.view_empty_matches);
        mAdsView = (RelativeLayout) rootView.findViewById(R.id.adslayout);

        // A new banner is built for each view; onDestroyView destroys it and sets the field to
        // null.
        adView = new AdView(getActivity());
        adView.setTag("adsView");
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AdHelper.getAdUnitId(getActivity(), getPath()));
        // Clears any banner left in the container so that only this one is shown.
        mAdsView.removeAllViews();
        mAdsView.addView(adView);
        request = AdHelper.getTempAdRequest();
        mLoadMoreSpinner = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        mPullToRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.refresh_progress_1),
                getResources().getColor(R.color.refresh_progress_2), getResources().getColor(R.color.refresh_progress_3));

        mPullToRefreshLayout.setOnRefreshListener(this);
        // Loading starts as soon as the views exist. The isRegistered check keeps a re-created
        // view from registering the fragment with the event bus a second time.
        fetchIds();

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //loading ad
        getBaseActivity().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (OasisSession.shouldShowAds()) {
                    if (adView != null) {
                        adView.loadAd(request);
                    }
                } else {
                    mAdsView.setVisibility(View.GONE);
                }
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null)
            adView.resume();

        // A null adaptor means the first load has not finished, so there is nothing to rebuild.
        // For a matches screen with a pending update, the flag is reset first and the grid is
        // reloaded from fetchIds; otherwise the grid is only re-notified.
        if (mMiniProfileAdaptor != null) {
            if (this instanceof MatchesFragment && MatchesStore.SHOULD_UPDATE_MATCHES) {
                MatchesStore.SHOULD_UPDATE_MATCHES = false;
                mMiniProfileAdaptor.clear();
                fullProfiles.clear();
                fetchIds();
            } else {
                buildGridView();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null)
            adView.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAdsView != null) {
            mAdsView.removeAllViews();
        }
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
        adRequest = null;
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Copying into a new ArrayList gives the ArrayList that the id list extra is put as.
        List<String> memberIds = new ArrayList<>();
        memberIds.addAll(getMemberIds());
        // The grid position indexes fullProfiles; it is mapped to that member's index in the full
        // id list, and this is -1 if the id is no longer in the list.
        int newPosition = memberIds.indexOf(fullProfiles.get(position).getMemberId());
        Intent intent = new Intent(getActivity(), CarouselActivity.class);
        intent.putExtra("EXTRA_PATH", getPath());
        intent.putExtra("EXTRA_POSITION", newPosition);
        intent.putExtra("EXTRA_ID_LIST", (ArrayList)memberIds);
        getActivity().startActivityForResult(intent, REQUEST_CODE);
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // State 0 is the idle state. The next page loads once the last visible cell is within 10
        // plus one row of the end; for example, with 60 cells and 3 columns, it loads once the
        // last visible position is 47 or more.
        if (scrollState == 0 && (mGridView.getLastVisiblePosition() >= mGridView.getCount() - 10 - mGridView.getNumColumns()) && !mIsLoading) {
            fetchFullProfileWithStartIndex();
        }
    }

    @Override
    public void onRefresh() {
        if (mMiniProfileAdaptor != null) {
            mMiniProfileAdaptor.clear();
        }
        // The refresh spinner is turned off again by the fetchIds callbacks or by buildGridView.
        fetchIds();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            refreshFullProfiles();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void refreshFullProfiles() {
    }

    /**
     * Matches screens use their own empty view and other screens use the text overlay; in both
     * cases the other empty view is hidden.
     */
    protected void showEmptyView(boolean isEmpty) {
        mGridView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        if (getActivity() instanceof MatchesActivity) {
            mTxtEmpty.setVisibility(View.GONE);
            mViewEmptyMatches.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        } else {
            mTxtEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            mViewEmptyMatches.setVisibility(View.GONE);
        }
    }

    protected void fetchIds() {
        final String path = getPath();
        showProgress();
        // path is read once, so the callbacks compare against the path that was requested.
        MemberService.get().fetchMemberIdList(getActivity(), path, getParameters(), new OasisSuccessResponseCallback<List<String>>() {
            @Override
            public void onSuccessResponse(List<String> memberIds) {
                // The response can arrive after the fragment is detached; returning early keeps it
                // from touching views.
                if (!isAdded()) {
                    return;
                }
                // With no ids, the empty list is still stored and the profiles are cleared, and
                // the empty view and stopped spinners are shown without any profile request.
                if (memberIds.size() == 0) {
                    getStore().setMemberIds(memberIds);
                    fullProfiles.clear();
                    if (mMiniProfileAdaptor != null)
                        mMiniProfileAdaptor.notifyDataSetChanged();
                    showEmptyView(true);
                    if (mPullToRefreshLayout.isRefreshing())
                        mPullToRefreshLayout.setRefreshing(false);
                    hideProgress();
                } else {
                    getStore().setMemberIds(memberIds);
                    // The nearby counter is set only from the /nearby id count.
                    if (path.equals("/nearby"))
                        OasisSession.getCurrentSession().getCurrentMember().setNearbyCounter(memberIds.size());
                    // Clearing fullProfiles makes fetchFullProfileWithStartIndex start at index 0,
                    // because there is then no last shown id.
                    fullProfiles.clear();
                    fetchFullProfileWithStartIndex();
                }

                // The count is posted for both the empty and the non-empty case, so listeners also
                // receive zero.
                if (path.equals("/nearby")) {
                    EventBus.getDefault().post(new NearbyCountUpdateEvent(memberIds.size()));
                }
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                if (!isAdded()) {
                    return;
                }

                if (mPullToRefreshLayout.isRefreshing())
                    mPullToRefreshLayout.setRefreshing(false);

                // On failure, an existing grid is emptied and re-notified, and the empty view is
                // shown.
                if (mMiniProfileAdaptor != null) {
                    mMiniProfileAdaptor.clear();
                    buildGridView();
                }
                hideProgress();
                showEmptyView(true);
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }

    /**
     * By default there is no store and getMemberIds returns a new empty list, so a subclass that
     * keeps these defaults has no ids to page through.
     */
    protected BaseStore getStore() {
        return null;
    }

    protected List<String> getMemberIds() {
        return new ArrayList<>();
    }


    /**
     * Starting at pos, appends each id's cached profile that is not already listed and stops at
     * the first id not in the cache, so the grid only grows by a contiguous run. Example: ids A,
     * B, C, D with A, B and D cached gives A and B from pos 0. Each duplicate check is a linear
     * scan of fullProfiles.
     */
    private void buildFullProfiles(int pos) {
        for (int i = pos; i < getMemberIds().size(); i++) {
            String id = getMemberIds().get(i);
            FullProfile fullProfile = FullProfileCache.getInstance().get(id);
            if (fullProfile != null) {
                boolean isFoundId = false;
                for (FullProfile _fullProfile : fullProfiles) {
                    if (_fullProfile.getMemberId().equals(fullProfile.getMemberId())) {
                        isFoundId = true;
                        break;
                    }
                }
                if (!isFoundId)
                    fullProfiles.add(fullProfile);
            } else {
                break;
            }
        }
        buildGridView();
    }

    protected void fetchFullProfileWithStartIndex() {
        String profileId;

        if (fullProfiles.isEmpty()) {
            profileId = null;
        } else {
            // The last shown profile is where the next page resumes.
            profileId = fullProfiles.get(fullProfiles.size() - 1).getMemberId();
        }

        // If the last shown id has dropped out of the list, indexOf gives -1, and paging restarts
        // at index 0.
        int index = profileId == null ? 0 : getMemberIds().indexOf(profileId);
        if (index < 0)
            index = 0;
        // The page starts at the last shown id itself; buildFullProfiles drops it as a duplicate.
        // With an empty id list, 0 < 0 fails and nothing is requested.
        if (index < getMemberIds().size()) {
            // When forced, every id is sent; otherwise the request uses the id list that
            // FullProfileCache.getPreFetchingMemberIds returns for this index.
            List<String> memberIds = forceFromServer() ? getMemberIds() : FullProfileCache.getPreFetchingMemberIds(getMemberIds(), index);
            // With no ids to request, the grid is built straight from the cache and mIsLoading is
            // left unchanged.
            if (memberIds.isEmpty()) {
                buildFullProfiles(index);
                return;
            }

            mIsLoading = true;

            final int pos = index;
            // The callback does not read result; it rebuilds from FullProfileCache starting at
            // pos.
            MemberService.get().fetchFullProfiles(getActivity(), memberIds, 0, new OasisSuccessResponseCallback<List<FullProfile>>() {
                @Override
                public void onSuccessResponse(List<FullProfile> result) {
                    if (isAdded()) {
                        buildFullProfiles(pos);

                        if (mLoadMoreSpinner.isShown())
                            mLoadMoreSpinner.setVisibility(View.GONE);

                        hideProgress();
                        mIsLoading = false;
                    }
                }
            }, new OasisErrorResponseCallback() {
                @Override
                public void onErrorResponse(OasisErrorResponse errorResponse) {
                    if (isAdded()) {
                        if (mPullToRefreshLayout.isRefreshing())
                            mPullToRefreshLayout.setRefreshing(false);

                        if (mLoadMoreSpinner.isShown())
                            mLoadMoreSpinner.setVisibility(View.GONE);

                        hideProgress();
                        mIsLoading = false;
                        // Even after an error, whatever the cache already holds from pos onward is
                        // shown.
                        buildFullProfiles(pos);
                    }
                }

                @Override
                public boolean hasMyOwnPopUp() {
                    return false;
                }
            });
        }
    }

    /**
     * Override and return true to fetch all member ids from the server
     * instead of only the ids not yet in the profile cache.
     *
     * @return true to always load from the server, or else false
     */
    protected boolean forceFromServer() {
        return false;
    }

    /**
     * The first call builds the adaptor over fullProfiles and attaches the scroll, click and
     * column width settings; later calls only re-notify it. In both cases the empty view then
     * follows the adaptor's emptiness.
     */
    protected void buildGridView() {
        if (mPullToRefreshLayout.isRefreshing())
            mPullToRefreshLayout.setRefreshing(false);

        if (mMiniProfileAdaptor == null) {
            mMiniProfileAdaptor = new MiniProfileAdaptor(getActivity(), fullProfiles, getAdapterTypeByPath(getPath()));
            mGridView.setAdapter(mMiniProfileAdaptor);
            mGridView.setOnScrollListener(this);
            mGridView.setOnItemClickListener(this);
            mGridView.setColumnWidth(UIHelper.getWidthOfGrid(getActivity()));
        } else {
            mMiniProfileAdaptor.notifyDataSetChanged();
        }

        showEmptyView(mMiniProfileAdaptor.isEmpty());
        hideProgress();
    }

    /**
     * Maps the path to an adaptor type and, as a side effect, records a screen view for it. It is
     * called only when the adaptor is first built. Unknown paths get DEFAULT with no tracking.
     */
    private static MiniProfileAdaptor.AdaptorType getAdapterTypeByPath(String path) {
        if (path.equals("/search")) {
            OasisApplication.trackScreen("SearchResult");
            return MiniProfileAdaptor.AdaptorType.SEARCH;
        } else if (path.equals("/nearby")) {
            OasisApplication.trackScreen("Nearby");
            return MiniProfileAdaptor.AdaptorType.NEARBY;
        } else if (path.equals("/nearby-matches")) {
            OasisApplication.trackScreen("Nearby-Matches");
            return MiniProfileAdaptor.AdaptorType.NEARBY_MATCHES;
        } else if (path.equals("/maybe")) {
            OasisApplication.trackScreen("Maybe");
            return MiniProfileAdaptor.AdaptorType.MAYBE;
        } else if (path.equals("/like/received")) {
            OasisApplication.trackScreen("LikesReceived");
            return MiniProfileAdaptor.AdaptorType.LIKEME;
        } else if (path.equals("/like/sent")) {
            OasisApplication.trackScreen("LikesSent");
            return MiniProfileAdaptor.AdaptorType.LIKEYOU;
        }
        return MiniProfileAdaptor.AdaptorType.DEFAULT;
    }

    //Event Bus - NewContactEvent
    public void onEventMainThread(NewContactEvent event) {
        removeFullProfileByJidOnEvent(event.getJid());
    }

    protected void removeFullProfileByJidOnEvent(String jid) {
        // Only the first profile with a matching jid is removed. The loop breaks right after the
        // removal, so iteration does not continue over the changed list. The id list is then
        // fetched again.
        for (FullProfile mini : fullProfiles) {
            if (mini.getJid().equals(jid)) {
                fullProfiles.remove(mini);
                break;
            }
        }
        fetchIds();
    }

    protected abstract Map<String, Object> getParameters();

    protected abstract String getPath();

    protected abstract String getEmptyText();

    public interface MiniProfileGridCallback {
        void scrollToItem(int position);

        void refreshDataSet();
    }
}
