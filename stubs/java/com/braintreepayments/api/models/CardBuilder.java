// Stand-in for Braintree's CardBuilder: keeps the card fields it is given.
package com.braintreepayments.api.models;

public class CardBuilder {
    private String mCardNumber;
    private String mExpirationDate;
    private String mCvv;

    public CardBuilder cardNumber(String cardNumber) {
        mCardNumber = cardNumber;
        return this;
    }

    public CardBuilder expirationDate(String expirationDate) {
        mExpirationDate = expirationDate;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        mCvv = cvv;
        return this;
    }
}
