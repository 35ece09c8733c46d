// Stand-in for Braintree's GooglePaymentCardNonce: named only in an instanceof check; never created.
package com.braintreepayments.api.models;

public class GooglePaymentCardNonce extends PaymentMethodNonce {

    private GooglePaymentCardNonce(String nonce) {
        super(nonce);
    }
}
