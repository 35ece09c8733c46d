// Stand-in for Braintree's CardNonce.
package com.braintreepayments.api.models;

public class CardNonce extends PaymentMethodNonce {

    public CardNonce(String nonce) {
        super(nonce);
    }
}
