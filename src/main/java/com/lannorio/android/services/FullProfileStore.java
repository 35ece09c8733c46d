/*
 * One shared object issues the profile and photo web calls for the current member. Each method
 * gets the VolleyClient for the stored context, builds a request against a path relative to the
 * service, and enqueues it tagged with this store. Because every request carries the same tag,
 * cancelRequests drops all pending calls from any method at once. Results and failures go straight
 * to the caller's callbacks, except the full-profile fetch, which completes image URLs first.
 */
package com.lannorio.android.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.VolleyGsonRequest;
import com.lannorio.android.webservice.VolleyJsonRequest;
import com.lannorio.android.webservice.VolleyMultipartRequest;
import com.lannorio.android.webservice.VolleyStringRequest;
import com.lannorio.android.webservice.WebServiceUtils;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.Map;

import org.json.JSONObject;

public class FullProfileStore {
    /**
     * Log tag, used only by cancelRequests.
     */
    private static final String TAG = FullProfileStore.class.getSimpleName();
    private Context mAppContext;
    /**
     * Created on the first call to get and reused for the life of the process.
     */
    private static FullProfileStore sFullProfileStore;

    private FullProfileStore(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * The first call stores the given context as is. Later calls return that same instance and
     * ignore their argument.
     */
    public static FullProfileStore get(Context context) {
        if (sFullProfileStore == null) {
            sFullProfileStore = new FullProfileStore(context);
        }
        return sFullProfileStore;
    }

    /**
     * GETs /member/{id}/profile and has Gson parse the reply into a FullProfile. The id is
     * concatenated into the path without URL encoding.
     */
    public void fetchFullProfileById(final String id, final OasisSuccessResponseCallback<FullProfile> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {

        VolleyClient vc = VolleyClient.getInstance(mAppContext);
        VolleyGsonRequest<FullProfile> jor = vc.createGsonObjectRequest(Request.Method.GET,
                "/member/" + id + "/profile",
                FullProfile.class,
                "profile",
                new OasisSuccessResponseCallback<FullProfile>() {
                    @Override
                    public void onSuccessResponse(FullProfile fullProfile) {

                        // Fill out the incomplete URLs
                        WebServiceUtils.fillImageForFullProfile(fullProfile);

                        // Runs after fillImageForFullProfile, so the caller only ever receives the
                        // profile with its image URLs already filled in.
                        successResponseCallback.onSuccessResponse(fullProfile);
                    }
                },
                errorResponseCallback);
        // Tagging with this store is what lets cancelRequests find and cancel the request later.
        vc.enqueueRequestWithTag(this, jor);
    }
    /**
     * PUTs the map as a JSON object body to /member/profile. Both callbacks are handed to the
     * client unchanged.
     */
    public void updateProfile(Map<String, Object> paramsMap, final OasisSuccessResponseCallback<JSONObject> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {

        VolleyClient vc = VolleyClient.getInstance(mAppContext);
        VolleyJsonRequest jor = vc.createJsonRequest(Request.Method.PUT,
                "/member/profile",
                new JSONObject(paramsMap),
                successResponseCallback,
                errorResponseCallback);
        vc.enqueueRequestWithTag(this, jor);
    }

    /**
     * Multipart upload of the image bytes plus form fields to /photo/primary.
     */
    public void updateProfilePhoto(byte[] imageBytes, Map<String, Object> paramsMap, final OasisSuccessResponseCallback<JSONObject> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient vc = VolleyClient.getInstance(mAppContext);
        VolleyMultipartRequest<JSONObject> request = vc.createMultipartRequest("/photo/primary", imageBytes, paramsMap, successResponseCallback, errorResponseCallback);

        // createMultipartRequest can return null. In that case nothing is enqueued and neither
        // callback is invoked here.
        if (request != null) {
            vc.enqueueRequestWithTag(this, request);
        }
    }

    /**
     * Same flow as updateProfilePhoto, but against /photo/gallery, so the image is added to the
     * gallery instead of replacing the primary photo.
     */
    public void uploadGalleryPhoto(byte[] imageBytes, Map<String, Object> paramsMap, final OasisSuccessResponseCallback<JSONObject> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient vc = VolleyClient.getInstance(mAppContext);
        VolleyMultipartRequest<JSONObject> request = vc.createMultipartRequest("/photo/gallery", imageBytes, paramsMap, successResponseCallback, errorResponseCallback);

        if (request != null) {
            vc.enqueueRequestWithTag(this, request);
        }
    }

    /**
     * PUTs new fields for one gallery photo, identified by id in the path, with the map sent as a
     * JSON body.
     */
    public void updateGalleryPhoto(String id, Map<String, Object> paramsMap, final OasisSuccessResponseCallback<JSONObject> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {

        VolleyClient vc = VolleyClient.getInstance(mAppContext);
        VolleyJsonRequest jor = vc.createJsonRequest(Request.Method.PUT,
                "/photo/gallery/" + id,
                new JSONObject(paramsMap),
                successResponseCallback,
                errorResponseCallback);
        vc.enqueueRequestWithTag(this, jor);
    }


    /**
     * DELETE with a null body. The reply is delivered as a plain string rather than parsed JSON.
     */
    public void deleteGalleryPhoto(String id, final  OasisSuccessResponseCallback<String> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient vc = VolleyClient.getInstance(mAppContext);
        VolleyStringRequest sor = vc.createStringRequest(Request.Method.DELETE,
                "/photo/gallery/" + id,
                null,
                successResponseCallback,
                errorResponseCallback);
        vc.enqueueRequestWithTag(this, sor);
    }

    /**
     * Same as deleteGalleryPhoto, but the path has no id because it targets the single primary
     * photo.
     */
    public void deletePrimaryPhoto(final  OasisSuccessResponseCallback<String> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {

        VolleyClient vc = VolleyClient.getInstance(mAppContext);
        VolleyStringRequest sor = vc.createStringRequest(Request.Method.DELETE,
                "/photo/primary",
                null,
                successResponseCallback,
                errorResponseCallback);
        vc.enqueueRequestWithTag(this, sor);
    }

    /**
     * POST with a null JSON body. Both ids go into the path unencoded.
     */
    public void likePhoto(String memberId, String photoId, OasisSuccessResponseCallback<JSONObject> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient vc = VolleyClient.getInstance(mAppContext);
        VolleyJsonRequest jor = vc.createJsonRequest(Request.Method.POST,
                "/member/" + memberId + "/profile/photo/" + photoId + "/like",
                null,
                successResponseCallback,
                errorResponseCallback);
        vc.enqueueRequestWithTag(this, jor);
    }

    /**
     * POSTs the report fields as a JSON body for the given member.
     */
    public void report(String memberId, Map<String, Object> paramsMap, OasisSuccessResponseCallback<JSONObject> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient vc = VolleyClient.getInstance(mAppContext);
        VolleyJsonRequest jor = vc.createJsonRequest(Request.Method.POST,
                "/member/" + memberId + "/profile/report",
                new JSONObject(paramsMap),
                successResponseCallback,
                errorResponseCallback);
        vc.enqueueRequestWithTag(this, jor);


    }
    /**
     * Cancels every request enqueued by any method above, since they all share this store as their
     * tag.
     */
    public void cancelRequests() {
        Log.d(TAG, "cancelRequests() called");
        VolleyClient vc = VolleyClient.getInstance(mAppContext);
        vc.cancelRequestsWithTag(this);
    }
}
