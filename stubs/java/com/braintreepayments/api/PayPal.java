// Stand-in for Braintree's PayPal: a billing agreement request answers unpaid (see BraintreeFragment).
package com.braintreepayments.api;

import com.braintreepayments.api.models.PayPalRequest;

public class PayPal {

    public static void requestBillingAgreement(BraintreeFragment fragment, PayPalRequest request) {
        fragment.tokenize(true);
    }
}
