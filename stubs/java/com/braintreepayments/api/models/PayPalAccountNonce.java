// Stand-in for Braintree's PayPalAccountNonce.
package com.braintreepayments.api.models;

/**
 * Holds only the nonce string, while Braintree's class also carries the payer's account details.
 */
public class PayPalAccountNonce extends PaymentMethodNonce {

    public PayPalAccountNonce(String nonce) {
        super(nonce);
    }
}
