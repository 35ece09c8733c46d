/*
 * Keeps one shared, paged list of members whose ids come from the blocked-members endpoint.
 * fetchBlockedMemberIds stores the returned ids and derives the page count from them.
 * fetchMiniMembers then loads one 20-id page at a time, appending the results and advancing
 * mCurrentPage, so hasNextPage turns false once every page has loaded. Every request is tagged
 * with this instance, so cancelRequests drops whatever is still queued, and clearMiniMemberCache
 * returns all paging state to empty.
 */
package com.lannorio.android.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.lannorio.android.models.MiniMember;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.VolleyGsonRequest;
import com.lannorio.android.webservice.VolleyStringRequest;
import com.lannorio.android.webservice.WebServiceUtils;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MiniMemberStore extends OasisWebServiceStore {

    private static final String TAG = MiniMemberStore.class.getSimpleName();
    /**
     * Page size, used both for the page count and for slicing ids into each request URL.
     */
    private static final int NUM_PER_PAGE = 20;

    /**
     * Created on the first call to get and reused afterwards.
     */
    private static MiniMemberStore sMiniMemberStore;

    private Context mAppContext;
    /**
     * Number of pages loaded so far; each successful fetchMiniMembers reply adds one, so it also
     * names the last 1-based page fetched.
     */
    private int mCurrentPage;
    private int mTotalPage;
    private List<String> mMemberIdList;
    private List<MiniMember> mMiniMemberList;

    private MiniMemberStore(Context appContext) {
        mAppContext = appContext;

        mCurrentPage = 0;
        mTotalPage = 0;
        mMemberIdList = new ArrayList<>();
        mMiniMemberList = new ArrayList<>();
    }

    /**
     * Only the context from the first call is kept; later calls return the existing store and
     * ignore c.
     */
    public static MiniMemberStore get(Context c) {
        if (sMiniMemberStore == null) {
            sMiniMemberStore = new MiniMemberStore(c);
        }
        return sMiniMemberStore;
    }

    /**
     * Stores the given list itself rather than a copy, and restarts paging. Example: 45 ids give
     * ceil(45 / 20.0) = 3 pages, so hasNextPage stays true until three pages have loaded. Members
     * already in mMiniMemberList are left as they are.
     */
    public void setMemberIdList(List<String> memberIdList) {
        mMemberIdList = memberIdList;

        mCurrentPage = 0;
        mTotalPage = (int) Math.ceil(mMemberIdList.size() / (double) NUM_PER_PAGE);
    }

    public List<MiniMember> getMiniMemberList() {
        return mMiniMemberList;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * mMemberIdList.clear() empties the list object held, which after setMemberIdList is the same
     * list that was passed in.
     */
    public void clearMiniMemberCache() {
        mCurrentPage = 0;
        mTotalPage = 0;
        mMemberIdList.clear();
        mMiniMemberList.clear();
    }

    @Override
    public boolean hasNextPage() {
        return (mCurrentPage < mTotalPage);
    }

    public void cancelRequests() {
        Log.d(TAG, "cancelRequests() called");

        // cancel requests associated with this instance
        VolleyClient vc = VolleyClient.getInstance(mAppContext);
        vc.cancelRequestsWithTag(this);
    }

    /**
     * On success the ids replace the stored list and reset paging before the caller's callback
     * runs, so that callback can start page fetches straight away.
     */
    public void fetchBlockedMemberIds(final OasisSuccessResponseCallback<List<String>> successCallback,
                final OasisErrorResponseCallback errorCallback) {
        final Type type = new TypeToken<ArrayList<String>>(){}.getType();

        final VolleyClient vc = VolleyClient.getInstance(mAppContext);
        VolleyGsonRequest<List<String>> getMemberIdsRequest = vc.createGsonArrayRequest(
                Request.Method.GET,
                "/blocked",
                type,
                "memberIds",
                null,
                new OasisSuccessResponseCallback<List<String>>() {
                    @Override
                    public void onSuccessResponse(List<String> memberIds) {
                        setMemberIdList(memberIds);
                        successCallback.onSuccessResponse(memberIds);
                    }
                },
                errorCallback
        );
        vc.enqueueRequestWithTag(this, getMemberIdsRequest);
    }

    /**
     * pageToLoad is 1-based: page 1 asks for ids 0 to 19, page 2 for ids 20 to 39. Results are
     * appended, not replaced, and mCurrentPage advances by one whichever page was asked for.
     */
    public void fetchMiniMembers(int pageToLoad,
                                 final OasisSuccessResponseCallback<List<MiniMember>> successCallback,
                                 OasisErrorResponseCallback errorCallback) {
        final String url = buildGetMiniMembersUrl("/member/", pageToLoad);
        final Type type = new TypeToken<ArrayList<MiniMember>>(){}.getType();

        VolleyClient vc = VolleyClient.getInstance(mAppContext);
        VolleyGsonRequest<List<MiniMember>> getMiniMembersRequest = vc.createGsonArrayRequest(
                Request.Method.GET,
                url,
                type,
                "members",
                null,
                new OasisSuccessResponseCallback<List<MiniMember>>() {
                    @Override
                    public void onSuccessResponse(List<MiniMember> miniMembers) {
                        WebServiceUtils.fillImageSizeForMiniMembers(miniMembers);

                        mMiniMemberList.addAll(miniMembers);
                        ++mCurrentPage;

                        // NOTE: order is important, need to update parameter then invoke callback
                        successCallback.onSuccessResponse(miniMembers);
                    }
                },
                errorCallback
        );
        vc.enqueueRequestWithTag(this, getMiniMembersRequest);
    }

    /**
     * Sends a DELETE with no callbacks, so neither success nor failure is reported, and the local
     * id and member lists are not updated.
     */
    public void removeBlockedMember(String blockedMemberId) {
        VolleyClient vc = VolleyClient.getInstance(mAppContext);
        VolleyStringRequest unblockMemberRequest = vc.createStringRequest(
                Request.Method.DELETE,
                "/member/" + blockedMemberId + "/profile/block",
                null,
                null,
                null
        );
        vc.enqueueRequestWithTag(this, unblockMemberRequest);
    }

    /**
     * Example with 45 ids and pageToLoad 3: startIndex is 40 and endIndex 60 is clamped to 45, so
     * the URL is "/member/" followed by the five ids at positions 40 to 44, joined by commas.
     */
    private String buildGetMiniMembersUrl(String baseUrl, int pageToLoad) {
        int startIndex = (pageToLoad - 1) * NUM_PER_PAGE;
        int endIndex = pageToLoad * NUM_PER_PAGE;
        if (endIndex > mMemberIdList.size()) {
            endIndex = mMemberIdList.size();
        }

        List<String> idsToFetch = mMemberIdList.subList(startIndex, endIndex);

        StringBuilder sb = new StringBuilder(baseUrl);
        for (String id : idsToFetch) {
            sb.append(id);
            sb.append(',');
        }

        // delete the trailing comma
        int lastIndex = sb.length() - 1;
        // If the page holds no ids, the URL ends with the base path's slash and nothing is
        // removed.
        if (sb.charAt(lastIndex) == ',') {
            sb.deleteCharAt(lastIndex);
        }

        return sb.toString();
    }
}
