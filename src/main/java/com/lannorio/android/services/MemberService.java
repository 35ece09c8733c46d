/*
 * Builds and enqueues the member-related web requests through the shared VolleyClient: sessions,
 * password reset, contact form, account reactivation, location sharing, lookups by username,
 * member id lists and batches of full profiles. Each public method builds its relative URL and
 * body, creates a Gson-backed request and enqueues it tagged with this singleton, so
 * cancelRequests drops all of them at once. Results reach the caller only through the success and
 * error callbacks passed in. Two fetches also write shared state before forwarding results: id
 * lists for the nearby path go to NearbyStore, and full profiles get their image sizes filled and
 * are put into FullProfileCache.
 */
package com.lannorio.android.services;

import android.app.Activity;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.MiniMember;
import com.lannorio.android.models.member.LikeIdResponse;
import com.lannorio.android.models.member.Session;
import com.lannorio.android.models.member.SessionRequest;
import com.lannorio.android.services.stores.FullProfileCache;
import com.lannorio.android.services.stores.NearbyStore;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.VolleyGsonRequest;
import com.lannorio.android.webservice.WebServiceUtils;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MemberService {
    private final static String TAG = "MemberService";
    /**
     * Created lazily by get and then reused; the private constructor leaves get as the only way to
     * obtain an instance.
     */
    private static MemberService sMemberService;

    private MemberService() {
    }

    public static MemberService get() {
        if (sMemberService == null)
            sMemberService = new MemberService();

        return sMemberService;
    }

    public void cancelRequests() {
        Log.d(TAG, "cancelRequests() called");
        // Passes the same tag that every method here gives to enqueueRequestWithTag, so it cancels
        // every request this service has queued.
        VolleyClient.getInstance().cancelRequestsWithTag(this);
    }

    public void postSession(Activity activity, SessionRequest sessionRequest,
                            OasisSuccessResponseCallback<Session> callback, OasisErrorResponseCallback errorCallback) {
        VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.POST, "/member/session", sessionRequest, Session.class,
                null, callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void resetPassword(Activity activity, Map<String, String> params,
                              OasisSuccessResponseCallback<JSONObject> callback, OasisErrorResponseCallback errorCallback) {
        VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.PUT, "/member/password", params, JSONObject.class, null, callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void contactUs(Activity activity, Map<String, String> params,
                          OasisSuccessResponseCallback<JSONObject> callback, OasisErrorResponseCallback errorCallback) {
        VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.POST, "/contactussecure", params, JSONObject.class, null, callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void reactivateAccount(Activity activity, Map<String, String> params,
                                  OasisSuccessResponseCallback<String> callback, OasisErrorResponseCallback errorCallback) {
        VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.PUT, "/member/activate", params, callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    /**
     * Takes no callbacks from the caller, so the caller is never told whether the location post
     * succeeded.
     */
    public void shareLocation(Activity activity, Map<String, String> params) {
        VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.POST, "/roaming", params, null, null);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void getMembersByUsername(Activity activity, List<String> names,
                                     OasisSuccessResponseCallback<List<MiniMember>> callback, OasisErrorResponseCallback errorCallback) {
        // A null or empty list sends nothing and invokes neither callback, so a caller waiting for
        // a result gets no response at all.
        if (names == null || names.isEmpty())
            return;

        // Names are URL-encoded and joined with commas onto the path; for ["ann", "bo b"] the URL
        // becomes /member/byusername/ann,bo+b, since URLEncoder turns a space into +.
        StringBuilder apiUrl = new StringBuilder("/member/byusername/");
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            try {
                String encodedName = URLEncoder.encode(name, "UTF-8");
                apiUrl.append(encodedName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Commas go only between names, so the finished URL has no trailing comma.
            if (i != names.size() - 1)
                apiUrl.append(",");
        }

        // The anonymous TypeToken subclass keeps the generic element type, so Gson can build
        // MiniMember objects instead of untyped maps.
        Type listType = new TypeToken<ArrayList<MiniMember>>() {
        }.getType();
        final VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.GET, apiUrl.toString(), listType, "members", callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void getMemberByUsername(Activity activity, String username,
                                    OasisSuccessResponseCallback<List<MiniMember>> callback, OasisErrorResponseCallback errorCallback) {
        // Wraps the single name in a list and reuses the batch lookup, so the callback still
        // receives a list.
        List<String> usernames = new ArrayList<>();
        usernames.add(username);
        getMembersByUsername(activity, usernames, callback, errorCallback);
    }

    public void fetchMemberIdList(Activity activity, final String path, Map<String, Object> params,
                                  final OasisSuccessResponseCallback<List<String>> successCallback, OasisErrorResponseCallback errorCallback) {
        final VolleyClient volleyClient = VolleyClient.getInstance();
        String url = generateGetIdListUrl(path, params);
        Type listType = new TypeToken<ArrayList<String>>() {
        }.getType();
        VolleyGsonRequest request = volleyClient.createGsonArrayRequest(activity,
                Request.Method.GET, url, listType, "memberIds", null,
                new OasisSuccessResponseCallback<List<String>>() {
                    @Override
                    public void onSuccessResponse(List<String> response) {
                        // Matches only when the path argument is exactly "/nearby"; query
                        // parameters are added separately to url and do not affect this check. The
                        // store is updated before the caller's callback runs.
                        if (path.equals("/nearby"))
                            NearbyStore.get().setMemberIds(response);

                        // The caller's callback may be null; the NearbyStore update still happens.
                        if (successCallback != null)
                            successCallback.onSuccessResponse(response);
                    }
                }, errorCallback);

        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void fetchFullProfiles(Activity activity, List<String> profilesUsernameOrId, int startIndex,
                                  final OasisSuccessResponseCallback<List<FullProfile>> successCallback, OasisErrorResponseCallback errorCallback) {
        // Asks for at most 13 profiles starting at startIndex; a longer list is fetched by calling
        // again with startIndex raised by 13.
        String fullProfilesUrl = buildGetMiniProfilesUrl(profilesUsernameOrId, "/results/fullprofile/", startIndex);
        Type listType = new TypeToken<ArrayList<FullProfile>>() {
        }.getType();

        final VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonArrayRequest(activity,
                Request.Method.GET, fullProfilesUrl, listType,
                null, null, new OasisSuccessResponseCallback<List<FullProfile>>() {
                    @Override
                    public void onSuccessResponse(List<FullProfile> response) {
                        // Image sizes are filled in before the profiles go into FullProfileCache
                        // and before the caller sees them.
                        WebServiceUtils.fillImageSizeForFullProfiles(response);
                        FullProfileCache.getInstance().put(response);

                        if (successCallback != null)
                            successCallback.onSuccessResponse(response);
                    }
                }, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    /**
     * @param path   api url path without host part
     * @param params Nullable. parameters which are to pass to api
     * @return portion of the api url that should go after url part
     */
    private String generateGetIdListUrl(String path, Map<String, Object> params) {
        // Appends each entry as key=value& after a '?' and then trims the last '&'; path "/nearby"
        // with {"page": 2} gives "/nearby?page=2". Values are written with toString, so none may
        // be null, and their order follows the map's key iteration.
        StringBuilder builder = new StringBuilder(path);
        if (params != null && params.size() > 0) {
            builder.append('?');
            for (String key : params.keySet()) {
                builder.append(key).append('=').append(params.get(key).toString()).append('&');
            }
            if (builder.charAt(builder.length() - 1) == '&')
                builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    private static String buildGetMiniProfilesUrl(List<String> profilesUsernameOrId, String profilesUrl, int startIndex) {
        // The window is [startIndex, startIndex + 13), clipped to the list end; with 20 ids and
        // startIndex 13, endIndex becomes 20 and ids 13 to 19 are used. A startIndex greater than
        // the list size makes subList throw.
        int endIndex = startIndex + 13;
        if (endIndex > profilesUsernameOrId.size())
            endIndex = profilesUsernameOrId.size();

        Log.w(TAG, startIndex + " - " + endIndex);
        List<String> fullProfiles = profilesUsernameOrId.subList(startIndex, endIndex);

        StringBuilder builder = new StringBuilder(profilesUrl);

        for (String username : fullProfiles) {
            builder.append(username).append(',');
        }
        // With an empty window nothing is appended, the URL ends in the prefix's '/', and nothing
        // is removed.
        if (builder.charAt(builder.length() - 1) == ',')
            builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    public void fetchOrderedIdList(Activity activity, List<String> usernames, String url,
                                   final OasisSuccessResponseCallback<List<LikeIdResponse>> successCallback, OasisErrorResponseCallback errorCallback) {
        VolleyClient volleyClient = VolleyClient.getInstance();
        // A null or empty username list adds no query, so the request goes to url unchanged.
        String urlForIds = url + buildUsernameParameterList(usernames);
        Type listType = new TypeToken<ArrayList<LikeIdResponse>>() {
        }.getType();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.GET, urlForIds, null, listType, "results", new OasisSuccessResponseCallback<List<LikeIdResponse>>() {
            @Override
            public void onSuccessResponse(List<LikeIdResponse> response) {
                // successCallback is called without a null check, so callers must pass a non-null
                // one.
                successCallback.onSuccessResponse(response);
            }
        }, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    /**
     * Encodes each name, joins them with commas and prefixes ?memberList=, so ["a", "b c"] gives
     * "?memberList=a,b+c"; a null or empty list gives "".
     */
    protected static String buildUsernameParameterList(List<String> usernames) {
        if (usernames != null && usernames.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (String username : usernames) {
                try {
                    builder.append(URLEncoder.encode(username, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                builder.append(',');
            }
            // The list is known to be non-empty here, so there is always a trailing comma after
            // the last name to remove.
            builder.deleteCharAt(builder.length() - 1);
            return "?memberList=" + builder.toString();
        }
        return "";
    }
}
