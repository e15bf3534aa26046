package com.braintreepayments.api;

/** The host's part for the billing stand-in: only test code may set it to paid. */
public final class Billing {

    private Billing() {
    }

    public static void paid(boolean paid) {
        Card.paid = paid;
    }
}
