package com.lannorio.android.webservice;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.lannorio.android.utilities.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Request with an optional JSON object body whose answer is passed on as plain text, for answers
 * that are empty or parsed by the caller.
 */
public class VolleyStringRequest extends JsonRequest<String> implements IOasisVolleyRequest {

    private static final String TAG = VolleyStringRequest.class.getSimpleName();

    private final Response.Listener<String> mListener;

    private Map<String, String> mHeaders = new HashMap<>();

    private Map<String, String> mParams = new HashMap<>();

    private Request.Priority mPriority = null;

    public VolleyStringRequest(int method, String url, JSONObject jsonRequest,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
        mListener = listener;
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset falls back to the platform default, as Volley's StringRequest does.
            parsed = new String(response.data);
        }
        Log.d(TAG, "response-> code: " + response.statusCode + " body: " + parsed);
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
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
}
