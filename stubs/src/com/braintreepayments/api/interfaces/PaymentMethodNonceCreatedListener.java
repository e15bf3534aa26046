// Stand-in for Braintree's nonce listener (billing service, not rebuilt here).
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.PaymentMethodNonce;

public interface PaymentMethodNonceCreatedListener {

    void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce);
}
