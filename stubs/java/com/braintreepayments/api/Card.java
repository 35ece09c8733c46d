// Stand-in for Braintree's Card: tokenizing answers unpaid (see BraintreeFragment).
package com.braintreepayments.api;

import com.braintreepayments.api.models.CardBuilder;

public class Card {

    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        fragment.tokenize(false);
    }
}
