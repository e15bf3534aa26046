// Stand-in for Braintree's bad-authorization error (billing service, not rebuilt here).
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
