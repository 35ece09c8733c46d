// Stand-in for Braintree's BraintreeFragment: a billing stand-in that ANSWERS UNPAID. Card.tokenize
// and PayPal.requestBillingAgreement hand the registered BraintreeErrorListener an ErrorWithResponse
// and never a nonce. Client-token rule: newInstance accepts a non-empty token that is base64 of a
// JSON object, and throws InvalidArgumentException for anything else.
// Test hook: only test code may set testPayment (null by default = unpaid); while it is set,
// tokenizing hands the PaymentMethodNonceCreatedListener a nonce holding a fresh random string.
package com.braintreepayments.api;

import android.app.Activity;
import android.app.Fragment;
import android.util.Base64;

import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class BraintreeFragment extends Fragment {

    /** Set by test code only; marks payments as approved while non-null. */
    public interface TestPayment {
    }

    public static TestPayment testPayment = null;

    private PaymentMethodNonceCreatedListener mNonceListener;
    private BraintreeErrorListener mErrorListener;

    public static BraintreeFragment newInstance(Activity activity, String clientToken) throws InvalidArgumentException {
        if (clientToken == null || clientToken.isEmpty()) {
            throw new InvalidArgumentException("Client token is empty");
        }
        try {
            new JSONObject(new String(Base64.decode(clientToken, Base64.DEFAULT), "UTF-8"));
        } catch (IllegalArgumentException | JSONException | java.io.UnsupportedEncodingException e) {
            throw new InvalidArgumentException("Client token is not valid");
        }
        return new BraintreeFragment();
    }

    public void addListener(PaymentMethodNonceCreatedListener listener) {
        mNonceListener = listener;
    }

    public void addListener(BraintreeErrorListener listener) {
        mErrorListener = listener;
    }

    void tokenize(boolean payPal) {
        if (testPayment != null) {
            String nonce = UUID.randomUUID().toString();
            PaymentMethodNonce paid = payPal ? new PayPalAccountNonce(nonce) : new CardNonce(nonce);
            if (mNonceListener != null) {
                mNonceListener.onPaymentMethodNonceCreated(paid);
            }
        } else if (mErrorListener != null) {
            mErrorListener.onError(new ErrorWithResponse("Payment declined: no payment service is available"));
        }
    }
}
