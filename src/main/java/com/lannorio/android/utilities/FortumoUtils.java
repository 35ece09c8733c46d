package com.lannorio.android.utilities;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import mp.PaymentRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a Fortumo (mobile carrier billing) payment. The result comes back to the fragment's
 * onActivityResult with REQUEST_CODE and is read with mp.PaymentResponse.
 */
public class FortumoUtils {

    private static final String TAG = "FortumoUtils";

    public static final int REQUEST_CODE = 9123;

    /**
     * The Fortumo service a feature is sold through: its service id and in-app secret, as given
     * in the "fortumo" section of res/raw/settings, keyed by feature price id.
     */
    public static class Secret {
        private final String mServiceId;
        private final String mAppSecret;

        Secret(String serviceId, String appSecret) {
            mServiceId = serviceId;
            mAppSecret = appSecret;
        }

        public String getServiceId() {
            return mServiceId;
        }

        public String getAppSecret() {
            return mAppSecret;
        }
    }

    /**
     * The Fortumo service of the feature price, or null when the settings name none.
     */
    public static Secret get(int featurePriceId) {
        Context context = OasisApplication.getAppContext();
        InputStream inputStream = context.getResources().openRawResource(R.raw.settings);
        try {
            Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
            JSONObject settings = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            JSONObject services = settings.optJSONObject("fortumo");
            JSONObject service = services == null ? null : services.optJSONObject(String.valueOf(featurePriceId));
            if (service == null) {
                Log.e(TAG, "No Fortumo service for feature " + featurePriceId);
                return null;
            }
            return new Secret(service.getString("serviceId"), service.getString("appSecret"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the Fortumo payment screen for one product (here the shout-out code). Nothing is
     * started without a secret.
     */
    public static void requestPayment(Fragment fragment, Secret secret, String productName) {
        if (secret == null) {
            return;
        }
        PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
        builder.setService(secret.getServiceId(), secret.getAppSecret());
        builder.setProductName(productName);
        builder.setConsumable(true);
        PaymentRequest paymentRequest = builder.build();
        fragment.startActivityForResult(paymentRequest.toIntent(fragment.getActivity()), REQUEST_CODE);
    }
}
