/*
 * Declares the header, priority and parameter operations that a request exposes, so that
 * VolleyClient can add its default headers to Gson and multipart requests through one method.
 */
package com.lannorio.android.webservice;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.util.Map;

public interface IOasisVolleyRequest {

    public void addHeader(String key, String value);

    public void removeHeader(String key);

    public void setHeaders(Map<String, String> headers);

    public void clearHeaders();

    public void setPriority(Request.Priority priority);

    public Request.Priority getPriority();

    public Map<String, String> getHeaders() throws AuthFailureError;

    public Map<String, String> getParams();

}
