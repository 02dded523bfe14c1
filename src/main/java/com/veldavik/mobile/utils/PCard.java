/*
 * Holds one saved payment card's details as strings, built either from a JSON object or from a
 * Parcel so it can pass between Android components. writeToParcel and the private Parcel
 * constructor exchange a seven-element string array, so both must keep the same field order. A
 * static helper maps the card type text to a drawable for display.
 */
package com.veldavik.mobile.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldavik.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PCard implements Parcelable {
    /**
     * Fields start as empty strings, so a card built from a null JSON object has every value empty
     * rather than null.
     */
    private String id = "", expMonth = "", expYear = "", cardTail = "", cardType = "";
    private String cardName= "";
    private String cardRank = "";

    /**
     * Reads back the array written by writeToParcel. The index order (id, month, year, tail, type,
     * name, rank) must match that method exactly, or fields land in the wrong slots.
     */
    private PCard(Parcel p){
        String[] data = new String[7];
        p.readStringArray(data);
        id = data[0];
        expMonth = data[1];
        expYear = data[2];
        cardTail = data[3];
        cardType = data[4];
        cardName = data[5];
        cardRank = data[6];
    }

    /**
     * Every key is required: a missing one throws JSONException and no card is created. A null
     * object is accepted and leaves every field empty.
     */
    public PCard(JSONObject jsonObject) throws JSONException {
        if(jsonObject != null) {
            id = jsonObject.getString("cardid");
            expMonth = jsonObject.getString("expmonth");
            expYear = jsonObject.getString("expyear");
            cardTail = jsonObject.getString("tail");
            cardType = jsonObject.getString("cardtype");
            cardName = jsonObject.getString("name");
            cardRank = jsonObject.getString("rank");
        }
    }

    public String getId() {
        return id;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public String getCardTail() {
        return cardTail;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardRank() {
        return cardRank;
    }

    /**
     * Only a rank of exactly "1" counts as the default card.
     */
    public boolean isDefault(){
        return cardRank.equals("1");
    }

    /**
     * Matches the type case-insensitively against four names, so "VISA" and "visa" both give the
     * Visa image. A null card, a null type or any other text falls through to the nocard drawable.
     */
    public static int getResourceForCardType(PCard pCard){
        if(pCard != null && pCard.getCardType() != null){
            if(pCard.getCardType().equalsIgnoreCase("Visa")){
                return R.drawable.card_visa;
            } else if(pCard.getCardType().equalsIgnoreCase("Discover")){
                return R.drawable.card_discover;
            } else if(pCard.getCardType().equalsIgnoreCase("Mastercard")){
                return R.drawable.card_mastercard;
            } else if(pCard.getCardType().equalsIgnoreCase("AmericanExpress")){
                return R.drawable.card_amex;
            }
        }

        return R.drawable.nocard;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        String[] data = new String[7];
        data[0] = id;
        data[1] = expMonth;
        data[2] = expYear;
        data[3] = cardTail;
        data[4] = cardType;
        data[5] = cardName;
        data[6] = cardRank;
        parcel.writeStringArray(data);
    }

    /**
     * Lets Android rebuild PCard instances and arrays from a Parcel, as the Parcelable contract
     * requires.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public PCard createFromParcel(Parcel parcel) {
            return new PCard(parcel);
        }

        @Override
        public PCard[] newArray(int i) {
            return new PCard[i];
        }
    };
}
