/*
 * Holds card-type rules loaded from JSON in a shared static list and matches card numbers against
 * them. setDefinedCardTypes must run first; until then fromBin and fromNumber find no match and
 * return a blank instance whose isValid is false. On a match they return a copy of the matching
 * template that carries the digits-only number, and format lays that number out by the template's
 * format rule.
 */
package com.veldavik.mobile.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardType {
    /**
     * Templates are kept in load order and lookups return the first entry whose pattern matches.
     * Entries are only ever appended, so loading twice keeps both copies.
     */
    private static final ArrayList<CardType> definedCardTypes = new ArrayList<>();
    private String binRegex;
    private String cardNumber;
    private String cvvRegex;
    private String formatRule;
    private String numberRegex;
    private String operatorSetting;
    private String type;
    private boolean valid;

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCvvRegex() {
        return cvvRegex;
    }

    public String getOperatorSetting() {
        return operatorSetting;
    }

    public String getType() {
        return type;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Blank result for an unmatched number: every string is empty and valid is false.
     */
    private CardType() {
        binRegex = "";
        cardNumber = "";
        cvvRegex = "";
        formatRule = "";
        numberRegex = "";
        operatorSetting = "";
        type = "";
        valid = false;
    }

    /**
     * Copies the template's rules but not its empty cardNumber, so the shared template never holds
     * a user's number.
     */
    private CardType(CardType cardType, String cardNumber) {
        binRegex = cardType.binRegex;
        cvvRegex = cardType.cvvRegex;
        formatRule = cardType.formatRule;
        numberRegex = cardType.numberRegex;
        operatorSetting = cardType.operatorSetting;
        type = cardType.type;
        this.cardNumber = cardNumber;
        valid = true;
    }

    private CardType(JSONObject json) throws JSONException {
        binRegex = json.getString("bin");
        cvvRegex = json.getString("cvv");
        formatRule = json.getString("format");
        numberRegex = json.getString("number");
        operatorSetting = json.getString("operator_setting");
        type = json.getString("type");
        cardNumber = "";
        valid = true;
    }

    /**
     * Each '*' in the rule takes the next digit and any other character is copied as is; once the
     * rule runs out, the remaining digits are appended. Example: rule "** **" with "12345" gives
     * "12 345". A literal in the last place of the rule is never written, because the last rule
     * character always takes a digit.
     */
    public String format() {
        List<String> formatParts = new LinkedList<>(Arrays.asList(formatRule.split("")));
        List<String> numberParts = new LinkedList<>(Arrays.asList(cardNumber.split("")));
        // split("") can yield an empty first element, which is dropped here; this also turns the
        // single "" from an empty string into an empty list.
        if (formatParts.get(0).isEmpty()) {
            formatParts.remove(0);
        }
        if (numberParts.get(0).isEmpty()) {
            numberParts.remove(0);
        }
        StringBuilder formattedNumber = new StringBuilder();
        while (!numberParts.isEmpty()) {
            String item = "";
            if (!formatParts.isEmpty()) {
                item = formatParts.remove(0);
            }
            if (formatParts.isEmpty() || item.equals("*")) {
                item = numberParts.remove(0);
            }
            formattedNumber.append(item);
        }
        return formattedNumber.toString();
    }

    public static void setDefinedCardTypes(JSONArray cardTypesJson) throws JSONException {
        for (int i = 0; i < cardTypesJson.length(); i++) {
            // A missing key makes getString throw, and any entries loaded before it stay in the
            // list.
            CardType cardType = new CardType(cardTypesJson.getJSONObject(i));
            definedCardTypes.add(cardType);
        }
    }

    public static CardType fromBin(String ccBin) {
        CardType cardType;
        for (CardType definedCardType : definedCardTypes) {
            // find accepts a match anywhere in the digits unless the pattern is anchored.
            Pattern regex = Pattern.compile(definedCardType.binRegex);
            Matcher matcher = regex.matcher(deformat(ccBin));
            if (matcher.find()) {
                cardType = definedCardType;
                return new CardType(cardType, deformat(ccBin));
            }
        }
        // Invalid card type
        return new CardType();
    }

    public static CardType fromNumber(String ccNumber) {
        CardType cardType;
        for (CardType definedCardType : definedCardTypes) {
            Pattern regex = Pattern.compile(definedCardType.numberRegex);
            Matcher matcher = regex.matcher(deformat(ccNumber));
            if (matcher.find()) {
                cardType = definedCardType;
                return new CardType(cardType, deformat(ccNumber));
            }
        }
        // Invalid card type
        return new CardType();
    }

    /**
     * Keeps only ASCII digits, so "4111 1111-1111" becomes "411111111111".
     */
    public static String deformat(String cardNumber) {
        return cardNumber.replaceAll("[^0-9]", "");
    }
}
