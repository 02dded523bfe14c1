// Stand-in for card.io's CardType (card scanning needs a camera, which can't be had here): the card
// brand, told from the number's first digits.
package io.card.payment;

/**
 * Lacks card.io's JCB and DINERSCLUB types, so such numbers give UNKNOWN here.
 */
public enum CardType {
    AMEX("AmEx"),
    DISCOVER("Discover"),
    MASTERCARD("MasterCard"),
    VISA("Visa"),
    UNKNOWN("Unknown");

    public final String name;

    CardType(String name) {
        this.name = name;
    }

    static CardType fromCardNumber(String number) {
        if (number == null || number.isEmpty()) {
            return UNKNOWN;
        } else if (number.startsWith("34") || number.startsWith("37")) {
            return AMEX;
        } else if (number.startsWith("6011") || number.startsWith("65")) {
            return DISCOVER;
        } else if (number.charAt(0) == '5' || number.charAt(0) == '2') {
            return MASTERCARD;
        } else if (number.charAt(0) == '4') {
            return VISA;
        }
        return UNKNOWN;
    }
}
