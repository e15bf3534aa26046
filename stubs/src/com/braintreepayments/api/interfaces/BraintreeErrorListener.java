// Stand-in for Braintree's error listener (billing service, not rebuilt here).
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener {

    void onError(Exception error);
}
