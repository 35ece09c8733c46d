/*
 * Lists the members the current user has liked, backed by the LikesSentStore singleton. Loading
 * waits for the store's XMPP roster flag. Until that flag is set progress is shown, and
 * XmppRosterDidFinishLoadingEvent then decides whether to fetch. A fetch requests the ordered ID
 * list from "/like/sent" and then loads mini profiles from index 0 through the base class. A
 * SubPresenceSentEvent adds one profile, and RefreshLikesEvent redraws the list and sets the empty
 * view.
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
import com.lannorio.android.events.XmppRosterDidFinishLoadingEvent;
import com.lannorio.android.events.subscription.RefreshLikesEvent;
import com.lannorio.android.events.subscription.SubPresenceSentEvent;
import com.lannorio.android.fragments.ProfileFragment;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.models.MiniProfile;
import com.lannorio.android.services.LikesSentStore;
import com.lannorio.android.services.MiniProfileStore;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import de.greenrobot.event.EventBus;

import java.util.Map;

public class LikesSentFragment extends OasisMiniProfileFragment {
    private static final String TAG = LikesSentFragment.class.getSimpleName();
    private static final String sPath = "/like/sent";
    
    protected LikesSentStore mLikesSentStore;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class must already have set mMiniProfileStore to a LikesSentStore, or this cast
        // throws ClassCastException.
        mLikesSentStore = (LikesSentStore) mMiniProfileStore;
        // Not retained, so a configuration change recreates this page even though its parent is
        // retained.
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
        boolean isFullyLoaded = mLikesSentStore.isXmppRosterFullyLoaded();
        // Readiness here is the roster flag rather than the subscription-presence flag used for
        // received likes. The empty view is shown only when the roster is loaded and has no
        // usernames.
        if(isFullyLoaded){
            if(mLikesSentStore.getUsernameList().size() == 0){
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
        // Reads mMiniProfileList by the clicked row index, so list and adapter order must agree.
        MiniProfile profile = mMiniProfileList.get(position);
        ProfileFragment profileFragment = ProfileFragment.newInstance(profile.getMemberId());
        // Uses the activity-level fragment manager reached through the parent, so the profile
        // opens outside the pager's child manager.
        FragmentManager fm = getParentFragment().getActivity().getSupportFragmentManager();
        pushFragmentToStack(fm, profileFragment);
    }
    
    @Override
    public String getTitle() {
        // Null, because the pager takes this tab's label from LikesFragment.
        return null;
    }

    @Override
    protected MiniProfileStore getMiniProfileStore() {
        return LikesSentStore.getInstance(getActivity());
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
        return getResources().getString(R.string.likes_who_i_like_none);
    }
    
    @Override
    protected boolean shouldLoad() {
        return mLikesSentStore.shouldLoad();
    }
    
    @Override
    protected void doFetch() {
        fragmentDidStartLoading();
        mPullToRefreshLayout.setRefreshing(true);
        // The spinner is set and the profile cache cleared before the ordered ID request starts.
        mMiniProfileStore.clearMiniProfileCache();
        Log.d(TAG, "---------------------------------loading sent likes---------------------------------");
        
        getOrderedIdList();
    }
    
    protected void getOrderedIdList() {
        // The ID list is fetched first. Its success callback ignores the body and starts mini
        // profile loading at index 0.
        mLikesSentStore.fetchOrderedIdList(getPath(), new OasisSuccessResponseCallback<String>() {
            @Override
            public void onSuccessResponse(String responseJson) {
                fetchMiniProfileWithStartIndex(0);
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                // A failed ID fetch ends loading as unsuccessful and stops the spinner if it is
                // still running.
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
    
    public void onEventMainThread(XmppRosterDidFinishLoadingEvent event){
        // Hides progress, then either fetches or, when no load is needed and there are no
        // usernames, shows the empty view.
        hideProgress(); 
        if(shouldLoad()){
            doFetch();            
        } else if ( mLikesSentStore.getUsernameList().size() == 0) {
            showEmptyView(true);
        } 
    }
    
    public void onEventMainThread(RefreshLikesEvent event) {
        mMiniProfileAdaptor.notifyDataSetChanged();
        
        // Checks the store's username list rather than mMiniProfileList, and toggles the empty
        // view both ways. For example, a size of 0 shows it and a size of 3 hides it.
        if (mLikesSentStore.getUsernameList().size() > 0) {
            showEmptyView(false);
        } else {
            showEmptyView(true);
        }
    }
    
    /**
     * Delivered on the posting thread. The event already carries a bare username, so no JID
     * parsing is needed.
     */
    public void onEvent(SubPresenceSentEvent event) {
        mLikesSentStore.fetchMiniProfileByUsername(
                event.getUsername(), 
                new OasisSuccessResponseCallback<MiniProfile>() {
                    @Override
                    public void onSuccessResponse(MiniProfile responseObject) {
                        // After the profile loads, the list is redrawn and the empty view is
                        // hidden if any profile is present. Lookup errors are ignored.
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
}
