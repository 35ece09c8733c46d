/*
 * Messenger web calls built on the shared VolleyClient: fetching a signature, uploading a message
 * photo as a multipart request, and setting a photo's blur state. Each method creates its request
 * and enqueues it tagged with this lazily created singleton, and results go only to the callbacks
 * passed in.
 */
package com.lannorio.android.services;

import android.app.Activity;

import com.android.volley.Request;
import com.lannorio.android.models.messenger.SignatureWrapper;
import com.lannorio.android.models.photo.MessagePhoto;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.VolleyGsonRequest;
import com.lannorio.android.webservice.VolleyMultipartRequest;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.HashMap;
import java.util.Map;

public class MessengerService {
    private static MessengerService INSTANCE;
    public static final String ACTION_SIGN = "ACTION_SIGN";

    private static final String TAG = "MessengerService";

    /**
     * Created on the first call and reused afterwards; the constructor is private.
     */
    public static MessengerService getInstance() {
        if (INSTANCE == null)
            INSTANCE = new MessengerService();

        return INSTANCE;
    }

    private MessengerService() {
    }

    public void sign(Activity activity, OasisSuccessResponseCallback<SignatureWrapper> callback,
                     OasisErrorResponseCallback errorCallback) {
        VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.GET, "/messenger/sign", SignatureWrapper.class,
                null, callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void photo(Activity activity, Map<String, Object> params, byte[] imageBytes,
                      OasisSuccessResponseCallback<MessagePhoto> callback, OasisErrorResponseCallback errorCallback) {
        VolleyClient volleyClient = VolleyClient.getInstance();
        // The image bytes and params travel together in one multipart request to /messenger/photo.
        VolleyMultipartRequest request = volleyClient.createMultipartRequest(activity,
                "/messenger/photo", imageBytes, params,
                MessagePhoto.class, callback, errorCallback);
        // If createMultipartRequest returns null, nothing is enqueued and neither callback is
        // invoked here.
        if (request != null)
            volleyClient.enqueueRequestWithTag(this, request);
    }

    public void unBlur(Activity activity, String photoId, boolean canUnBlur,
                       OasisSuccessResponseCallback<MessagePhoto> callback, OasisErrorResponseCallback errorCallback) {
        VolleyClient volleyClient = VolleyClient.getInstance();

        // The photo id is part of the path, and the boolean under unblurPhoto is the only body
        // field.
        Map<String, Object> params = new HashMap<>();
        params.put("unblurPhoto", canUnBlur);
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.PUT, "/messenger/blur/" + photoId, params,
                callback, errorCallback);
        // As in photo, a null request is skipped without calling either callback.
        if (request != null)
            volleyClient.enqueueRequestWithTag(this, request);
    }
}
