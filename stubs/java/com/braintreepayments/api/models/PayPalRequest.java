// Stand-in for Braintree's PayPalRequest: keeps the fields it is given.
package com.braintreepayments.api.models;

public class PayPalRequest {
    private String mLocaleCode;
    private String mBillingAgreementDescription;

    public PayPalRequest localeCode(String localeCode) {
        mLocaleCode = localeCode;
        return this;
    }

    public PayPalRequest billingAgreementDescription(String description) {
        mBillingAgreementDescription = description;
        return this;
    }
}
