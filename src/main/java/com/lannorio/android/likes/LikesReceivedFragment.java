/*
 * Shows the grid of members who liked the current member. It is backed by the shared
 * LikeReceiveStore and by the base mini-profile fragment's loading, grid and empty-view code.
 * fetchIds asks MemberService for the ordered id list at /like/received, adds each returned member
 * id to the store, clears the loaded profiles and has the profiles fetched again from the start.
 * Once registered on the EventBus in onResume, it handles events on the main thread. For a
 * subscription presence event it looks up the member, puts their full profile at the front of the
 * grid and stores their id. For a cancelled subscription it removes that member's profile.
 */
package com.lannorio.android.likes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannorio.android.R;
import com.lannorio.android.events.subscription.ReceivedSubscriptionBeenRemovedEvent;
import com.lannorio.android.events.subscription.SubPresenceReceivedEvent;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.MiniMember;
import com.lannorio.android.models.member.LikeIdResponse;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.services.stores.BaseStore;
import com.lannorio.android.services.stores.LikeReceiveStore;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LikesReceivedFragment extends OasisMiniProfileFragment {

    private static final String TAG = "LikesReceivedFragment";
    private static final String sPath = "/like/received";

    public LikesReceivedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained, unlike the host LikesFragment.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The grid is built right away only while the store holds no usernames.
        if (LikeReceiveStore.getInstance().getLowerCaseUsernames().isEmpty()) {
            buildGridView();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs each time the fragment returns to the foreground, and greenrobot EventBus
        // throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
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
    public String getTitle() {
        return null;
    }

    @Override
    protected BaseStore getStore() {
        return LikeReceiveStore.getInstance();
    }

    @Override
    protected String getEmptyText() {
        return getResources().getString(R.string.likes_who_likes_me_none);
    }

    @Override
    protected void fetchIds() {
        if (LikeReceiveStore.getInstance().getJids().isEmpty()) {
            buildGridView();
        }

        // mIsLoading is set here and cleared again in the error callback.
        mIsLoading = true;
        showProgress();
        MemberService.get().fetchOrderedIdList(getActivity(),
                LikeReceiveStore.getInstance().getLowerCaseUsernames(),
                getPath(), new OasisSuccessResponseCallback<List<LikeIdResponse>>() {

                    @Override
                    public void onSuccessResponse(List<LikeIdResponse> arrayList) {
                        // The response can arrive after the fragment has been detached; late
                        // responses are dropped before any view or store work.
                        if (!isAdded() || isRemoving()) {
                            return;
                        }
                        for (LikeIdResponse idResponse : arrayList) {
                            // Ids arrive as ints and are stored as strings.
                            LikeReceiveStore
                                    .getInstance()
                                    .add(true,
                                            Integer.toString(idResponse
                                                    .getLinkMemberId()));
                        }

                        // Clearing first makes the profile fetch start again from index 0 with the
                        // updated ids.
                        fullProfiles.clear();
                        fetchFullProfileWithStartIndex();
                    }
                }, new OasisErrorResponseCallback() {

                    @Override
                    public void onErrorResponse(OasisErrorResponse errorResponse) {
                        if (!isAdded() || isRemoving()) {
                            return;
                        }
                        // On failure the refresh spinner stops, the grid is cleared and the empty
                        // view is shown.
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

    @Override
    protected void refreshFullProfiles() {
        LikeReceiveStore.removeUnusedFullProfiles(fullProfiles,
                LikeReceiveStore.getInstance().getJids());
    }

    @Override
    protected List<String> getMemberIds() {
        return LikeReceiveStore.getInstance().getMemberIds();
    }

    public void onEventMainThread(SubPresenceReceivedEvent event) {
        // The username is the part of the JID before '@', e.g. "user42@host/res" gives "user42". A
        // JID with no '@' makes indexOf return -1, and substring then throws.
        final String username = event.getJid().substring(0,
                event.getJid().indexOf("@"));
        MemberService.get().getMemberByUsername(getActivity(), username,
                new OasisSuccessResponseCallback<List<MiniMember>>() {

                    @Override
                    public void onSuccessResponse(List<MiniMember> response) {
                        if (response == null || response.isEmpty()) {
                            return;
                        }

                        // All matching members are collected; their profiles are fetched and
                        // shown, then each id is added to the store.
                        List<String> memberIds = new ArrayList<>();
                        for (MiniMember member : response) {
                            memberIds.add(member.getMemberId());
                        }
                        onNewSubscription(memberIds);
                        for (String memberId : memberIds) {
                            LikeReceiveStore.getInstance().add(memberId);
                        }
                    }
                }, null);
    }

    private void onNewSubscription(List<String> memberIds) {
        MemberService
                .get()
                .fetchFullProfiles(getActivity(), memberIds, 0,
                        new OasisSuccessResponseCallback<List<FullProfile>>() {

                            @Override
                            public void onSuccessResponse(
                                    List<FullProfile> fullProfiles) {
                                // The parameter hides the field, hence LikesReceivedFragment.this.
                                // New profiles go first: loaded [A, B] plus new [C] becomes [C, A,
                                // B]. A copy is built because the field itself is the list being
                                // rewritten.
                                if (isAdded()) {
                                    List<FullProfile> profiles = new ArrayList<>();
                                    profiles.addAll(fullProfiles);
                                    profiles.addAll(LikesReceivedFragment.this.fullProfiles);
                                    LikesReceivedFragment.this.fullProfiles
                                            .clear();
                                    LikesReceivedFragment.this.fullProfiles
                                            .addAll(profiles);

                                    buildGridView();
                                }
                            }
                        }, null);
    }

    public void onEventMainThread(ReceivedSubscriptionBeenRemovedEvent event) {
        // Only the ACTION_CANCELLED action removes the profile; any other action is ignored here.
        if (event.getAction().equals("ACTION_CANCELLED")) {
            removeFullProfileByJidOnEvent(event.getJid());
        }
    }
}
