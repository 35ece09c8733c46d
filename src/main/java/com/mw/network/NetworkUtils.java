package com.mw.network;

import android.util.Base64;
import android.util.Log;

import com.lannorio.android.utilities.SettingsHelper;
import com.mw.common.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Sends the collected data to the collection service of the app's server.
 */
public class NetworkUtils {

    /**
     * Defines the constant for Tag
     */
    private static final String TAG = "NetworkUtils";
    /**
     * Connect and read timeout in milliseconds
     */
    private static final int TIMEOUT = 15000;
    /**
     * Status returned when the data could not be sent at all
     */
    private static final int NO_STATUS = -1;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * This method makes the session token: the account id and the private key, Base64 encoded
     *
     * @param accountId  the account id
     * @param privateKey the private key
     * @return the token, or null without an account id or key
     */
    public String getToken(final String accountId, final String privateKey) {
        if (accountId == null || privateKey == null) {
            return null;
        }
        return Base64.encodeToString((accountId + ":" + privateKey).getBytes(UTF_8), Base64.NO_WRAP);
    }

    /**
     * This method posts the JSON data to the collection service
     *
     * @param data       the JSON body
     * @param token      the session token, sent as the credentials of the request
     * @param privateKey the private key (already part of the token)
     * @return the HTTP status code, or -1 if nothing could be sent
     */
    public int postData(final String data, final String token, final String privateKey) {
        if (data == null) {
            return NO_STATUS;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getCollectUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Basic " + token);

            final OutputStream outputStream = connection.getOutputStream();
            outputStream.write(data.getBytes(UTF_8));
            outputStream.close();

            return connection.getResponseCode();
        } catch (IOException e) {
            Log.e(TAG, "IOException:", e);
            return NO_STATUS;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String getCollectUrl() {
        return SettingsHelper.getRestAPIURL() + Constants.MW_COLLECT_PATH;
    }
}
