/*
 * Base for the like stores. It adds a username list set by subclasses and a username-to-id map on
 * top of the mini-profile paging store. fetchOrderedIdList sends every known username as one
 * query, turns the server's ordered results into member ids, fills the map, and replaces the id
 * list. fetchMiniProfileByUsername loads one profile and puts it at the front of both lists,
 * keeping the map and start index in step. Subclasses use the map to drop ids when a like
 * disappears.
 */
package com.lannorio.android.services;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.lannorio.android.fragments.adapters.MiniProfileAdaptor;
import com.lannorio.android.models.MiniProfile;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.VolleyGsonRequest;
import com.lannorio.android.webservice.VolleyStringRequest;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LikesStore extends MiniProfileStore {
    private static final String TAG = LikesStore.class.getSimpleName();

    /**
     * Assigned by subclasses from events. It may be null until then.
     */
    protected List<String> mUsernameList;
    /**
     * Maps a username to a member id string. Filled from ordered-id results and from prepended
     * profiles.
     */
    protected Map<String, String> mNameIdMap = new HashMap<>();

    protected LikesStore(Context appContext) {
        super(appContext, MiniProfileAdaptor.AdaptorType.DEFAULT);
    }

    protected LikesStore(Context appContext, MiniProfileAdaptor.AdaptorType adaptorType){
        super(appContext, adaptorType);
    }

    /**
     * Example: pathKey "/x" with usernames ["a", "b c"] requests "/x?memberList=a,b+c". With a
     * null or empty list, only pathKey is requested.
     */
    public void fetchOrderedIdList(String pathKey, final OasisSuccessResponseCallback<String> successCallback, OasisErrorResponseCallback errorCallback) {

        VolleyClient vc = VolleyClient.getInstance(mContext);
        VolleyStringRequest stringRequest = vc.createStringRequest(Request.Method.GET,
                pathKey + buildUsernameParameterList(mUsernameList),
                null,
                new OasisSuccessResponseCallback<String>() {
                    @Override
                    public void onSuccessResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            JSONArray results = jObj.getJSONArray("results");

                            List<String> idList = new ArrayList<String>();

                            for (int i = 0; i < results.length(); i++) {
                                JSONObject obj = results.getJSONObject(i);
                                String username = obj.getString("username");
                                // The int id is turned into a string so it matches the String keys
                                // and values used elsewhere.
                                String id = String.valueOf(obj.getInt("linkMemberId"));

                                idList.add(id);
                                mNameIdMap.put(username, id);
                            }
                            // Replaces the id list in the server's order, and only after the whole
                            // array has parsed.
                            setIdList(idList);
                        } catch (JSONException e) {
                            // On malformed JSON the id list is left unchanged, though map entries
                            // already added stay. The success callback below still runs with the
                            // raw text.
                            e.printStackTrace();
                        }
                        successCallback.onSuccessResponse(response);
                    }
                },
                errorCallback);
        vc.enqueueRequestWithTag(this, stringRequest);
    }

    public void fetchMiniProfileByUsername(String username,
                                                     final OasisSuccessResponseCallback<MiniProfile> successResponseCallback,
                                                     final OasisErrorResponseCallback errorResponseCallback) {

        try {
            // URLEncoder turns spaces into '+', which is form encoding. Swapping in %20 makes it
            // valid in a path: "ann lee" becomes "ann%20lee".
            username = URLEncoder.encode(username, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        VolleyClient vc = VolleyClient.getInstance(mContext);
        // A TypeToken subclass keeps the generic ArrayList<MiniProfile> type, so Gson can build
        // typed elements.
        Type type = new TypeToken<ArrayList<MiniProfile>>(){}.getType();
        VolleyGsonRequest<List<MiniProfile>> jsonRequest = vc.createGsonArrayRequest(Request.Method.GET,
                "/miniprofile/" + username,
                type,
                "profiles",
                null,
                new OasisSuccessResponseCallback<List<MiniProfile>>() {
                    @Override
                    public void onSuccessResponse(List<MiniProfile> miniProfiles) {
                        MiniProfile miniProfile = null;
                        // With an empty result the callback receives null, and no list or map
                        // changes.
                        if (miniProfiles.size() > 0) {
                            miniProfile = miniProfiles.get(0);

                            // Need a transform to the image URL
                            miniProfile.getPrimary().setImageURL(miniProfile.getPrimary()
                                    .getImageURL()
                                    .replaceFirst(Pattern.quote("[width]x[height]"),
                                            "120x160"));
                            // Prepending to both lists keeps ids and profiles at matching
                            // positions.
                            mIdList.add(0, miniProfile.getMemberId());
                            mMiniProfileList.add(0, miniProfile);
                            mNameIdMap.put(miniProfile.getUsername(), miniProfile.getMemberId());

                            // Past the first page, shifting by one keeps the window on the same
                            // entries. At 0 the new profile falls inside the window instead.
                            if (getStartIndex() > 0) {
                                offsetStartIndexBy(1);
                            }
                        }

                        // Either callback may be null. Results and errors are then dropped
                        // silently.
                        if (successResponseCallback != null) {
                            successResponseCallback.onSuccessResponse(miniProfile);
                        }
                    }
                },
                new OasisErrorResponseCallback() {
                    @Override
                    public void onErrorResponse(OasisErrorResponse error) {
                        if (errorResponseCallback != null) {
                            errorResponseCallback.onErrorResponse(error);
                        }
                    }

                    @Override
                    public boolean hasMyOwnPopUp() {
                        return false;
                    }
                });
        vc.enqueueRequestWithTag(this, jsonRequest);
    }

    /**
     * Each name is URL-encoded and followed by a comma, and the final comma is then cut. ["x"]
     * gives "?memberList=x", and null or empty gives "".
     */
    protected String buildUsernameParameterList(List<String> usernameList) {
        String usernameParameterList = "";
        if (usernameList != null && usernameList.size() > 0) {
            StringBuilder url = new StringBuilder();
            for (String username : usernameList) {
                try {
                    String encodedUsername = URLEncoder.encode(username, "UTF-8");
                    url.append(encodedUsername);
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch does not
                    // run in practice.
                    e.printStackTrace();
                }
                url.append(',');
            }
            // Remove the comma in the end, always safe to remove the last (redundant) char
            url.deleteCharAt(url.length() - 1);
            usernameParameterList = "?memberList=" + url.toString();
        }
        return usernameParameterList;
    }

    /**
     * Returns the field itself, so callers changing it change the store's list.
     */
    public List<String> getUsernameList() {
        return mUsernameList;
    }
}
