// Stand-in for card.io's CreditCard (card scanning needs a camera, which can't be had here): the
// result of a scan; the CardIOActivity stand-in never returns one.
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

public class CreditCard implements Parcelable {

    public String cardNumber;
    public int expiryMonth;
    public int expiryYear;
    public String cvv;
    public String postalCode;

    public CreditCard(String cardNumber, int expiryMonth, int expiryYear, String cvv, String postalCode) {
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
        this.postalCode = postalCode;
    }

    public String getLastFourDigitsOfCardNumber() {
        return cardNumber != null && cardNumber.length() >= 4 ? cardNumber.substring(cardNumber.length() - 4) : "";
    }

    public String getRedactedCardNumber() {
        return cardNumber == null ? "" : cardNumber.replaceAll("\\d(?=\\d{4})", "\u2022");
    }

    public String getFormattedCardNumber() {
        // Groups digits in fours for every brand, so an AmEx number gets 4-4-4-3, where card.io
        // groups it 4-6-5.
        return cardNumber == null ? "" : cardNumber.replaceAll("(\\d{4})(?=\\d)", "$1 ");
    }

    public boolean isExpiryValid() {
        // Only checks the month range and a positive year. card.io's own check also rejects an
        // expiry date that has already passed.
        return expiryMonth >= 1 && expiryMonth <= 12 && expiryYear > 0;
    }

    public CardType getCardType() {
        return CardType.fromCardNumber(cardNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cardNumber);
        out.writeInt(expiryMonth);
        out.writeInt(expiryYear);
        out.writeString(cvv);
        out.writeString(postalCode);
    }

    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in.readString(), in.readInt(), in.readInt(), in.readString(), in.readString());
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
