// Stand-in for Braintree's card details builder (billing service, not rebuilt here); it only holds the details.
package com.braintreepayments.api.models;

public class CardBuilder {

    private String cardNumber;
    private String expirationMonth;
    private String expirationYear;
    private String cvv;

    public CardBuilder cardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    public CardBuilder expirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
        return this;
    }

    public CardBuilder expirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        this.cvv = cvv;
        return this;
    }
}
