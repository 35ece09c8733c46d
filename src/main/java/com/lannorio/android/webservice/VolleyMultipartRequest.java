/*
 * Sends one multipart POST through Volley and turns the reply into a type the caller picks. The
 * constructor stores the image bytes and a parameter map, then fills a MultipartEntityBuilder from
 * them at once. getBodyContentType and getBody each build their own entity from that same builder,
 * and the boundary is fixed, so the header and the body agree. parseNetworkResponse treats an
 * empty reply as "{}" and decodes it to a JSONObject, or through Gson when a Type is given;
 * deliverResponse then passes the result to the listener. Headers and priority live in plain
 * fields that the IOasisVolleyRequest methods read and change.
 */
package com.lannorio.android.webservice;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class VolleyMultipartRequest<T> extends Request<T> implements IOasisVolleyRequest {

    private static final String TAG = VolleyMultipartRequest.class.getSimpleName();


    private final Response.Listener<T> mListener;
    /**
     * Filled once by the constructor, then rebuilt into a new entity on every getBodyContentType
     * and getBody call.
     */
    private MultipartEntityBuilder mBuilder = MultipartEntityBuilder.create();

    /**
     * Returned as is by getHeaders, so callers see and change this map itself. setHeaders swaps in
     * the caller's map, and later addHeader or removeHeader calls then change that map.
     */
    private Map<String, String> mHeaders = new HashMap<>();
    private Map<String, Object> mParams = new HashMap <>();
    /**
     * Null until setPriority is called; getPriority then answers NORMAL.
     */
    private Priority mPriority = null;
    private byte[] imageBytes;
    /**
     * Null selects JSONObject parsing in parseNetworkResponse; any other value is the target type
     * handed to Gson.
     */
    private Type mType;

    /**
     * Creates a new multipart POST request.
     *
     * @param url         URL to fetch the string at
     * @param imageBytes  The image bytes to be upload
     * @param mParams     The request parameters
     * @param mType       The type of the object you wish to receive
     * @param mListener   Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public VolleyMultipartRequest(String url, byte[] imageBytes, Map<String, Object> mParams, Type mType, Response.Listener<T> mListener,
                                        Response.ErrorListener errorListener) {
        // The method is always POST; the base class keeps the url and the error listener.
        super(Method.POST, url, errorListener);

        this.mListener = mListener;
        // Replaces the empty default map. buildMultipartEntity and getParams call methods on this
        // map, so it must not be null.
        this.mParams = mParams;
        this.imageBytes = imageBytes;
        this.mType = mType;

        // Must come after the assignments above, because it reads mParams and imageBytes.
        buildMultipartEntity();
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    private void buildMultipartEntity() {

        // Both keys must be present. For example, orgW=1200 and orgH=1600 become an
        // imagedimensions JSON part whose w and h hold "1200" and "1600" as strings, because
        // toString is used.
        if(mParams.containsKey("orgW") && mParams.containsKey("orgH")){
            // Set original image dimensions
            Map<String,String> dimensions = new HashMap<>();
            dimensions.put("w",mParams.get("orgW").toString());
            dimensions.put("h",mParams.get("orgH").toString());
            JSONObject jsonObject = new JSONObject(dimensions);
            mBuilder.addPart("imagedimensions", new StringBody(jsonObject.toString(), ContentType.APPLICATION_JSON));
        }

        // All four crop keys are needed; if any one is missing, no imagecoords part is sent.
        if(mParams.containsKey("w") && mParams.containsKey("h") && mParams.containsKey("x") && mParams.containsKey("y") ){
            // Set crop coordinates
            Map<String,String> dimensions = new HashMap<>();
            dimensions.put("w",mParams.get("w").toString());
            dimensions.put("h",mParams.get("h").toString());
            dimensions.put("x",mParams.get("x").toString());
            dimensions.put("y",mParams.get("y").toString());
            JSONObject jsonObject = new JSONObject(dimensions);
            mBuilder.addPart("imagecoords", new StringBody(jsonObject.toString(), ContentType.APPLICATION_JSON));
        }

        // Each optional text part is added only when its key exists. Values go through toString,
        // so a Boolean becomes "true" or "false".
        if(mParams.containsKey("label")) {
            mBuilder.addPart("label", new StringBody(mParams.get("label").toString(), ContentType.TEXT_PLAIN));
        }

        if(mParams.containsKey("private")) {
            mBuilder.addPart("private", new StringBody(mParams.get("private").toString(), ContentType.TEXT_PLAIN));
        }

        if(mParams.containsKey("username")) {
            mBuilder.addPart("username", new StringBody(mParams.get("username").toString(), ContentType.TEXT_PLAIN));
        }

        // Pass the bytes as the binary body
        mBuilder.addBinaryBody("image", imageBytes, ContentType.create("image/jpeg"), "profileImage.jpg");
        // The image part is added after the text parts, whatever the map holds. Mode, boundary and
        // charset are builder settings read when build() runs, so setting them after the parts
        // still affects every entity built later.
        mBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        /*
         * Lax mode with a fixed boundary and UTF-8 charset.
         */
        mBuilder.setLaxMode().setBoundary("xxxxxx").setCharset(Charset.forName("UTF-8"));
    }

    /**
     * Content type of the multipart entity, including the boundary.
     */
    @Override
    public String getBodyContentType() {
        // Builds a throwaway entity only to read its Content-Type, which carries the fixed
        // boundary also used by getBody.
        return mBuilder.build().getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        // The entity is written to memory. On IOException the error is logged and whatever bytes
        // were written are returned, so the request is still sent.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            mBuilder.build().writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream bos, building the multipart request.");
        }

        return bos.toByteArray();
    }

    /**
     * @param response Response from the server
     * @return Parsed generic type
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        T parsedObject = null;
        try {
            // An empty body becomes "{}", so JSONObject parsing gives an empty object and Gson
            // gets an empty object too. Status, headers and the notModified flag are kept.
            if(response.data.length == 0) {
                byte[] responseData = "{}".getBytes("UTF8");
                response = new NetworkResponse(response.statusCode, responseData, response.headers, response.notModified);
            }
            // Uses the charset from the Content-Type header, or HttpHeaderParser's default when
            // none is given.
            String responseData = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            if( mType == null )
            {
                // Unchecked cast; it holds only when T is JSONObject.
                parsedObject = (T) new JSONObject(responseData );
            }else {
                Gson gConverter = new Gson();
                parsedObject = gConverter.fromJson( responseData, mType );
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
            // Encoding and JSON failures become a ParseError, which Volley sends to the error
            // listener.
            return Response.error(new ParseError(e));
        }
        // Encoding and JSON parse errors are delivered to the error listener.
        return Response.success(parsedObject, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public Map<String, String> getParams() {
        // Copies the map with each value turned into text by toString, so every value must be
        // non-null.
        Map<String, String> stringParams = new HashMap<>();
        Iterator<String> it = mParams.keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            stringParams.put(key, mParams.get(key).toString());
        }
        return stringParams;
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
    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    @Override
    public Priority getPriority() {
        // Falls back to NORMAL when no priority was set.
        return mPriority != null ? mPriority : Priority.NORMAL;
    }

}
