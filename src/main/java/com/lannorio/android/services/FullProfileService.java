/*
 * Singleton that issues the profile and photo requests: fetching and updating a member profile,
 * uploading, editing and deleting photos, liking, reporting and recording a view. Each method
 * builds a path, usually from a member or photo id, and enqueues the request on the shared
 * VolleyClient tagged with this instance, so cancelRequests cancels them together. Only
 * fetchFullProfileById adds its own step, putting the parsed profile into FullProfileCache and
 * filling its image before the caller sees it. Photo uploads go as multipart requests and are
 * skipped when none could be created.
 */
package com.lannorio.android.services;

import android.app.Activity;

import com.android.volley.Request;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.photo.DeletePhoto;
import com.lannorio.android.models.photo.LikePhoto;
import com.lannorio.android.models.photo.UploadPhoto;
import com.lannorio.android.services.stores.FullProfileCache;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.VolleyMultipartRequest;
import com.lannorio.android.webservice.WebServiceUtils;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.Map;

import org.json.JSONObject;

public class FullProfileService {

    private static final String TAG = "FullProfileService";
    private static FullProfileService sFullProfileService;

    private FullProfileService() {
    }

    public static FullProfileService getInstance() {
        if (sFullProfileService == null) {
            sFullProfileService = new FullProfileService();
        }
        return sFullProfileService;
    }

    /**
     * successResponseCallback is final so the anonymous wrapper can capture it; VolleyClient is
     * given the wrapper, not the caller's callback.
     */
    public void fetchFullProfileById(Activity activity, String memberId, final OasisSuccessResponseCallback<FullProfile> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.GET, "/member/" + memberId + "/profile", FullProfile.class, "profile", new OasisSuccessResponseCallback<FullProfile>() {
                    @Override
                    public void onSuccessResponse(FullProfile fullProfile) {
                        // Cache first, then fill the image, then notify the caller, so the
                        // caller's callback runs after both steps; a null successResponseCallback
                        // would throw at this point.
                        FullProfileCache.getInstance().put(fullProfile);
                        WebServiceUtils.fillImageForFullProfile(fullProfile);
                        successResponseCallback.onSuccessResponse(fullProfile);
                    }
                }, errorResponseCallback));
    }

    /**
     * Wraps the map in a JSONObject and sends it as the PUT body; EditProfileIntentService calls
     * this with a null activity and null callbacks.
     */
    public void updateProfile(Activity activity, Map<String, Object> params, OasisSuccessResponseCallback<JSONObject> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.PUT, "/member/profile", new JSONObject(params), successResponseCallback, errorResponseCallback));
    }

    public void updateProfilePhoto(Activity activity,
                                   byte[] data,
                                   Map<String, Object> params,
                                   OasisSuccessResponseCallback<UploadPhoto> successResponseCallback,
                                   OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        // Sends the bytes and extra params as a multipart request to /photo/primary, with the
        // reply parsed as UploadPhoto.
        VolleyMultipartRequest volleyMultipartRequest = client.createMultipartRequest(activity, "/photo/primary", data, params, UploadPhoto.class, successResponseCallback, errorResponseCallback);
        // createMultipartRequest can return null; then nothing is enqueued and this method invokes
        // neither callback.
        if (volleyMultipartRequest != null) {
            client.enqueueRequestWithTag(this, volleyMultipartRequest);
        }
    }

    public void uploadGalleryPhoto(Activity activity,
                                   byte[] data,
                                   Map<String, Object> params,
                                   OasisSuccessResponseCallback<UploadPhoto> responseCallback,
                                   OasisErrorResponseCallback errorCallback) {
        VolleyClient client = VolleyClient.getInstance();
        VolleyMultipartRequest request = client.createMultipartRequest(
                activity, // activity
                "/photo/gallery", // url
                data, // data
                params, // params
                UploadPhoto.class, // clazz
                responseCallback, // response listener
                errorCallback); // error listener
        if (request != null) {
            client.enqueueRequestWithTag(this, request);
        }
    }

    /**
     * The id is appended to the path, e.g. 42 gives /photo/gallery/42, and the string params are
     * sent with PUT.
     */
    public void updateGalleryPhoto(Activity activity, String galleryPhotoId, Map<String, String> params, OasisSuccessResponseCallback<JSONObject> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.PUT, "/photo/gallery/" + galleryPhotoId, params, successResponseCallback, errorResponseCallback));
    }

    /**
     * Same path shape as updateGalleryPhoto, but with DELETE and no params; the success value is a
     * String.
     */
    public void deleteGalleryPhoto(Activity activity, String galleryPhotoId, OasisSuccessResponseCallback<String> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.DELETE, "/photo/gallery/" + galleryPhotoId, null, successResponseCallback, errorResponseCallback));
    }

    /**
     * Deletes the primary photo; unlike the gallery delete, it parses the reply as DeletePhoto.
     */
    public void deletePrimaryPhoto(Activity activity, OasisSuccessResponseCallback<DeletePhoto> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.DELETE, "/photo/primary", null, DeletePhoto.class, null, successResponseCallback, errorResponseCallback));
    }

    public void likePhoto(Activity activity, String memberId, String photoId, OasisSuccessResponseCallback<LikePhoto> successResponseCallback, OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        // Path example: member m1 and photo p2 give /member/m1/profile/photo/p2/like.
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.POST, "/member/" + memberId + "/profile/photo/" + photoId + "/like", null, LikePhoto.class, null, successResponseCallback, errorResponseCallback));
    }

    /**
     * Posts the caller-supplied report fields unchanged to /member/{id}/profile/report.
     */
    public void report(Activity activity,
                       String memberId,
                       Map<String, String> params,
                       OasisSuccessResponseCallback<JSONObject> successResponseCallback,
                       OasisErrorResponseCallback errorResponseCallback) {
        VolleyClient client = VolleyClient.getInstance();
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.POST, "/member/" + memberId + "/profile/report", params,
                        successResponseCallback, errorResponseCallback));
    }

    /**
     * Fire-and-forget GET to /member/{id}/profile/view with no callbacks, so nothing comes back to
     * the caller.
     */
    public void view(Activity activity, String memberId) {
        VolleyClient client = VolleyClient.getInstance();
        client.enqueueRequestWithTag(
                this,
                client.createGsonObjectRequest(activity, Request.Method.GET, "/member/" + memberId + "/profile/view", null, null, null));
    }

    /**
     * Cancels every request enqueued with this instance as tag, including profile views.
     */
    public void cancelRequests() {
        Log.d(TAG, "cancelRequests() called");
        VolleyClient.getInstance().cancelRequestsWithTag(this);
    }

}
