/*
 * Holds a Braintree client token and the customer's payment method; the method starts as an empty
 * PaymentMethod, not null.
 */
package com.lannorio.android.models.payment;

public class BraintreeCustomer
{
    String clientToken = "";
    PaymentMethod paymentMethod = new PaymentMethod();

    public String getClientToken()
    {
        return clientToken;
    }

    public PaymentMethod getPaymentMethod()
    {
        return paymentMethod;
    }
}
