/*
 * Builds, configures and queues the app's Volley requests from one lazily created instance. That
 * instance owns the request queue and an image loader backed by an in-memory bitmap cache. Each
 * factory method points a request at the configured base URL and wires the caller's success
 * callback to the response. It routes every failure to one shared handler, then adds Accept,
 * version and Authorization headers and a timeout-based retry policy. Callers queue the built
 * request under a tag so they can cancel it later. The shared handler reacts to selected HTTP
 * statuses with alerts, logout or update events, and then usually passes an OasisErrorResponse to
 * the caller's error callback.
 */
package com.lannorio.android.webservice;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.events.LogoutNowEvent;
import com.lannorio.android.events.ServiceErrorEvent;
import com.lannorio.android.events.UpdateAppEvent;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyClient {

    private static final String TAG = VolleyClient.class.getSimpleName();

    /**
     * In seconds, not milliseconds; applyRetryPolicy converts it. Multipart uploads get twice this
     * value.
     */
    private static final int VOLLEY_REQUEST_TIMEOUT = 10;

    /**
     * The shared instance, created on the first getInstance call.
     */
    private static VolleyClient VOLLEY_CLIENT = null;

    private RequestQueue mRequestQueue;

    private ImageLoader mImageLoader;

    private String mBaseApiUrl;

    /**
     * When non-null, this token takes precedence over the session's token in the Authorization
     * header of every request built afterwards. Requests built earlier keep the header they
     * already have.
     */
    public static String sOasisToken;

    private VolleyClient() {
        // Read once, so every endpoint given to the factory methods is appended to this base URL.
        // A later settings change does not reach this instance.
        mBaseApiUrl = SettingsHelper.getRestAPIURL();

        mRequestQueue = Volley.newRequestQueue(OasisApplication.getAppContext());
        
        int memClass = ((ActivityManager) OasisApplication.getAppContext().getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        // getMemoryClass is in megabytes, and this is one eighth of it expressed in bytes. For
        // example, 64 gives 1024 * 1024 * 64 / 8 = 8,388,608.
        int cacheSize = 1024 * 1024 * memClass / 8;

        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(cacheSize));

        // Zero delay makes the loader deliver each decoded image to its listeners at once instead
        // of batching responses.
        mImageLoader.setBatchedResponseDelay(0);
    }

    /**
     * Builds the client on the first call, which needs the application context from
     * OasisApplication. Every later call returns the same object.
     */
    public static VolleyClient getInstance() {
        if (VOLLEY_CLIENT == null) {
            VOLLEY_CLIENT = new VolleyClient();
        }
        return VOLLEY_CLIENT;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Builds a request with no body and stores each entry of params as a string parameter. Every
     * value must be non-null, because toString is called on each one. Nothing is queued here; pass
     * the result to enqueueRequestWithTag.
     */
    public <T> VolleyGsonRequest<T> createGsonArrayRequest(final Activity activity, int method, String endpoint, final Type type, final String nestedKey, Map<String, Object> params, final OasisSuccessResponseCallback<T> successResponseCallback, final OasisErrorResponseCallback errorResponseCallback) {
        VolleyGsonRequest<T> request = new VolleyGsonRequest<>(method, mBaseApiUrl + endpoint, type, nestedKey, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (successResponseCallback != null) {
                    successResponseCallback.onSuccessResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Every failure goes through the shared handler. That handler may show an alert on
                // the activity before the caller's error callback runs.
                handleGenericOasisError(activity, volleyError, errorResponseCallback);
            }
        });
        // Headers are fixed here, when the request is built. A token set after this call does not
        // reach this request.
        addDefaultHeaders(request);
        applyRetryPolicy(request, VOLLEY_REQUEST_TIMEOUT);
        if (params != null) {
            for (String key : params.keySet()) {
                request.addParam(key, params.get(key).toString());
            }
        }
        return request;
    }

    /**
     * Works like the array variant but never adds parameters.
     */
    public <T> VolleyGsonRequest<T> createGsonObjectRequest(final Activity activity, int method, String endpoint, final Type type, final String nestedKey, final OasisSuccessResponseCallback<T> successResponseCallback, final OasisErrorResponseCallback errorResponseCallback) {
        VolleyGsonRequest<T> request = new VolleyGsonRequest<>(method, mBaseApiUrl + endpoint, type, nestedKey, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (successResponseCallback != null) {
                    successResponseCallback.onSuccessResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleGenericOasisError(activity, volleyError, errorResponseCallback);
            }
        });
        addDefaultHeaders(request);
        applyRetryPolicy(request, VOLLEY_REQUEST_TIMEOUT);
        return request;
    }

    public <T> VolleyGsonRequest<T> createGsonObjectRequest(Activity activity, int method, String endpoint, Object body, final OasisSuccessResponseCallback<T> successResponseCallback, final OasisErrorResponseCallback errorResponseCallback) {
        // Passes a null type and key, so VolleyGsonRequest delivers null to the success callback
        // for any reply instead of parsing it.
        return createGsonObjectRequest(activity, method, endpoint, body, null, null, successResponseCallback, errorResponseCallback);
    }

    /**
     * Chooses by runtime type. A JSONObject is sent as its own text, while any other object, a
     * String included, goes through Gson. For example, the String abc is sent as "abc" with
     * quotes, and a null body is sent as null.
     */
    public <T> VolleyGsonRequest<T> createGsonObjectRequest(Activity activity, int method, String endpoint, Object body, final Type type, final String nestedKey, final OasisSuccessResponseCallback<T> successResponseCallback, final OasisErrorResponseCallback errorResponseCallback) {
        if (body instanceof JSONObject) {
            return createGsonObjectRequest(activity, method, endpoint, (JSONObject) body, type, nestedKey, successResponseCallback, errorResponseCallback);
        } else {
            return createGsonObjectRequest(activity, method, endpoint, new Gson().toJson(body), type, nestedKey, successResponseCallback, errorResponseCallback);
        }
    }

    private <T> VolleyGsonRequest<T> createGsonObjectRequest(final Activity activity, int method, String endpoint, JSONObject jsonObject, final Type type, final String nestedKey, final OasisSuccessResponseCallback<T> successResponseCallback, final OasisErrorResponseCallback errorResponseCallback){
        return createGsonObjectRequest(activity, method, endpoint, jsonObject.toString(), type, nestedKey, successResponseCallback, errorResponseCallback);
    }

    /**
     * Every body variant ends up here, and jsonStr becomes the raw request body.
     */
    public <T> VolleyGsonRequest<T> createGsonObjectRequest(final Activity activity, int method, String endpoint, String jsonStr, final Type type, final String nestedKey, final OasisSuccessResponseCallback<T> successResponseCallback, final OasisErrorResponseCallback errorResponseCallback) {
        VolleyGsonRequest<T> request = new VolleyGsonRequest<>(method, mBaseApiUrl + endpoint,
                type, nestedKey, jsonStr,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        if (successResponseCallback != null) {
                            successResponseCallback.onSuccessResponse(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        handleGenericOasisError(activity, volleyError, errorResponseCallback);
                    }
                });
        addDefaultHeaders(request);
        applyRetryPolicy(request, VOLLEY_REQUEST_TIMEOUT);
        return request;
    }

    /**
     * Builds an upload from a body the caller has already encoded, plus params and a response
     * type. It gets the same default headers and error handling as the other requests.
     */
    public <T> VolleyMultipartRequest createMultipartRequest(final Activity activity, String endpoint, byte[] multipartBody, final Map<String, Object> params, final Type type, final OasisSuccessResponseCallback<T> successResponseCallback, final OasisErrorResponseCallback errorResponseCallback) {
        VolleyMultipartRequest<T> request = new VolleyMultipartRequest<>(mBaseApiUrl + endpoint,
                multipartBody,
                params,
                type,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        if (successResponseCallback != null) {
                            successResponseCallback.onSuccessResponse(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleGenericOasisError(activity, volleyError, errorResponseCallback);
            }
        });
        addDefaultHeaders(request);
        // Twice the normal timeout, which is 20 seconds for the first attempt.
        applyRetryPolicy(request, VOLLEY_REQUEST_TIMEOUT * 2);
        return request;
    }

    /**
     * Logs the method as Volley's int code (for example 1 for POST) and the URL. When a body
     * exists, it also logs that body decoded as UTF-8. It then tags the request and adds it to the
     * queue; the tag is what cancelRequestsWithTag matches.
     */
    public void enqueueRequestWithTag(Object tag, Request request) {
        try {
            if (request.getBody() != null) {
                Log.d(TAG, request.getMethod() + " " + request.getUrl() + " " + new String(request.getBody(), "UTF8"));
            } else {
                Log.d(TAG, request.getMethod() + " " + request.getUrl());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (AuthFailureError authFailureError) {
            authFailureError.printStackTrace();
        }
        request.setTag(tag);
        mRequestQueue.add(request);
    }

    public void cancelRequestsWithTag(Object tag) {
        // Cancels every queued or in-flight request whose tag equals this one. Volley delivers
        // neither a response nor an error for a cancelled request.
        mRequestQueue.cancelAll(tag);
    }

    public void cancelRequestsWithFilter(RequestQueue.RequestFilter filter) {
        mRequestQueue.cancelAll(filter);
    }

    /**
     * Accept-Version carries the app version. Authorization uses the first value available:
     * sOasisToken, then the current session's token, both sent as Bearer. If neither exists, it
     * falls back to Basic credentials from WebServiceUtils.
     */
    private void addDefaultHeaders(IOasisVolleyRequest request) {
        String version = SettingsHelper.getAppVersion();
        request.addHeader("Accept", "application/json");
        request.addHeader("Accept-Version", version);
        if(sOasisToken != null) {
            request.addHeader("Authorization", "Bearer " + sOasisToken);
        } else if(OasisSession.getCurrentSession().getOasisToken() != null) {
            //add oasis token
            request.addHeader("Authorization", "Bearer " + OasisSession.getCurrentSession().getOasisToken());
        } else{
            //add basic authentication header
            request.addHeader("Authorization", "Basic " + WebServiceUtils.getBase64EncodedBasicCredential());
        }
    }

    private void applyRetryPolicy(Request request, int timeoutSeconds) {
        // Converts seconds to milliseconds, for example 10 to 10,000. Volley's default retry count
        // and backoff multiplier apply, and each retry adds the current timeout times the
        // multiplier. With a multiplier of 1, a 10-second timeout grows to 20 seconds.
        int timeout = (int) TimeUnit.SECONDS.toMillis(timeoutSeconds);
        DefaultRetryPolicy policy = new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
    }


    /**
     * The single failure path for every request built here. When activity is null, no alert is
     * ever shown, but events, broadcasts and the callback still fire.
     */
    private void handleGenericOasisError(final Activity activity, VolleyError volleyError, OasisErrorResponseCallback errorResponseCallback) {
        SimpleAlert errorAlert = null;
        // The alert exists only when there is an activity to attach it to, so later branches check
        // errorAlert for null.
        if(activity != null) {
            errorAlert = new SimpleAlert(activity);
            errorAlert.setButtonText(R.string.ok_button);
        }
        // With no response at all, only a generic ServiceErrorEvent is posted and no alert is
        // shown. The callback still runs below.
        if (volleyError.networkResponse == null) {
            EventBus.getDefault().post(new ServiceErrorEvent());
        } else {
            // For a 500, the alert appears only when the body's message starts with "Failed to
            // connect to". Any other 500 is silent here and left to the caller's callback.
            if (volleyError.networkResponse.statusCode == 500) {
                try {
                    byte[] htmlBodyBytes = volleyError.networkResponse.data;
                    String jsonString = new String(htmlBodyBytes, "UTF8");
                    JSONObject jsonObject = new JSONObject(jsonString);
                    if (jsonObject.has("message")) {
                        String errorMsg = jsonObject.getString("message");

                        if (errorAlert != null && errorMsg.startsWith("Failed to connect to")) {
                            errorAlert.setMessage(activity.getString(R.string.service_error));
                            errorAlert.show();
                        }
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            } else if(volleyError.networkResponse.statusCode == 503) {
                if(errorAlert != null) {
                    try {
                        errorAlert.setMessage(OasisApplication.getAppContext().getString(R.string.service_unavailable));
                        errorAlert.show();
                    } catch (Exception ex) {
                        // the alert is best effort only
                    }
                }
            } else if (volleyError.networkResponse.statusCode == 400) {
                try {
                    byte[] htmlBodyBytes = volleyError.networkResponse.data;
                    String jsonString = new String(htmlBodyBytes, "UTF8");
                    JSONObject jsonObject = new JSONObject(jsonString);
                    if (jsonObject.has("code") && jsonObject.getString("code").equalsIgnoreCase("InvalidVersion")) {
                        // Sent as a local broadcast, so only receivers registered with
                        // LocalBroadcastManager in this process receive the logout.
                        Intent intent = new Intent("com.lannorio.android.broadcast.BROADCAST_LOGOUT");
                        LocalBroadcastManager.getInstance(OasisApplication.getAppContext()).sendBroadcast(intent);

                        if (activity != null) {
                            // Posting to the activity's main looper shows the alert in a later
                            // main-thread message rather than during this call.
                            Handler mainHandler = new Handler(activity.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {

                                    SimpleAlert errorAlert = new SimpleAlert(activity, false);
                                    errorAlert.setTitle(OasisApplication.getAppContext().getString(R.string.update_title));
                                    errorAlert.setCancelable(false);
                                    errorAlert.setMessage(GenericHelper.replaceSiteName(OasisApplication.getAppContext().getString(R.string.update_message)));
                                    errorAlert.setButtonText(OasisApplication.getAppContext().getString(R.string.update_now_button));
                                    errorAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            // Dismissing this alert, which cannot be cancelled, is
                                            // what posts UpdateAppEvent.
                                            EventBus.getDefault().post(new UpdateAppEvent());
                                        }
                                    });
                                    // Skips showing the alert if the activity has started
                                    // finishing by the time the runnable runs.
                                    if (!activity.isFinishing()) {
                                        errorAlert.show();
                                    }
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (volleyError.networkResponse.statusCode == 401) {
                try {
                    byte[] htmlBodyBytes = volleyError.networkResponse.data;
                    String jsonString = new String(htmlBodyBytes, "UTF8");
                    JSONObject jsonObject = new JSONObject(jsonString);
                    if (jsonObject.has("code") && jsonObject.getString("code").equalsIgnoreCase("InvalidCredentials")) {

                        // Defaults to an empty string so the comparisons below never see null.
                        String errorMessage = "";
                        if (jsonObject.has("message")) {
                            errorMessage = jsonObject.getString("message");
                        }
                        if (errorMessage.equalsIgnoreCase("client_credentials_required")) {
                            OasisSession.getCurrentSession().clearSession();
                        }

                        if (errorMessage.equalsIgnoreCase("account_inactive") ||
                                errorMessage.equalsIgnoreCase("invalid_bearer_credentials") ||
                                errorMessage.equalsIgnoreCase("invalid_username") ||
                                errorMessage.equalsIgnoreCase("invalid_password") ||
                                errorMessage.equalsIgnoreCase("invalid_site") ||
                                errorMessage.equalsIgnoreCase("member_deleted")) {
                            EventBus.getDefault().post(new LogoutNowEvent());
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any other status shows the generic service-error alert, unless the callback
                // reports that it shows its own popup. Without an activity, there is nothing to
                // show.
                if ((errorResponseCallback == null || !errorResponseCallback.hasMyOwnPopUp()) && errorAlert != null) {
                    errorAlert.setMessage(OasisApplication.getAppContext().getString(R.string.service_error));
                    try {
                        if (!activity.isFinishing()) {
                            errorAlert.show();
                        }
                    } catch (Exception ex) {
                        // the alert is best effort only
                    }
                }
            }
        }
        // Reached in every case except the InvalidVersion 400. OasisErrorResponse parses the
        // response body again on its own.
        if ( errorResponseCallback != null ) {
            errorResponseCallback.onErrorResponse(new OasisErrorResponse(volleyError));
        }
    }
}
