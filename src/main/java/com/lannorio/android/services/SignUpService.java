/*
 * Issues the sign-up and location-lookup requests, each enqueued through the shared VolleyClient
 * with this service's single instance as tag. The three location lookups choose between a basic
 * path and a full path by whether VolleyClient.sOasisToken is set, then append countryId as a
 * query parameter. The two list lookups give Gson a TypeToken type, so the success callback
 * receives a typed list. cancelRequests drops every request this service queued.
 */
package com.lannorio.android.services;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.lannorio.android.models.signup.LocationCheck;
import com.lannorio.android.models.signup.Place;
import com.lannorio.android.models.signup.Region;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SignUpService {

    private static final String TAG = SignUpService.class.getSimpleName();
    /**
     * Single instance, and also the tag under which every request from this class is queued.
     */
    private static SignUpService sSignUpService;

    /**
     * Creates the service on the first call and returns that same instance on every later call.
     */
    public static SignUpService get(Context c) {
        if (sSignUpService == null) {
            sSignUpService = new SignUpService();
        }
        return sSignUpService;
    }

    /**
     * Logs the call, then cancels every request tagged with this instance, which covers all
     * methods in this class.
     */
    public void cancelRequests() {
        Log.d(TAG, "cancelRequests() called");
        VolleyClient.getInstance().cancelRequestsWithTag(this);

    }

    /**
     * POSTs params to the member validate path; createMember posts to the member path itself.
     */
    public void join1Validate(Activity activity, Map<String, String> params,
                              OasisSuccessResponseCallback<JSONObject> successResponseCallback,
                              OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.POST, "/member/validate", params,
                        successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * Creates the member by POST with params; createMemberWithLocation posts to a separate path.
     */
    public void createMember(Activity activity, Map<String, String> params,
                              OasisSuccessResponseCallback<JSONObject> successResponseCallback,
                              OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.POST, "/member", params,
                        successResponseCallback, oasisErrorResponseCallback));

    }

    public void createMemberWithLocation(Activity activity, Map<String, String> params,
                             OasisSuccessResponseCallback<JSONObject> successResponseCallback,
                             OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.POST, "/member-withlocation", params,
                        successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * Changes an existing member's location with PUT on the profile location path.
     */
    public void updateLocation(Activity activity, Map<String, String> params,
                               OasisSuccessResponseCallback<JSONObject> successResponseCallback,
                               OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();
        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.PUT, "/member/profile/location", params,
                        successResponseCallback, oasisErrorResponseCallback));

    }

    /**
     * The path depends on the token: with countryId 5 and no token the URL is
     * /location-check-basic?countryId=5, and with a token it is /location-check?countryId=5.
     */
    public void checkLocation(Activity activity, int countryId,
                        OasisSuccessResponseCallback<LocationCheck> successResponseCallback,
                        OasisErrorResponseCallback oasisErrorResponseCallback) {

        VolleyClient volleyClient = VolleyClient.getInstance();

        String url;

        // This null check on the shared static token is the only thing that picks between the
        // basic and the full endpoint.
        if (VolleyClient.sOasisToken == null) {
            url = "/location-check-basic";
        } else {
            url = "/location-check";
        }

        url += "?countryId=" + countryId;

        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.GET, url, null,
                        LocationCheck.class, null, successResponseCallback, oasisErrorResponseCallback));

    }

    public void getRegions(Activity activity, int countryId,
                            OasisSuccessResponseCallback<List<Region>> successResponseCallback,
                            OasisErrorResponseCallback oasisErrorResponseCallback) {

        // Captures ArrayList<Region> as a runtime Type; a plain class literal loses the element
        // type to erasure, and Gson would then not build Region objects.
        Type regionsType = new TypeToken<ArrayList<Region>>(){}.getType();

        VolleyClient volleyClient = VolleyClient.getInstance();

        String url;

        if (VolleyClient.sOasisToken == null) {
            url = "/location-regions-basic";
        } else {
            url = "/location-regions";
        }

        url += "?countryId=" + countryId;

        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.GET, url, null,
                        regionsType, "regions", successResponseCallback, oasisErrorResponseCallback));

    }

    public void locationSearch(Activity activity, int countryId, String search,
                               OasisSuccessResponseCallback<List<Place>> successResponseCallback,
                               OasisErrorResponseCallback oasisErrorResponseCallback) {

        // Same TypeToken approach as getRegions, so the success callback receives Place objects
        // instead of untyped maps.
        Type placesType = new TypeToken<ArrayList<Place>>(){}.getType();

        VolleyClient volleyClient = VolleyClient.getInstance();

        String url;

        if (VolleyClient.sOasisToken == null) {
            url = "/location-search-basic";
        } else {
            url = "/location-search";
        }

        // The search text is percent-encoded, so spaces or '&' in it do not change the query.
        url += "?countryId=" + countryId + "&search=" + Uri.encode(search);

        volleyClient.enqueueRequestWithTag(this,
                volleyClient.createGsonObjectRequest(activity, Request.Method.GET, url, null,
                        placesType, "places", successResponseCallback, oasisErrorResponseCallback));

    }

}
