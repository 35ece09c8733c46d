// Stand-in for Braintree's InvalidArgumentException: thrown for a client token that is not valid.
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
