/*
 * Holds one cash-account transaction read from a JSON object: whole-number amounts, card and plate
 * details, and display strings the server has already formatted. The constructor reads every key
 * with the strict getters, so any missing key throws JSONException and no object is built. The
 * date is kept as the raw stored text and converted through ViewUtils on each getter call.
 * isExpanded is a public flag that the JSON never sets.
 */
package com.veldavik.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PZoneCashHistory {

    private String lpn;
    private String type;
    private int chargeAmtInCents;
    private int creditAmtInCents;
    private int newBalanceAmtInCents;
    private String transactionDate;
    private String tail;
    private String cardType;
    private String usedBy;
    private String formattedChargeAmount;
    private String formattedCreditAmount;
    private String formattedNewBalance;

    /**
     * Public and mutable, starts false and is never read from JSON; callers set it directly.
     */
    public boolean isExpanded = false;

    public PZoneCashHistory(JSONObject jsonObject) throws JSONException {
        this.lpn = jsonObject.getString("lpn");
        this.type = jsonObject.getString("type");
        this.chargeAmtInCents = jsonObject.getInt("chargeamountincents");
        this.creditAmtInCents = jsonObject.getInt("creditamountincents");
        // Read from key "newbalance", the same key name used inside the nested formatted object
        // below; this one is the integer form.
        this.newBalanceAmtInCents = jsonObject.getInt("newbalance");
        this.transactionDate = jsonObject.getString("transactiondate");
        this.tail = jsonObject.getString("tail");
        this.cardType = jsonObject.getString("cardtype");
        this.usedBy = jsonObject.getString("used_by");

        // The display amounts live in a nested object, and a missing nested object or key throws
        // just like a missing top-level key.
        JSONObject formattedObject = jsonObject.getJSONObject("formatted");
        this.formattedChargeAmount = formattedObject.getString("chargeamount");
        this.formattedCreditAmount = formattedObject.getString("creditamount");
        this.formattedNewBalance = formattedObject.getString("newbalance");
    }

    public String getUsedBy() {
        return usedBy;
    }

    public String getLPN() {
        return lpn;
    }

    public String getType() {
        return type;
    }

    public int getChargeAmtInCents() {
        return chargeAmtInCents;
    }

    public int getCreditAmtInCents() {
        return creditAmtInCents;
    }

    public int getNewBalanceAmtInCents() {
        return newBalanceAmtInCents;
    }

    public String getTransactionDate() {
        // Parses the stored text as a MySQL date-time into a local date, then renders it with
        // getFriendlyTime. getTransactionDateFriendly passes the raw string to a single ViewUtils
        // helper instead. Both parse again on every call.
        return ViewUtils.getFriendlyTime(ViewUtils.getLocalDateFromMysqlDateTime(transactionDate));
    }

    public String getTransactionDateFriendly() {
        return ViewUtils.getFriendlyTimeFromMysqlDateTime(transactionDate);
    }

    public String getTail() {
        return tail;
    }

    public String getCardType() {
        return cardType;
    }

    public String getFormattedChargeAmount() {
        return formattedChargeAmount;
    }

    public String getFormattedCreditAmount() {
        return formattedCreditAmount;
    }

    public String getFormattedNewBalance() {
        return formattedNewBalance;
    }
}
