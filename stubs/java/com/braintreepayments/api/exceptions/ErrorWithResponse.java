// Stand-in for Braintree's ErrorWithResponse: the error a declined payment reports.
package com.braintreepayments.api.exceptions;

public class ErrorWithResponse extends Exception {

    public ErrorWithResponse(String message) {
        super(message);
    }
}
