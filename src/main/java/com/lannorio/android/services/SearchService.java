/*
 * Runs member searches, either by username or from a map of filters, and records each one in
 * SearchStore: the kind of search, the filters and the member ids returned. Both methods clear the
 * store before sending a GET through VolleyClient. On success they save the ids to the store
 * before passing them to the caller's callback, so SearchStore already holds the new results when
 * that callback runs.
 */
package com.lannorio.android.services;

import android.app.Activity;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.lannorio.android.services.stores.SearchStore;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchService {
    private static final String TAG = SearchService.class.getSimpleName();
    private static SearchService INSTANCE = null;

    private SearchService(){}

    public static SearchService getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new SearchService();
        }
        return INSTANCE;
    }

    /**
     * The username is URL-encoded into the path, and the reply is parsed as a list of strings,
     * with "memberIds" passed to the array request.
     */
    public void searchByUserName(Activity activity,
                                 String userName,
                                 final OasisSuccessResponseCallback<List<String>> successResponseCallback,
                                 final OasisErrorResponseCallback errorCallback) {

        // Any exception here is only printed. The flag and the cleared store stay as set, no
        // request is sent and neither callback is called.
        try {
            Type listType = new TypeToken<ArrayList<String>>() {}.getType();
            VolleyClient volley = VolleyClient.getInstance();
            // The flag is set to true here because this is the by-username search.
            SearchStore.IS_LAST_SEARCH_BY_USERNAME = true;
            SearchStore.get().clear();
            volley.enqueueRequestWithTag(this,
                    volley.createGsonArrayRequest(activity, Request.Method.GET,
                            "/search/byusername/"
                                    + URLEncoder.encode(userName, "utf-8"), listType, "memberIds",
                            null, new OasisSuccessResponseCallback<List<String>>() {
                        @Override
                        public void onSuccessResponse(List<String> usernameList) {
                            SearchStore.get().setMemberIds(usernameList);
                            successResponseCallback.onSuccessResponse(usernameList);
                        }
                    }, errorCallback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the query string by hand. Example with keys iterated as gender, then ages, holding 1
     * and [20, 30]: "gender=1", then "ages=20%2C30%2C" trimmed to "ages=20%2C30", giving
     * /search?gender=1&ages=20%2C30.
     */
    public void search(Activity activity, Map<String, Object> params,
                       final OasisSuccessResponseCallback<List<String>> successResponseCallback,
                       final OasisErrorResponseCallback errorCallback) {

        Type listType = new TypeToken<ArrayList<String>>() {}.getType();
        VolleyClient volley = VolleyClient.getInstance();
        SearchStore.IS_LAST_SEARCH_BY_USERNAME = false;
        SearchStore.get().clear();
        // The filters are recorded before the request is sent, so the store holds them even if the
        // search fails.
        SearchStore.get().setSearchParams(params);

        String searchParams = "";
        if (params.size() > 0) {
            //adding params to url
            searchParams += "?";
            boolean first = true;
            // Keys follow the map's own iteration order. Only ArrayList values are treated as
            // lists. Any other value, including other List types, is appended through its string
            // form without URL encoding.
            for (String key : params.keySet()) {
                if(params.get(key) instanceof ArrayList){
                    ArrayList<String> list = (ArrayList<String>)params.get(key);
                    // An empty list adds nothing, not even its key, and leaves first unchanged, so
                    // the next key gets no leading ampersand. If every value is an empty list, the
                    // URL ends with a bare "?".
                    if(list.size() > 0) {
                        if (!first){
                            searchParams += "&";
                        } else {
                            first = false;
                        }

                        // list values are joined with an encoded comma; the trailing one is cut off
                        searchParams += key + "=";
                        for (String el : list) {
                            searchParams += el + "%2C";
                        }
                        // Cuts exactly three characters, the length of the last "%2C"; the size
                        // check above guarantees at least one element was appended.
                        searchParams = searchParams.substring(0, searchParams.length() - 3);
                    }
                } else {
                    if (!first){
                        searchParams += "&";
                    } else {
                        first = false;
                    }
                    searchParams += key + "=" + params.get(key);
                }
            }
        }
        volley.enqueueRequestWithTag(this,
                volley.createGsonArrayRequest(activity, Request.Method.GET,
                        "/search" + searchParams, listType, "memberIds", null,
                        new OasisSuccessResponseCallback<List<String>>() {
                    @Override
                    public void onSuccessResponse(List<String> usernameList) {
                        SearchStore.get().setMemberIds(usernameList);
                        successResponseCallback.onSuccessResponse(usernameList);
                    }
                }, errorCallback));
    }
}
