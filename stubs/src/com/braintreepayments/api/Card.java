// Stand-in for Braintree's card tokenizer (billing service, not rebuilt here). It answers unpaid: no nonce
// is created, and the fragment's error listener, if any, hears that. Only code among the tests may set the
// package-private switch paid, after which a nonce carrying the card's type, last four digits and expiry is made.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

public class Card {

    static boolean paid = false;

    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        if (!paid || fragment == null || !(fragment.activity instanceof PaymentMethodNonceCreatedListener)) {
            if (fragment != null && fragment.errorListener != null) {
                fragment.errorListener.onError(new Exception("Unpaid"));
            }
            return;
        }
        ((PaymentMethodNonceCreatedListener) fragment.activity).onPaymentMethodNonceCreated(
                new PaymentMethodNonce(cardBuilder.nonce()));
    }
}
