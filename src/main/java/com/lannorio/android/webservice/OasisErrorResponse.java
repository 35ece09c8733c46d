/*
 * Turns a Volley failure into a readable error. The response body is kept as a JSONObject and also
 * flattened into a string map, and the code and message getters read from that map with
 * empty-string defaults. All parsing runs once in the constructor, so the getters only read stored
 * state.
 */
package com.lannorio.android.webservice;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lannorio.android.utilities.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OasisErrorResponse {

    private static final String TAG = OasisErrorResponse.class.getSimpleName();

    private VolleyError mVolleyError;

    private JSONObject mJsonErrorResponse;

    /**
     * Starts as an empty map, so the getters return "" when parsing finds nothing. A successful
     * Gson parse replaces it.
     */
    private Map<String, String> mErrorMsg = new HashMap<>();

    public OasisErrorResponse(VolleyError volleyError) {
        mVolleyError = volleyError;
        // All parsing happens here, and the fields it fills are what every getter reads.
        parseNetworkError();
    }

    public int getStatusCode() {
        return mVolleyError.networkResponse.statusCode;
    }

    private void parseNetworkError() {
        // With no network response there is no body to parse. A one-entry JSON object keyed by TAG
        // is stored so getJsonErrorResponse still returns an object, while the map stays empty.
        if (mVolleyError.networkResponse == null) {
            Log.e(TAG, "networkResponse is null:" + mVolleyError.getCause());
            Map map = new HashMap<>(1);
            map.put(TAG, "networkResponse is null, this can be caused by trying to parse a empty response.");
            mJsonErrorResponse = new JSONObject(map);
        } else {
            byte[] htmlBodyBytes = mVolleyError.networkResponse.data;

            try {
                String jsonString = new String(htmlBodyBytes, "UTF8");

                mJsonErrorResponse = new JSONObject(jsonString);
                Type type = new TypeToken<Map<String, String>>(){}.getType();
                // Gson must read every value as a string. A body like
                // {"code":"X","customer":{...}} fails here on the nested object and falls through
                // to the catch below.
                mErrorMsg = new Gson().fromJson(jsonString, type);

            } catch (UnsupportedEncodingException | JSONException | IllegalStateException | JsonSyntaxException e) {
                e.printStackTrace();
                // try other backup options to find error message.
                mErrorMsg.clear();
                try {
                    if (mJsonErrorResponse.has("code")) {
                        mErrorMsg.put("code", mJsonErrorResponse.getString("code"));
                    }
                    if (mJsonErrorResponse.has("message")) {
                        mErrorMsg.put("message", mJsonErrorResponse.getString("message"));
                    }
                    if (mJsonErrorResponse.has("customer")) {
                        if (mJsonErrorResponse.getJSONObject("customer").has("clientToken")) {
                            mErrorMsg.put("clientToken", mJsonErrorResponse.getJSONObject("customer").getString("clientToken"));
                        }
                    }
                    if (mJsonErrorResponse.has("suggest")) {
                        // Only the first suggestion is kept.
                        if (mJsonErrorResponse.getJSONArray("suggest").length() > 0) {
                            mErrorMsg.put("suggest", mJsonErrorResponse.getJSONArray("suggest").getString(0));
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public JSONObject getJsonErrorResponse(){
        return mJsonErrorResponse;
    }

    /**
     * Returns an empty string rather than null when the key is missing or maps to null. getMessage
     * does the same.
     */
    public String getCode() {
        return  (mErrorMsg.containsKey("code") && mErrorMsg.get("code") != null) ?
                mErrorMsg.get("code") :
                "";
    }

    public String getMessage() {
        return (mErrorMsg.containsKey("message") && mErrorMsg.get("message") != null) ?
                mErrorMsg.get("message") :
                "";
    }

    public Map<String, String> getErrorMap() {
        return mErrorMsg;
    }

}
