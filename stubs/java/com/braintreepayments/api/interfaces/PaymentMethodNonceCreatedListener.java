// Stand-in for Braintree's PaymentMethodNonceCreatedListener.
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.PaymentMethodNonce;

/**
 * Unlike Braintree's interface of this name, this one extends no parent listener interface.
 */
public interface PaymentMethodNonceCreatedListener {
    void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce);
}
