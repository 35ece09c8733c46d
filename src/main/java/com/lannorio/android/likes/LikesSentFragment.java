/*
 * Shows the members the user has liked as a mini-profile grid, driven by the shared LikeSentStore
 * singleton. onCreateView picks the empty or loading state from the store's usernames. fetchIds
 * then asks MemberService for an ordered id list for those usernames on the "/like/sent" path,
 * rebuilds the store from the reply, and drops the held full profiles before loading them again
 * from the start index. A failed request stops the refresh spinner, clears the adapter and shows
 * the empty view. The other overrides give the base fragment its path, store, empty text and
 * member ids.
 */
package com.lannorio.android.likes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.models.member.LikeIdResponse;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.services.stores.BaseStore;
import com.lannorio.android.services.stores.LikeSentStore;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.List;
import java.util.Map;

public class LikesSentFragment extends OasisMiniProfileFragment {
    private static final String TAG = LikesSentFragment.class.getSimpleName();
    private static final String sPath = "/like/sent";

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is not retained, so a configuration change builds a new instance and view,
        // and onCreateView re-reads the store's state.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The empty check reads LikeSentStore, so the sent tab shows empty or loading based on
        // sent likes.
        if (LikeSentStore.getInstance().getUsernames().isEmpty()) {
            showEmptyView(true);
        } else {
            showProgress();
        }

        return view;
    }

    @Override
    protected Map<String, Object> getParameters() {
        return null;
    }

    @Override
    protected String getPath() {
        return sPath;
    }

    @Override
    protected String getEmptyText() {
        return getResources().getString(R.string.likes_who_i_like_none);
    }

    @Override
    protected BaseStore getStore() {
        return LikeSentStore.getInstance();
    }

    @Override
    protected void refreshFullProfiles() {
        LikeSentStore.removeUnusedFullProfiles(this.fullProfiles, LikeSentStore.getInstance().getUsernames());
    }

    @Override
    protected List<String> getMemberIds() {
        return LikeSentStore.getInstance().getMemberIds();
    }

    @Override
    protected void fetchIds() {
        // With no usernames there is nothing to ask the server for, so the grid is built from what
        // is already held and the request is skipped.
        if (LikeSentStore.getInstance().getUsernames().isEmpty()) {
            buildGridView();
            return;
        }

        // mIsLoading stays true while the request runs; the error path below sets it back to
        // false, and the success path hands off to fetchFullProfileWithStartIndex.
        mIsLoading = true;
        showProgress();

        MemberService.get().fetchOrderedIdList(getBaseActivity(), LikeSentStore.getInstance().getUsernames(), getPath(), new OasisSuccessResponseCallback<List<LikeIdResponse>>() {
            @Override
            public void onSuccessResponse(List<LikeIdResponse> response) {
                // Either callback can arrive after the fragment has left its activity, so it
                // returns before touching views or resources.
                if (!isAdded() || isRemoving()) {
                    return;
                }

                // The store is rebuilt from the response, so a like no longer pending drops out.
                LikeSentStore.getInstance().clear();
                for (LikeIdResponse memberObj : response) {
                    // Member ids come back as ints and are stored as strings, in the order the
                    // server returned them.
                    LikeSentStore.getInstance().add(true, Integer.toString(memberObj.getLinkMemberId()));
                }

                // The held profiles are dropped so the refetch fills the grid in the rebuilt
                // order, without stale entries.
                fullProfiles.clear();

                fetchFullProfileWithStartIndex();
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse error) {
                if (!isAdded() || isRemoving()) {
                    return;
                }

                // The pull-to-refresh indicator is only stopped if a pull started this fetch.
                if (mPullToRefreshLayout.isRefreshing()) {
                    mPullToRefreshLayout.setRefreshing(false);
                }

                hideProgress();

                if (mMiniProfileAdaptor != null) {
                    mMiniProfileAdaptor.clear();
                }
                showEmptyView(true);
                mIsLoading = false;
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return true;
            }
        });
    }
}
