/*
 * Starts a server session as soon as it is created and passes the result to the host activity
 * through PostSessionListener. The flow starts when onCreate calls postSession, which sends the
 * request through MemberService. A successful reply goes to handlePostSession, which picks one
 * listener method by responseCode. For four of the five known codes it also builds a
 * GooglePlayServiceLocationHelper with this fragment as its callback. A fetched location arrives
 * in didFetchLocationFromGooglePlayService, which stores it and shares it with the server, and any
 * later postSession call includes those coordinates. On the error path, an inactive account causes
 * a logout.
 */
package com.lannorio.android.fragments.base;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.activities.MainActivity;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.utilities.GooglePlayServiceLocationHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.WebServiceUtils;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OasisCoreFragment extends Fragment implements GooglePlayServiceLocationHelper.OasisGooglePlayServiceLocationCallback {
    /**
     * Argument key for the flag that postSession sends as skipVerification.
     */
    public static final String ARGS_SKIP_VERIFICATION = "com.lannorio.android.ARGS_SKIP_VERIFICATION";
    public static final String OASIS_CORE_FRAGMENT_TAG = "com.lannorio.android.OASIS_CORE_FRAGMENT_TAG";
    private static final String TAG = OasisCoreFragment.class.getSimpleName();

    /**
     * The host activity must implement this interface. Each method matches one responseCode in
     * handlePostSession: success, password-reset, verification-required, email-confirmation and
     * requires-activation.
     */
    public interface PostSessionListener {
        void onPostSessionSuccess(JSONObject jsonObject) throws JSONException;
        void onForcedPasswordResetRequired() throws JSONException;
        void onForcedEmailVerificationRequired(JSONObject jsonObject) throws JSONException;
        void onForcedEmailConfirmRequired(JSONObject jsonObject) throws JSONException;
        void onReactivateRequired(JSONObject jsonObject) throws JSONException;
    }

    /**
     * Set in onAttach and cleared in onDetach. A response that arrives while the fragment is
     * detached reaches no listener, and no location helper is created for it.
     */
    private PostSessionListener mPostSessionListener;
    /**
     * Null until the first location fetch succeeds, so the first session request carries no
     * coordinates.
     */
    private Location mLocation;
    private boolean skip;

    /**
     * Use this factory. onCreate reads getArguments() without a null check, so an instance built
     * with the plain constructor fails there.
     */
    public static OasisCoreFragment newInstance(boolean skipVerification) {
        Bundle args = new Bundle();
        args.putBoolean(ARGS_SKIP_VERIFICATION, skipVerification);
        OasisCoreFragment fragment = new OasisCoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setRetainInstance(true);
        skip = getArguments().getBoolean(ARGS_SKIP_VERIFICATION, false);
        // When the fragment is restored from saved state, the skip flag is forced off. For
        // example, newInstance(true) sends skipVerification=true the first time, but a recreated
        // instance sends false.
        if (savedInstanceState != null) {
            skip = false;
        }
        // The session request starts in onCreate, before any view exists. Because the instance is
        // retained, a configuration change does not post again.
        postSession(skip);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement PostSessionListener.
        mPostSessionListener = (PostSessionListener)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mPostSessionListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a fixed marker is saved under the tag key; the skip flag itself is not stored.
        savedInstanceState.putString(OASIS_CORE_FRAGMENT_TAG, "core");
    }

    public void postSession(boolean skipVerification) {
        // The request always carries the time zone offset, version, skip flag and culture code.
        // Latitude and longitude are added only once a location has been fetched.
        Map<String, Object> params = new HashMap<>();

        params.put("timeZone", WebServiceUtils.getTimeZoneOffset());
        params.put("version", 1.0);

        params.put("skipVerification", skipVerification);
        params.put("cultureCode", OasisApplication.localeString);

        if (mLocation != null) {
            params.put("latitude", mLocation.getLatitude());
            params.put("longitude", mLocation.getLongitude());
        }

        OasisSuccessResponseCallback successCallback =
                new OasisSuccessResponseCallback<JSONObject>() {
                    @Override
                    public void onSuccessResponse(JSONObject jsonObject) {
                        Log.e(TAG, jsonObject.toString());

                        try {
                            // A reply without responseCode is ignored. A JSONException thrown
                            // while reading the code or inside a listener method is caught and
                            // printed, not passed on.
                            if (jsonObject.has("responseCode")) {
                                handlePostSession(jsonObject.getString("responseCode"), jsonObject);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                };

        OasisErrorResponseCallback errorCallback =
                new OasisErrorResponseCallback() {
                    @Override
                    public void onErrorResponse(OasisErrorResponse errorResponse) {
                        // Only the pair code "InvalidCredentials" with message "account_inactive"
                        // acts, and only when the host is MainActivity, which it logs out. Every
                        // other error reaches nothing else in this callback.
                        if(errorResponse != null) {
                            JSONObject jsonObject = errorResponse.getJsonErrorResponse();
                            if(jsonObject != null && jsonObject.has("code") && jsonObject.has("message")) {
                                try {
                                    String errorCode = jsonObject.getString("code");
                                    String message = jsonObject.getString("message");

                                    if (errorCode.equals("InvalidCredentials") && message.equals("account_inactive")) {
                                        if (getActivity() instanceof MainActivity) {
                                            ((MainActivity) getActivity()).logout();
                                        }
                                    }
                                } catch (JSONException e) {}
                            }
                        }
                    }

                    @Override
                    public boolean hasMyOwnPopUp() {
                        return false;
                    }
                };



        // The service is looked up with the activity attached at the time of the call.
        MemberService.get(getActivity()).postSession(params, successCallback, errorCallback);
    }

    /**
     * compareTo(...) == 0 is exact, case-sensitive string equality. Each known code calls its
     * listener method only while a listener is attached. For example, "verification-required"
     * calls onForcedEmailVerificationRequired(jsonObject) and then creates a location helper.
     * Unknown codes are only logged.
     */
    public void handlePostSession(String responseCode, JSONObject jsonObject) throws JSONException{
        if (responseCode.compareTo("success") == 0) {
            // Handles post session success
            if (mPostSessionListener != null) {
                // The listener handles the result before the location helper is created, so any
                // location work starts after the host has reacted.
                mPostSessionListener.onPostSessionSuccess(jsonObject);

                GooglePlayServiceLocationHelper googlePlayServiceLocationHelper =
                        new GooglePlayServiceLocationHelper(getActivity(), this);
            }
        } else if (responseCode.compareTo("password-reset") == 0) {
            // Handles password reset
            if (mPostSessionListener != null) {
                mPostSessionListener.onForcedPasswordResetRequired();

                GooglePlayServiceLocationHelper googlePlayServiceLocationHelper =
                        new GooglePlayServiceLocationHelper(getActivity(), this);
            }
        } else if (responseCode.compareTo("verification-required") == 0) {
            // Handles email verification
            if (mPostSessionListener != null) {
                mPostSessionListener.onForcedEmailVerificationRequired(jsonObject);

                GooglePlayServiceLocationHelper googlePlayServiceLocationHelper =
                        new GooglePlayServiceLocationHelper(getActivity(), this);
            }
        } else if (responseCode.compareTo("email-confirmation") == 0) {
            // Handles email confirmation
            if (mPostSessionListener != null) {
                mPostSessionListener.onForcedEmailConfirmRequired(jsonObject);

                GooglePlayServiceLocationHelper googlePlayServiceLocationHelper =
                        new GooglePlayServiceLocationHelper(getActivity(), this);
            }
        }  else if (responseCode.compareTo("requires-activation") == 0) {
            // Handles account reactivation
            if (mPostSessionListener != null) {
                // Unlike the other four codes, reactivation creates no location helper.
                mPostSessionListener.onReactivateRequired(jsonObject);
            }
        } else {
            Log.e(TAG, "Cannot handle post session response");
        }
    }


    @Override
    public void didFetchLocationFromGooglePlayService(Location location) {
        // A null location is ignored, and the previously stored location is kept.
        if(location != null) {

            // Stored so that a later postSession call sends these coordinates.
            mLocation = location;

            Map<String, Object> params = new HashMap<>();

            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());

            // Both callbacks are empty, so whether the share succeeds or fails has no effect here.
            MemberService.get(getActivity()).shareLocation(params,
                    new OasisSuccessResponseCallback<JSONObject>() {
                        @Override
                        public void onSuccessResponse(JSONObject jsonObject) {
                        }
                    },
                    new OasisErrorResponseCallback(){
                        @Override
                        public void onErrorResponse(OasisErrorResponse errorResponse) {

                        }
                        @Override
                        public boolean hasMyOwnPopUp() {
                            return false;
                        }
                    }
            );
        }
    }
}
