// Stand-in for Braintree's payment-method nonce (billing service, not rebuilt here).
package com.braintreepayments.api.models;

public class PaymentMethodNonce {

    private final String nonce;

    public PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
