/*
 * Lists the members who have liked the current user, backed by the LikesReceivedStore singleton.
 * Loading waits for the store's after-login subscription presence flag. Until that flag is set the
 * view shows progress, and AfterLoginSubPresenceFinishLoadingEvent then starts the fetch. A fetch
 * first requests the ordered ID list from "/like/received", then loads mini profiles from index 0
 * through the base class. Incoming subscription presences add single profiles, and
 * RefreshLikesEvent redraws the list.
 */
package com.lannorio.android.fragments.likes;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lannorio.android.R;
import com.lannorio.android.events.subscription.AfterLoginSubPresenceFinishLoadingEvent;
import com.lannorio.android.events.subscription.RefreshLikesEvent;
import com.lannorio.android.events.subscription.SubPresenceReceivedEvent;
import com.lannorio.android.fragments.ProfileFragment;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.models.MiniProfile;
import com.lannorio.android.services.LikesReceivedStore;
import com.lannorio.android.services.MiniProfileStore;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import de.greenrobot.event.EventBus;

import java.util.Map;

public class LikesReceivedFragment extends OasisMiniProfileFragment {
    private static final String TAG = LikesReceivedFragment.class.getSimpleName();
    private static final String sPath = "/like/received";
    
    protected LikesReceivedStore mLikesReceivedStore;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the base class having set mMiniProfileStore before this point; the cast fails
        // unless it is a LikesReceivedStore.
        mLikesReceivedStore = (LikesReceivedStore) mMiniProfileStore;
        // Unlike the parent LikesFragment, this page is not retained, so a configuration change
        // builds it again.
        setRetainInstance(false);
        // Pairs with unregister in onDestroy; the base class also unregisters in onDestroyView
        // and registers again in onCreateView.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        // Cases: (1) Data is loaded (open likes twice)
        //    (Show if empty or hide if non-empty) (2) After login, xmpp presence is loading (avoid refreshing before loaded)
        boolean isFullyLoaded = mLikesReceivedStore.isAfterLoginSubPresenceFullyLoaded();
        // Loaded and empty shows the empty view. Loaded with entries leaves the list as is. Not
        // loaded shows progress until the after-login event arrives.
        if(isFullyLoaded){
            if(mLikesReceivedStore.getUsernameList().size() == 0){
                showEmptyView(true);
            }
        } else {
            showProgress();
        }
        
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position indexes mMiniProfileList directly, so the list order must match the
        // adapter's rows.
        MiniProfile profile = mMiniProfileList.get(position);
        ProfileFragment profileFragment = ProfileFragment.newInstance(profile.getMemberId());
        // Takes the activity's fragment manager through the parent, not this page's child manager,
        // so the profile is pushed outside the pager.
        FragmentManager fm = getParentFragment().getActivity().getSupportFragmentManager();
        pushFragmentToStack(fm, profileFragment);
    }
    
    @Override
    public String getTitle() {
        // Null, because the tab label comes from LikesFragment.getFragmentTitles.
        return null;
    }

    @Override
    protected MiniProfileStore getMiniProfileStore() {
        return LikesReceivedStore.getInstance(getActivity());
    }

    @Override
    protected String getPath() {
        return sPath;
    }

    @Override
    protected Map<String, Object> getParameters() {
        return null;
    }
    
    @Override
    protected String getEmptyText() {
        return getResources().getString(R.string.likes_who_likes_me_none);
    }
    
    @Override
    protected boolean shouldLoad() {
        return mLikesReceivedStore.shouldLoad();
    }
    
    @Override
    protected void doFetch() {
        // Marks loading, turns on the refresh spinner and clears the profile cache, all before the
        // ID list request is sent.
        fragmentDidStartLoading();
        mPullToRefreshLayout.setRefreshing(true);
        mMiniProfileStore.clearMiniProfileCache();
        Log.d(TAG, "---------------------------------loading received likes---------------------------------");
        
        getOrderedIdList();
    }
    
    protected void getOrderedIdList() {
        // Two-step fetch: the response string is not read here. Success only starts
        // fetchMiniProfileWithStartIndex(0) in the base class.
        mLikesReceivedStore.fetchOrderedIdList(getPath(), new OasisSuccessResponseCallback<String>() {
            @Override
            public void onSuccessResponse(String responseJson) {
                fetchMiniProfileWithStartIndex(0);
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                // On failure the load is reported as unsuccessful, and the spinner is stopped only
                // if it is still showing.
                fragmentDidFinishLoadingWithSuccessFlag(false);
                if (mPullToRefreshLayout.isRefreshing()) {
                    mPullToRefreshLayout.setRefreshComplete();
                }
            }
            
            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }
    
    // ===========================================================
    // Eventbus
    // ===========================================================
        
    public void onEventMainThread(AfterLoginSubPresenceFinishLoadingEvent event){
        // Progress is hidden in every case. If the store needs no load and holds no usernames, the
        // empty view is shown instead of fetching.
        hideProgress();
        if(shouldLoad()){
            doFetch();            
        } else if (mLikesReceivedStore.getUsernameList().size() == 0) {
            showEmptyView(true);
        }
    }
    
    /**
     * Plain onEvent runs on the posting thread, unlike the onEventMainThread handlers here.
     */
    public void onEvent(SubPresenceReceivedEvent event) {
        // The username is the JID up to '@'; for example, "anna@host/res" gives "anna". A JID
        // without '@' makes indexOf return -1, and substring throws.
        String username = event.getJid().substring(0, event.getJid().indexOf('@'));
        mLikesReceivedStore.fetchMiniProfileByUsername(
                username, 
                new OasisSuccessResponseCallback<MiniProfile>() {
                    
                    @Override
                    public void onSuccessResponse(MiniProfile responseObject) {
                        // The adapter is redrawn and the empty view hidden once the list is
                        // non-empty. Errors from this lookup are ignored.
                        mMiniProfileAdaptor.notifyDataSetChanged();
                        if (mMiniProfileList.size() > 0) {
                            showEmptyView(false);
                        }
                    }
                }, 
                new OasisErrorResponseCallback() {
                    
                    @Override
                    public void onErrorResponse(OasisErrorResponse errorResponse) {
                    }
                    
                    @Override
                    public boolean hasMyOwnPopUp() {
                        return false;
                    }
                }
        );
    }
    
    public void onEventMainThread(RefreshLikesEvent event) {
        // The list size is checked, not the store's usernames. The empty view is only ever shown
        // here, never hidden.
        mMiniProfileAdaptor.notifyDataSetChanged();
        
        if (mMiniProfileList.size() == 0) {
            showEmptyView(true);
        }
    }
}
