/*
 * Volley request that sends a JSON string body and turns the JSON reply into a T with Gson. It can
 * first take the value stored under one top-level key. Headers, form parameters and priority live
 * in plain maps and fields that callers fill through IOasisVolleyRequest before queueing. Volley
 * reads them back when it performs the request.
 */
package com.lannorio.android.webservice;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lannorio.android.utilities.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyGsonRequest<T> extends JsonRequest<T> implements IOasisVolleyRequest {

    private static final String TAG = VolleyGsonRequest.class.getSimpleName();

    private final Response.Listener<T> mListener;

    private Map<String, String> mHeaders = new HashMap<>();

    private Map<String, String> mParams = new HashMap<>();

    /**
     * Null means no priority was set, and getPriority then reports NORMAL.
     */
    private Request.Priority mPriority = null;

    private Gson mGson = new Gson();

    /**
     * When null, parseNetworkResponse skips parsing and delivers null.
     */
    private Type mType;

    /**
     * The top-level key that holds the payload; null means the whole body is the payload.
     */
    private String mKey;

    public VolleyGsonRequest(int method, String url, Type type, String key, String bodyString,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, bodyString, listener, errorListener);
        mType = type;
        mKey = key;
        mListener = listener;
    }

    /**
     * Gson serializes params into the body, so a map from a to 1 is sent as {"a":"1"}.
     */
    public VolleyGsonRequest(int method, String url, Type type, String key, Map<String, String> params,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, new Gson().toJson(params), listener, errorListener);
        mType = type;
        mKey = key;
        mListener = listener;
    }

    public VolleyGsonRequest(int method, String url, Type type, String key,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // A null body means JsonRequest sends no content.
        super(method, url, null, listener, errorListener);
        mType = type;
        mKey = key;
        mListener = listener;
    }

    /**
     * Leaves mType unset, so every reply is delivered as null.
     */
    public VolleyGsonRequest(int method, String url, Map<String, String> bodyParams, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, new Gson().toJson(bodyParams), listener, errorListener);
        mListener = listener;
    }


    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // An empty body or a missing target type both succeed with a null result rather than a
            // ParseError.
            if(response.data.length == 0 || mType == null) {
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }

            // Decoded with the charset named in Content-Type, or with Volley's default when the
            // header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d(TAG, "response-> code: " + response.statusCode + " body: " + jsonString);

            // the payload may be nested under a single key
            if (mKey != null) {
                JSONObject jsonObject = new JSONObject(jsonString);
                // getString returns a nested object or array as JSON text. For example,
                // {"items":[1,2]} with the key items gives "[1,2]", which Gson then parses. A
                // missing key throws JSONException, which becomes a ParseError.
                jsonString = jsonObject.getString(mKey);
            }

            // The parsed object is paired with cache metadata built from the response headers.
            return Response.success(mGson.fromJson(jsonString, mType), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    @Override
    public void removeHeader(String key) {
        mHeaders.remove(key);
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        // Replaces the map itself, so later addHeader calls write into the caller's map.
        mHeaders = headers;
    }

    @Override
    public void clearHeaders() {
        mHeaders.clear();
    }

    @Override
    public void setPriority(Request.Priority priority) {
        mPriority = priority;
    }

    @Override
    public Request.Priority getPriority() {
        return (mPriority != null) ? mPriority : Request.Priority.NORMAL;
    }

    public void addParam(String key, String value) {
        mParams.put(key, value);
    }

    public void setParams(Map<String, String> params) {
        // Replaces the map itself, so later addParam calls write into the caller's map.
        mParams = params;
    }
}
