/*
 * Base for stores that page through member profiles using an ordered id list. fetchMemberIdList
 * fetches the ids for a query, stores them and resets the paging offset. fetchMiniProfiles then
 * requests up to 18 profiles from a start index and advances mStartIndex by the number of ids it
 * asked for, so hasNextPage turns false once the offset reaches the id count. Loaded profiles
 * collect in mMiniProfileList, which a fetch from index 0 replaces. Requests are tagged with this
 * instance so cancelRequests can drop them.
 */
package com.lannorio.android.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.lannorio.android.fragments.adapters.MiniProfileAdaptor;
import com.lannorio.android.models.MiniProfile;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.VolleyGsonRequest;
import com.lannorio.android.webservice.WebServiceUtils;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class MiniProfileStore extends OasisWebServiceStore {

    private static final String TAG = MiniProfileStore.class.getSimpleName();
    /**
     * Profiles requested per fetch; the last page may be shorter.
     */
    protected static final int NUM_PER_PAGE = 18;

    protected Context mContext;
    /**
     * Kind of adaptor this store feeds, fixed by the subclass constructor.
     */
    protected MiniProfileAdaptor.AdaptorType mType;

    protected List<String> mIdList;
    protected List<MiniProfile> mMiniProfileList;

    /**
     * Guards mStartIndex inside getStartIndex, resetStartIndex and offsetStartIndexBy.
     */
    protected final Object mLockObj;
    /**
     * Position in mIdList of the next id whose profile has not yet been requested.
     */
    protected int mStartIndex;

    protected MiniProfileStore(Context context, MiniProfileAdaptor.AdaptorType type) {
        mContext = context;
        mType = type;

        mStartIndex = 0;
        mLockObj = new Object();

        mIdList = new ArrayList<>();
        mMiniProfileList = new ArrayList<>();
    }

    public int getStartIndex() {
        synchronized (mLockObj) {
            return mStartIndex;
        }
    }

    public void resetStartIndex() {
        synchronized (mLockObj) {
            mStartIndex = 0;
        }
    }

    public void offsetStartIndexBy(int offset) {
        synchronized (mLockObj) {
            mStartIndex += offset;
        }
    }

    public List<String> getIdList() {
        return mIdList;
    }

    /**
     * Keeps the given list itself, not a copy; the start index is left unchanged here.
     */
    public void setIdList(List<String> idList) {
        mIdList = idList;
    }

    @Override
    public boolean hasNextPage() {
        return (mStartIndex < mIdList.size());
    }

    public List<MiniProfile> getMiniProfileList() {
        return mMiniProfileList;
    }

    public void addMiniProfiles(List<MiniProfile> profiles) {
        mMiniProfileList.addAll(profiles);
    }

    public MiniProfile getMiniProfileAtIndex(int index) {
        return mMiniProfileList.get(index);
    }

    public void removeMiniProfileAtIndex(int index) {
        mMiniProfileList.remove(index);
    }

    /**
     * Linear scan by member id, returning null if nothing matches. Only profiles already fetched
     * are searched, not the full id list.
     */
    public MiniProfile getMiniProfileById(String id) {
        for (MiniProfile mp : mMiniProfileList) {
            if (mp.getMemberId().compareTo(id) == 0) {
                return mp;
            }
        }

        return null;
    }

    /**
     * Counts ids, not loaded profiles, so it can exceed getMiniProfileList().size() until every
     * page is fetched.
     */
    public int getTotalCount() {
        return mIdList.size();
    }

    /**
     * Clears the id list object in place, which after setIdList is the list the caller supplied.
     */
    public void clearMiniProfileCache() {
        resetStartIndex();

        mIdList.clear();
        mMiniProfileList.clear();
    }

    /**
     * path and params form the request URL. On success the ids replace the stored list, and the
     * offset, the saved viewing position and the last load time are all reset before the caller's
     * callback runs.
     */
    public void fetchMemberIdList(String path, Map<String, Object> params,
                                  final OasisSuccessResponseCallback<List<String>> successCallback,
                                  OasisErrorResponseCallback errorCallback) {
        VolleyClient vc = VolleyClient.getInstance(mContext);

        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        VolleyGsonRequest<List<String>> getIdListRequest = vc.createGsonArrayRequest(
                Request.Method.GET,
                generateGetIdListUrl(path, params),
                type,
                "memberIds",
                null,
                new OasisSuccessResponseCallback<List<String>>() {
                    @Override
                    public void onSuccessResponse(List<String> memberIds) {
                        setIdList(memberIds);
                        resetStartIndex();

                        mCurrentPosition = 0;
                        mLastLoadTime = new Date();

                        successCallback.onSuccessResponse(memberIds);
                    }
                },
                errorCallback
        );
        vc.enqueueRequestWithTag(this, getIdListRequest);
    }

    /**
     * Example with 40 ids and startIndex 36: the URL carries ids 36 to 39, and requestedCount is
     * min(54, 40) - 36 = 4. subList throws IndexOutOfBoundsException if startIndex exceeds the id
     * count.
     */
    public void fetchMiniProfiles(final int startIndex,
                                  final OasisSuccessResponseCallback<List<MiniProfile>> successCallback,
                                  OasisErrorResponseCallback errorCallback) {
        final String getProfilesUrl = buildGetMiniProfilesUrl("/results/profile/", startIndex);
        final int requestedCount = Math.min(startIndex + NUM_PER_PAGE, mIdList.size()) - startIndex;

        Type type = new TypeToken<ArrayList<MiniProfile>>(){}.getType();
        VolleyClient vc = VolleyClient.getInstance(mContext);
        VolleyGsonRequest<List<MiniProfile>> getProfilesRequest = vc.createGsonArrayRequest(
                Request.Method.GET,
                getProfilesUrl,
                type,
                "profiles",
                null,
                new OasisSuccessResponseCallback<List<MiniProfile>>() {
                    @Override
                    public void onSuccessResponse(List<MiniProfile> miniProfiles) {
                        WebServiceUtils.fillImageSizeForProfiles(miniProfiles);

                        // A fetch from index 0 counts as a fresh load, so earlier profiles are
                        // dropped before the new ones are appended.
                        if (startIndex == 0) {
                            mMiniProfileList.clear();
                        }
                        addMiniProfiles(miniProfiles);
                        // Moves by the number of ids requested, so a short reply does not cause
                        // its remaining ids to be asked for again next time.
                        offsetStartIndexBy(requestedCount);

                        successCallback.onSuccessResponse(miniProfiles);
                    }
                },
                errorCallback
        );
        vc.enqueueRequestWithTag(this, getProfilesRequest);
    }

    public void cancelRequests() {
        Log.d(TAG, "cancelRequests() called");

        // cancel requests associated with this instance
        VolleyClient vc = VolleyClient.getInstance(mContext);
        vc.cancelRequestsWithTag(this);
    }

    /**
     * Example: path "/x" with {a=1, b=two} gives "/x?a=1&b=two", in the map's key order, with
     * values appended in their toString form. A null or empty map returns the path unchanged.
     */
    private String generateGetIdListUrl(String path, Map<String, Object> parameters) {
        StringBuilder sb = new StringBuilder(path);

        if (parameters != null && parameters.size() > 0) {
            sb.append('?');
            for (String key : parameters.keySet()) {
                sb.append(key);
                sb.append('=');
                sb.append(parameters.get(key).toString());
                sb.append('&');
            }

            int lastIndex = sb.length() - 1;
            if (sb.charAt(lastIndex) == '&') {
                sb.deleteCharAt(lastIndex);
            }
        }

        return sb.toString();
    }

    /**
     * Example with 40 ids and startIndex 18: endIndex is 36, so the URL lists ids 18 to 35,
     * comma-separated, after the base path.
     */
    private String buildGetMiniProfilesUrl(String baseUrl, int startIndex) {
        int endIndex = startIndex + NUM_PER_PAGE;
        if (endIndex > mIdList.size()) {
            endIndex = mIdList.size();
        }
        Log.w(TAG, startIndex + " - " + endIndex);

        List<String> idsToFetch = mIdList.subList(startIndex, endIndex);

        StringBuilder sb = new StringBuilder(baseUrl);
        for (String id : idsToFetch) {
            sb.append(id);
            sb.append(',');
        }

        // delete the trailing comma
        int lastIndex = sb.length() - 1;
        // With no ids in range, the URL ends in the base path's slash and nothing is removed.
        if (sb.charAt(lastIndex) == ',') {
            sb.deleteCharAt(lastIndex);
        }

        return sb.toString();
    }
}
