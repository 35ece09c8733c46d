/*
 * Single profile store for search results, fed by two kinds of id query. SearchByUserName looks
 * members up by a URL-encoded name, while Search builds a query string from a parameter map. Both
 * clear the cached ids, profiles and offset first, then on success store the returned ids before
 * calling the caller's callback. Profile pages are then loaded through the inherited
 * fetchMiniProfiles. The static isLastSearchByName records which kind of search was issued last.
 */
package com.lannorio.android.services;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.lannorio.android.fragments.adapters.MiniProfileAdaptor;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.VolleyGsonRequest;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchStore extends MiniProfileStore {

    private static final String TAG = SearchStore.class.getSimpleName();

    private static SearchStore sFullSearchStore;

    /**
     * Set before each request is sent, so it reflects the last search started, even if that
     * request later fails or is cancelled.
     */
    public static boolean isLastSearchByName = false;

    private SearchStore(Context c) {
        super(c, MiniProfileAdaptor.AdaptorType.SEARCH);
    }

    /**
     * Unlike the other stores, each call swaps in the given context, so later requests use the
     * most recent caller's context.
     */
    public static SearchStore get(Context c) {
        if (sFullSearchStore == null) {
            sFullSearchStore = new SearchStore(c);
        } else {
            sFullSearchStore.mContext = c;
        }
        return sFullSearchStore;
    }

    /**
     * The cache is cleared as soon as the search starts, so old results are gone even if the
     * request fails.
     */
    public void SearchByUserName(String userName,
                                 final OasisSuccessResponseCallback<List<String>> successCallback,
                                 OasisErrorResponseCallback errorCallback) {
        // The catch covers the checked exception from URLEncoder.encode; any failure is only
        // printed, and neither callback is called.
        try {
            final Type type = new TypeToken<ArrayList<String>>() {}.getType();
            VolleyClient vc = VolleyClient.getInstance(mContext);
            isLastSearchByName = true;

            clearMiniProfileCache();
            VolleyGsonRequest<List<String>> getMemberIdsRequest = vc.createGsonArrayRequest(
                    Request.Method.GET,
                    "/search/byusername/" + URLEncoder.encode(userName, "utf-8"),
                    type,
                    "memberIds",
                    null,
                    new OasisSuccessResponseCallback<List<String>>() {
                        @Override
                        public void onSuccessResponse(List<String> memberIds) {
                            setIdList(memberIds);

                            successCallback.onSuccessResponse(memberIds);
                        }
                    },
                    errorCallback);
            vc.enqueueRequestWithTag(this, getMemberIdsRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the query by hand: list values are encoded and joined with an encoded comma, other
     * values are encoded from their string form. Empty lists are skipped. A null map throws.
     */
    public void Search(Map<String, Object> searchParameter,
                       final OasisSuccessResponseCallback<List<String>> successCallback,
                       OasisErrorResponseCallback errorCallback) {
        final Type type = new TypeToken<ArrayList<String>>() {}.getType();
        VolleyClient vc = VolleyClient.getInstance(mContext);
        isLastSearchByName = false;

        clearMiniProfileCache();
        String url = "";

        // Example with {age=30, tags=[a b, c]}: the query becomes "?age=30&tags=a+b%2Cc", with
        // parameters in the map's iteration order. An empty map leaves url empty, so the request
        // goes to "/search" alone.
        if (searchParameter.size() > 0) {
            url = "?";
            // Only a parameter that is actually written clears this flag, so a skipped empty list
            // adds no stray "&".
            boolean isFistParam = true;
            for (String key : searchParameter.keySet()) {
                // Only ArrayList values are joined; any other collection type falls to the else
                // branch and is sent as its String.valueOf form.
                if (searchParameter.get(key) instanceof ArrayList) {
                    ArrayList<String> array = (ArrayList) searchParameter.get(key);
                    if (array.size() > 0) {

                        if (!isFistParam) {
                            url += "&";
                        } else {
                            isFistParam = false;
                        }

                        // list values are joined with an encoded comma
                        url += key + "=";
                        for (String str : array) {
                            url += encodeValue(str) + "%2C";
                        }
                        // Drops the final "%2C", three characters, left by the loop.
                        url = url.substring(0,url.length()-3);
                    }
                } else {
                    if (!isFistParam) {
                        url += "&";
                    } else {
                        isFistParam = false;
                    }
                    url += key + "=" + encodeValue(searchParameter.get(key));
                }
            }
        }

        VolleyGsonRequest<List<String>> getMemberIdsRequest = vc.createGsonArrayRequest(
                Request.Method.GET,
                "/search" + url,
                type,
                "memberIds",
                null,
                new OasisSuccessResponseCallback<List<String>>() {
                    @Override
                    public void onSuccessResponse(List<String> memberIds) {
                        setIdList(memberIds);

                        successCallback.onSuccessResponse(memberIds);
                    }
                },
                errorCallback);
        vc.enqueueRequestWithTag(this, getMemberIdsRequest);
    }

    /**
     * String.valueOf turns null into "null". Every Java platform must support UTF-8, so the
     * wrapped RuntimeException is not expected in practice.
     */
    private static String encodeValue(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
