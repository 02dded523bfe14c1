/*
 * Models a zone-cash balance together with the offer it was bought under, read from one JSON
 * object. The constructor copies most values into fields once. The raw object and its offer object
 * are kept so that setAutoRefill and setRefillAmtInCents can write changes back, and toString
 * serializes the raw object. Parsing expects an offer object and formatted objects both at the top
 * level and inside the offer: if any is missing, optJSONObject returns null and the next lookup
 * throws NullPointerException.
 */
package com.veldavik.mobile.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PParkerZoneCash {
    /**
     * The source JSON kept for serialization; the two setters write into it.
     */
    private final JSONObject zoneCashData;
    private final String id;
    private PCard offerCard;
    private String paypalId;
    /**
     * Amounts read with optString stay as text, so callers must parse them; missing keys give
     * empty strings.
     */
    private String balanceInCents;
    private boolean autoRefill;
    private int refillAmtInCents;
    private String description;
    private JSONObject offerData;
    private String offerId;
    private String name;
    private int rechargeThreshold;
    private int maxBuyable;
    private String minAmtInCents;
    private String maxAmtInCents;
    private String incrementAmtInCents;
    private int offertTypeId;
    private boolean forcedAutoRecharge;
    private boolean upgrade;
    private String[] offerAcceptedCardTypes;
    private boolean offerZipEnabled;
    private boolean offerCvvEnabled;
    private boolean offerSaveCardEnabled;
    private boolean offerCardNameEnabled;
    private boolean offerCardHolderNameEnabled;
    private boolean offerCardHolderEmailEnabled;
    private boolean offerCardScaneEnabled;
    private boolean offerWalletFundingCCEnabled;
    private boolean offerWalletFundingPaypalEnabled;
    private int buyAmountInCents;
    private JSONObject zoneCashFormatted;
    private String balanceFormatted;
    private String refillAmountFormatted;
    private String zoneCashId;
    private JSONObject offerFormatted;
    private String rechargeThresholdFormatted;
    private String buyAmountFormatted;
    private JSONArray offerOptions;
    private boolean manuageRechargeEnabled;

    public PParkerZoneCash(JSONObject jsonObject) throws JSONException {
        zoneCashData = jsonObject;
        id = jsonObject.optString("id");
        // isNull is true for both a missing key and a JSON null, and either leaves the card null.
        offerCard = !jsonObject.isNull("card") ? new PCard(jsonObject.optJSONObject("card")) : null;
        paypalId = jsonObject.optString("parkerpaypal_id");
        balanceInCents = jsonObject.optString("balanceincents");
        // A missing key reads as false, so auto-refill is off unless the JSON says otherwise.
        autoRefill = jsonObject.optBoolean("autorefill");
        // optInt gives 0 when the refill amount is missing or not numeric.
        refillAmtInCents = jsonObject.optInt("refillamountincents");
        description = jsonObject.optString("offer_description");
        offerData = jsonObject.optJSONObject("offer");
        // offerId, name and the offer settings below all come from the nested offer object.
        offerId = offerData.optString("id");
        name = offerData.optString("name");
        // A missing threshold counts as 0.
        rechargeThreshold = offerData.optInt("rechargethresholdincents", 0);
        maxBuyable = offerData.optInt("max_buyable");
        minAmtInCents = offerData.optString("minamountincents");
        maxAmtInCents = offerData.optString("maxamountincents");
        incrementAmtInCents = offerData.optString("incrementamountincents");
        offertTypeId = offerData.optInt("offertype_id");
        forcedAutoRecharge = offerData.optBoolean("forcedautorecharge");
        upgrade = offerData.optBoolean("upgrade");
        // The accepted card types arrive as one comma-separated string: a value like "x,y" becomes
        // ["x", "y"], and spaces after commas are kept.
        offerAcceptedCardTypes = offerData.optString("acceptedcardtypes").split(",");
        // Each flag is on only when its value is exactly 1; optInt gives 0 for a missing key, so a
        // missing flag is off.
        offerZipEnabled = offerData.optInt("mobilepay_zipenabled") == 1;
        offerCvvEnabled = offerData.optInt("mobilepay_cvvenabled") == 1;
        offerSaveCardEnabled = offerData.optInt("mobilepay_savecard") == 1;
        // Inverted: the friendly-name field stays enabled unless the disable flag is 1, so a
        // missing flag means enabled.
        offerCardNameEnabled = offerData.optInt("whitelabel_disable_card_friendly_name") != 1;
        offerCardHolderNameEnabled = offerData.optInt("whitelabel_cardholder_name_enabled") == 1;
        offerCardHolderEmailEnabled = offerData.optInt("whitelabel_cardholder_email_enabled") == 1;
        offerCardScaneEnabled = offerData.optInt("card_scan_enabled") == 1;
        offerWalletFundingCCEnabled = offerData.optInt("walletfundingccenabled") == 1;
        offerWalletFundingPaypalEnabled = offerData.optInt("walletfundingpaypalenabled") == 1;
        buyAmountInCents = offerData.optInt("buyamountincents");
        // Display strings come from the formatted object, separate from the numeric values above.
        zoneCashFormatted = jsonObject.optJSONObject("formatted");
        balanceFormatted = zoneCashFormatted.optString("balance");
        refillAmountFormatted = zoneCashFormatted.optString("refillamount");
        zoneCashId = jsonObject.optString("zonecash_id");
        offerFormatted = offerData.optJSONObject("formatted");
        rechargeThresholdFormatted = offerFormatted.optString("rechargethreshold");
        buyAmountFormatted = offerFormatted.optString("buyamount");
        // optJSONArray returns null when offeroptions is missing or not an array, so
        // getOfferOptions can return null.
        offerOptions = offerFormatted.optJSONArray("offeroptions");
        // A missing manualrechargeenabled reads as false.
        manuageRechargeEnabled = jsonObject.optBoolean("manualrechargeenabled");
    }

    /**
     * Returns the original JSON; values changed by the setters are written to its top-level keys
     * and to the offer object, which toString includes only if it is the same object held inside
     * zoneCashData.
     */
    public String toString() {
        return zoneCashData.toString();
    }

    /**
     * The top-level key stores a boolean, while the offer key stores 1 or 0. A null argument fails
     * at unboxing before either write; the exception is printed, and both the field and the JSON
     * stay as they were.
     */
    public void setAutoRefill(Boolean autoRefill) {
        try {
            this.autoRefill = autoRefill;
            zoneCashData.put("autorefill", this.autoRefill);
            if (autoRefill)
                offerData.put("autorefill", 1);
            else
                offerData.put("autorefill", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates the field, the top-level key and the offer JSON so later serialization carries the
     * new amount.
     */
    public void setRefillAmtInCents(int refillAmtInCents) {
        // As in setAutoRefill, a failure is only printed: the field may already hold the new
        // amount while the JSON does not.
        try {
            this.refillAmtInCents = refillAmtInCents;
            zoneCashData.put("refillamountincents", refillAmtInCents);
            offerData.put("refillamountincents", refillAmtInCents);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the PayPal id only when it is all digits and not "0": "42" is returned, while "0",
     * "" or "null" (optString's text for a JSON null) give null.
     */
    public String getPaypalId() {
        return (paypalId.isEmpty() == false && paypalId.matches("[0-9]+") && !paypalId.equals("0")) ?
                paypalId : null;
    }

    public String getMinAmtInCents() {
        return minAmtInCents;
    }

    public String getMaxAmtInCents() {
        return maxAmtInCents;
    }

    public String getIncrementAmtInCents() {
        return incrementAmtInCents;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getZoneCashId() {
        return zoneCashId;
    }

    public int getOffertTypeId() {
        return offertTypeId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The balance in cents is returned as text; getFormattedBalance gives the display version.
     */
    public String getBalanceInCents() {
        return balanceInCents;
    }

    /**
     * Reflects setAutoRefill as well as the parsed value.
     */
    public Boolean getAutoRefill() {
        return autoRefill;
    }

    public int getRechargeThreshold() {
        return rechargeThreshold;
    }

    public String getDescription() {
        return description;
    }

    public boolean isForcedAutoRecharge() {
        return forcedAutoRecharge;
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    public int getRefillAmtInCents() {
        return refillAmtInCents;
    }

    public int getBuyAmountInCents() {
        return buyAmountInCents;
    }

    public boolean isManualRecharge() {
        return manuageRechargeEnabled;
    }

    /**
     * Null when the JSON had no card.
     */
    public PCard getOfferCard() {
        return offerCard;
    }

    public int getMaxBuyable() {
        return maxBuyable;
    }

    public String[] getOfferAcceptedCardTypes() {
        return offerAcceptedCardTypes;
    }

    public boolean isOfferZipEnabled() {
        return offerZipEnabled;
    }

    public boolean isOfferCvvEnabled() {
        return offerCvvEnabled;
    }

    public boolean isOfferSaveCardEnabled() {
        return offerSaveCardEnabled;
    }

    public boolean isOfferCardNameEnabled() {
        return offerCardNameEnabled;
    }

    public boolean isOfferCardHolderNameEnabled() {
        return offerCardHolderNameEnabled;
    }

    public boolean isOfferCardHolderEmailEnabled() {
        return offerCardHolderEmailEnabled;
    }

    public boolean isOfferCardScaneEnabled() {
        return offerCardScaneEnabled;
    }

    public boolean isOfferWalletFundingCCEnabled() {
        return offerWalletFundingCCEnabled;
    }

    public boolean isOfferWalletFundingPaypalEnabled() {
        return offerWalletFundingPaypalEnabled;
    }

    public String getFormattedBalance() {
        return balanceFormatted;
    }

    public String getFormattedRefillAmount() {
        return refillAmountFormatted;
    }

    public String getFormattedRechargeThreshold() {
        return rechargeThresholdFormatted;
    }

    public String getFormattedBuyAmount() {
        return buyAmountFormatted;
    }

    public JSONArray getOfferOptions() {
        return offerOptions;
    }
}
