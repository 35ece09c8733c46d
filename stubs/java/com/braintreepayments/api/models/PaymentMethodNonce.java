// Stand-in for Braintree's PaymentMethodNonce: holds the nonce string.
package com.braintreepayments.api.models;

public abstract class PaymentMethodNonce {
    private final String mNonce;

    protected PaymentMethodNonce(String nonce) {
        mNonce = nonce;
    }

    public String getNonce() {
        return mNonce;
    }
}
