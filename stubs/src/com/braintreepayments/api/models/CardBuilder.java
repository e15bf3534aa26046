// Stand-in for Braintree's card details builder (billing service, not rebuilt here); it holds the details, which
// the stand-in's nonce carries.
package com.braintreepayments.api.models;

import java.util.UUID;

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

    /**
     * The stand-in's nonce for these details: the card type read from the number, its last four digits, the
     * expiry month and year, then a random part, with "|" between them.
     */
    public String nonce() {
        String number = cardNumber == null ? "" : cardNumber.replaceAll("\\D", "");
        String type = number.matches("3[47]\\d*") ? "American Express" : number.startsWith("4") ? "Visa"
                : number.matches("(5[1-5]|2[2-7])\\d*") ? "MasterCard" : "";
        return type + "|" + number.substring(Math.max(0, number.length() - 4)) + "|" + expirationMonth + "|" + expirationYear
                + "|" + UUID.randomUUID();
    }
}
