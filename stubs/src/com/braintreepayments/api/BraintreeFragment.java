// Stand-in for Braintree's client fragment (billing service, not rebuilt here).
// It keeps the activity whose PaymentMethodNonceCreatedListener hears Card.tokenize's nonces, and the listener
// that hears its errors.
package com.braintreepayments.api;

import android.app.Activity;
import android.app.Fragment;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;

public class BraintreeFragment extends Fragment {

    Activity activity;
    BraintreeErrorListener errorListener;

    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        if (authorization == null || authorization.trim().isEmpty()) {
            throw new InvalidArgumentException("Authorization is empty");
        }
        BraintreeFragment fragment = new BraintreeFragment();
        fragment.activity = activity;
        return fragment;
    }

    public void addListener(BraintreeErrorListener listener) {
        errorListener = listener;
    }
}
