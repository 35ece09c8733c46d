/*
 * Wraps the payment web endpoints: shout-out credit, ad-free pricing, the stored customer and its
 * payment methods, purchases, active features and shout code lookup. Each method builds its URL
 * and optional parameter map, creates a Gson-backed request from the shared VolleyClient and
 * enqueues it tagged with this lazily created singleton. Replies reach the caller only through the
 * callbacks passed in, and cancelRequests cancels everything queued under that tag.
 */
package com.lannorio.android.services;

import android.app.Activity;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.lannorio.android.models.payment.ActiveFeature;
import com.lannorio.android.models.payment.BraintreeCustomer;
import com.lannorio.android.models.payment.PaymentMethod;
import com.lannorio.android.models.payment.ShoutCodeResponse;
import com.lannorio.android.models.payment.ShoutOut;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.VolleyGsonRequest;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PaymentService {
    private static final String TAG = MemberService.class.getSimpleName();
    /**
     * Created on the first call to get and reused afterwards; the constructor is private.
     */
    private static PaymentService sPaymentService;

    private PaymentService() {
    }

    public static PaymentService get() {
        if (sPaymentService == null)
            sPaymentService = new PaymentService();

        return sPaymentService;
    }

    public void cancelRequests() {
        Log.d(TAG, "cancelRequests() called");
        // The tag is this instance, the same one every method here uses when enqueuing, so all
        // pending payment calls are cancelled together.
        VolleyClient.getInstance().cancelRequestsWithTag(this);
    }

    public void getRemainingShoutoutCredit(Activity activity, OasisSuccessResponseCallback<ShoutOut> callback,
                                           OasisErrorResponseCallback errorCallback) {
        VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.GET, "/braintree/shoutout",
                ShoutOut.class, null, callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void getPaymentInfo(Activity activity, OasisSuccessResponseCallback<BraintreeCustomer> callback,
                               OasisErrorResponseCallback errorCallback) {
        VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.GET, "/braintree/customer",
                null, BraintreeCustomer.class, null, callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void addPayment(Activity activity, String nonce,
                           OasisSuccessResponseCallback<PaymentMethod> callback,
                           OasisErrorResponseCallback errorCallback) {
        VolleyClient volleyClient = VolleyClient.getInstance();
        Map<String, Object> params = new HashMap<>();
        // The nonce is the only body field sent with the POST to /braintree/customer.
        params.put("nonce", nonce);
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.POST, "/braintree/customer",
                params, PaymentMethod.class, null, callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void removePayment(Activity activity, String token,
                              OasisSuccessResponseCallback<JSONObject> callback,
                              OasisErrorResponseCallback errorCallback) {
        // The token is appended to the query string exactly as given.
        String url = "/braintree/customer" + "?token=" + token;
        VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.DELETE, url, null, callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void purchaseItem(Activity activity, int featurePriceId, String shoutCode,
                             boolean hasConsent,
                             OasisSuccessResponseCallback<JSONObject> callback,
                             OasisErrorResponseCallback errorCallback) {
        Map<String, Object> params = new HashMap<>();
        // All values go out as strings: featurePriceId 42 becomes "42", and hasConsent true
        // becomes "true" under activateNow.
        params.put("featurePriceId", Integer.toString(featurePriceId));
        params.put("activateNow", Boolean.toString(hasConsent));
        // When shoutCode is null, the key is left out of the body entirely instead of being sent
        // empty.
        if (shoutCode != null)
            params.put("shoutCode", shoutCode);

        VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.POST, "/braintree/purchase",
                params, callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void getActiveFeatures(Activity activity,
                                  OasisSuccessResponseCallback<List<ActiveFeature>> callback,
                                  OasisErrorResponseCallback errorCallback) {
        VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.GET, "/braintree/activefeatures",
                null, new TypeToken<ArrayList<ActiveFeature>>() {}.getType(), null, callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void getAdFreePriceInfo(Activity activity,
                                   OasisSuccessResponseCallback<ShoutOut> callback,
                                   OasisErrorResponseCallback errorCallback) {
        VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.GET, "/braintree/adfree",
                null, ShoutOut.class, null, callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }

    public void getShoutOutInfo(Activity activity, String shoutCode,
                                OasisSuccessResponseCallback<ShoutCodeResponse> callback,
                                OasisErrorResponseCallback errorCallback) {
        // The shout code goes into the query exactly as given, and the reply is parsed into
        // ShoutCodeResponse.
        String url = "/payment/encrypt" + "?shoutCode=" + shoutCode;
        VolleyClient volleyClient = VolleyClient.getInstance();
        VolleyGsonRequest request = volleyClient.createGsonObjectRequest(activity,
                Request.Method.GET, url, ShoutCodeResponse.class, null, callback, errorCallback);
        volleyClient.enqueueRequestWithTag(this, request);
    }
}
