package com.lannorio.android.utilities;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The one HttpClient the legacy web service calls share. Its pooled connection manager lets calls
 * from several threads use it at once.
 */
public class HttpClientHelper {

    private static final int TIMEOUT_MILLISECONDS = 30000;

    private static HttpClient sHttpClient;

    public static synchronized HttpClient getHttpClient() {
        if (sHttpClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLISECONDS);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLISECONDS);
            sHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
        }
        return sHttpClient;
    }
}
