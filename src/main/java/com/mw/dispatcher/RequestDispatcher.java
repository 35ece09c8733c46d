package com.mw.dispatcher;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mw.data.MWDeviceData;
import com.mw.io.MwShared;
import com.mw.network.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RequestDispatcher {

    /**
     * Defines the constant for tag
     */
    public static final String TAG = "RequestDispatcher";

    /**
     * Defines the constant for Forbidden error
     */
    private static final int MW_FORBIDDEN_ERROR = 403;
    /**
     * Defines the constant for number of requests limit
     */
    private static final int MW_REQUESTS_LIMIT = 10;
    /**
     * To hold the instance of this object
     */
    private static volatile RequestDispatcher requestDispatcher;
    /**
     * To hold session token
     */
    private static String sessionToken;
    /**
     * To hold the instance of Network Utils class
     */
    private static NetworkUtils networkUtils;
    /**
     * To hold the instance of list of requests
     */
    private static Queue<MWDeviceData> requests;

    /**
     * Constructor
     */
    private RequestDispatcher() {
        // The queue and the network helper are static, so they are created only if no earlier
        // instance has set them.
        if (requests == null) {
            requests = new ConcurrentLinkedQueue<>();
        }

        if (networkUtils == null) {
            networkUtils = new NetworkUtils();
        }
    }

    /**
     * This method creates RequestDispatcher instance, if not already created
     *
     * @return the instance of RequestDispatcher
     */
    public static RequestDispatcher getInstance() {
        if (requestDispatcher == null) {
            synchronized (RequestDispatcher.class) {
                if (requestDispatcher == null) {
                    requestDispatcher = new RequestDispatcher();
                }
            }
        }
        return requestDispatcher;
    }

    /**
     * This method adds request in queue
     *
     * @param mwDeviceData the device and tracking data
     */
    public void addRequest(final MWDeviceData mwDeviceData) {

        // The queue holds at most 10 entries; when full, the oldest entry is dropped before a new
        // one is added.
        if (requests.size() >= MW_REQUESTS_LIMIT) {
            requests.remove();
        }

        requests.add(mwDeviceData);
    }

    /**
     * To send requests to server
     *
     * @param accountId  the account id
     * @param privateKey the private key
     * @return 200 on success, 300 on failure, 400 if there are no requests
     */
    public int sendRequests(final String accountId, final String privateKey) {
        // The return codes are only status values for the caller, not HTTP responses: 400 means
        // nothing was queued, 200 means sent, and 300 means failed.
        int returnStatus = 400;
        if (!requests.isEmpty()) {
            // A token is fetched only when none is cached, so it is reused across calls until it
            // is rejected.
            if (sessionToken == null || sessionToken.isEmpty()) {
                sessionToken = networkUtils.getToken(accountId, privateKey);
            }
            if (sendData(accountId, privateKey)) {
                returnStatus = 200;
            } else {
                returnStatus = 300;
            }
        }
        return returnStatus;
    }

    /**
     * This method sends data to server
     *
     * @param accountId  the account id
     * @param privateKey the private key
     * @return true if the data was sent
     */
    private boolean sendData(final String accountId, final String privateKey) {
        if (sessionToken != null && !sessionToken.isEmpty()) {
            final List<MWDeviceData> sentRequests = new ArrayList<>(requests);
            final String requestString = getRequestString(sentRequests);
            int statusCode = networkUtils.postData(requestString, sessionToken, privateKey);

            // A 403 response is treated as an expired token; a new token is fetched and the post
            // is retried exactly once.
            if (statusCode == MW_FORBIDDEN_ERROR) {
                sessionToken = networkUtils.getToken(accountId, privateKey);
                statusCode = networkUtils.postData(requestString, sessionToken, privateKey);
            }

            if (statusCode == 200) {

                // The sent requests are removed only after a 200, so on failure the requests stay
                // queued for the next attempt.
                for (MWDeviceData sent : sentRequests) {
                    requests.remove(sent);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * This method builds request string from the given snapshot of the queue
     *
     * @return the request body
     */
    private String getRequestString(final List<MWDeviceData> sentRequests) {
        final ObjectMapper objectMapper = new ObjectMapper();
        // Null fields are left out of the serialized requests.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            final JSONArray jsonArray = new JSONArray(objectMapper.writeValueAsString(sentRequests));

            final JSONObject sharedData = MwShared.getInstance().getSharedObject();

            if (sharedData != null) {
                // Every shared key is copied into each request object, and it overwrites any field
                // of the same name.
                for (int i = 0; i < jsonArray.length(); i++) {
                    for (Iterator<String> keyIterator = sharedData.keys(); keyIterator.hasNext(); ) {
                        final String key = keyIterator.next();
                        jsonArray.getJSONObject(i).put(key, sharedData.get(key));
                    }
                }
            }

            return jsonArray.toString();
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.toString());
        }
        // On a serialization failure this method returns null, and that null is passed on to
        // postData.
        return null;
    }
}
