/*
 * Keeps one shared, paged list of member summaries built from a list of member ids.
 * fetchBlockedMemberIds loads the ids and passes them to setMemberIdList, which sets the page
 * count. Each fetchMiniMembers call then requests one 20-id slice, appends the returned members to
 * the cached list and advances mCurrentPage, so hasNextPage turns false once every page has
 * loaded. All requests are tagged with the store, so cancelRequests can drop them, and
 * clearMiniMemberCache resets the paging and both lists.
 */
package com.lannorio.android.services.stores;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.lannorio.android.models.MiniMember;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.WebServiceUtils;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MiniMemberStore extends OasisWebServiceStore {

    private static final String TAG = "MiniMemberStore";
    private static final int NUM_PER_PAGE = 20;
    private static MiniMemberStore sMiniMemberStore;

    /**
     * Number of NUM_PER_PAGE-sized pages in mMemberIdList; mCurrentPage counts the pages fetched
     * successfully so far.
     */
    private int mTotalPage;
    private int mCurrentPage;
    private Context mAppContext;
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
     * Creates the store on first use with the given context; later calls return the same instance
     * and ignore their argument.
     */
    public static MiniMemberStore get(Context c) {
        if (sMiniMemberStore == null) {
            sMiniMemberStore = new MiniMemberStore(c);
        }

        return sMiniMemberStore;
    }

    public void setMemberIdList(List<String> memberIdList) {
        // Keeps the caller's list itself rather than a copy, and leaves already-fetched members in
        // mMiniMemberList.
        mMemberIdList = memberIdList;

        mCurrentPage = 0;
        // Rounds up so a partial last page counts: 45 ids give ceil(45 / 20.0) = 3 pages, and 0
        // ids give 0.
        mTotalPage = (int) Math.ceil(mMemberIdList.size() / (NUM_PER_PAGE * 1.0));
    }

    public List<MiniMember> getMiniMemberList() {
        return mMiniMemberList;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void clearMiniMemberCache() {
        mCurrentPage = 0;
        mTotalPage = 0;
        // Clears in place, so a list earlier handed to setMemberIdList is emptied as well.
        mMemberIdList.clear();
        mMiniMemberList.clear();
    }

    @Override
    public boolean hasNextPage() {
        // True while fewer pages have been fetched than exist; with 3 pages it turns false after
        // the third successful fetch.
        return (mCurrentPage < mTotalPage);
    }

    public void cancelRequests() {
        Log.d(TAG, "cancelRequests() called");
        VolleyClient.getInstance().cancelRequestsWithTag(this);
    }

    public void fetchBlockedMemberIds(Activity context,
                                                       final OasisSuccessResponseCallback<List<String>> successCallback,
                                                       OasisErrorResponseCallback errorCallback) {
        String url = "/blocked";
        String key = "memberIds";

        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        VolleyClient client = VolleyClient.getInstance();
        Request request = client.createGsonArrayRequest(
                context,
                Request.Method.GET,
                url,
                type,
                key,
                null,
                new OasisSuccessResponseCallback<List<String>>() {
                    @Override
                    public void onSuccessResponse(List<String> response) {
                        // Ids are stored and paging is reset before the caller's callback runs, so
                        // the caller can request page 1 from inside it.
                        MiniMemberStore.this.setMemberIdList(response);
                        successCallback.onSuccessResponse(response);
                    }
                },
                errorCallback);
        client.enqueueRequestWithTag(this, request);
    }

    public void fetchMiniMembers(Activity context,
                                                  int page,
                                                  final OasisSuccessResponseCallback<List<MiniMember>> successCallback,
                                                  OasisErrorResponseCallback errorCallback) {
        // page is 1-based; the URL lists that page's ids, comma-separated, after /member/.
        String url = buildGetMiniMembersUrl("/member/", page);
        String key = "members";

        Type type = new TypeToken<ArrayList<MiniMember>>(){}.getType();
        VolleyClient client = VolleyClient.getInstance();
        Request request = client.createGsonArrayRequest(
                context,
                Request.Method.GET,
                url,
                type,
                key,
                null,
                new OasisSuccessResponseCallback<List<MiniMember>>() {
                    @Override
                    public void onSuccessResponse(List<MiniMember> response) {
                        WebServiceUtils.fillImageSizeForMiniMembers(response);
                        // Only a successful response advances mCurrentPage; after an error the
                        // count stays put, so the same page can be requested again.
                        mMiniMemberList.addAll(response);
                        mCurrentPage++;
                        successCallback.onSuccessResponse(response);
                    }
                },
                errorCallback);
        client.enqueueRequestWithTag(this, request);
    }

    public void removeBlockedMember(Activity context, String memberId) {
        // Sent with no callbacks, and the cached id and member lists are left unchanged.
        String url = "/member/" + memberId + "/profile/block";
        VolleyClient client = VolleyClient.getInstance();
        Request request = client.createGsonObjectRequest(
                context,
                Request.Method.DELETE,
                url,
                null,
                null,
                null);
        client.enqueueRequestWithTag(this, request);
    }

    // PRIVATE HELPERS
    private String buildGetMiniMembersUrl(String baseUrl, int page) {
        // For 45 ids, page 3 gives start 40 and end 60, and end is then clamped to 45, so the last
        // five ids are used.
        int start = (page - 1) * NUM_PER_PAGE;
        int end = page * NUM_PER_PAGE;
        if (end > mMemberIdList.size()) { end = mMemberIdList.size(); }
        List<String> memberIdRangeList = mMemberIdList.subList(start, end);
        StringBuilder sb = new StringBuilder(baseUrl);
        for (String id : memberIdRangeList) {
            sb.append(id);
            sb.append(',');
        }

        // Trim the last ','
        int lastChar = sb.length()-1;
        // The check is needed because an empty slice leaves the builder ending in the slash of
        // baseUrl, and nothing is removed then.
        if (sb.charAt(lastChar) == ',') {
            sb.deleteCharAt(lastChar);
        }

        return sb.toString();
    }
}
