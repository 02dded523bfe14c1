/*
 * Describes one purchasable cash offer parsed from JSON with the lenient opt getters, so a missing
 * key never throws: strings become empty and ints become zero. The buy amount and value stay as
 * strings, while the limits, increment and threshold are ints. All fields are final and exposed
 * only through getters.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PZoneCashOffer {

    private final String buyAmountInCents;
    private final String id;
    private final String valueInCents;
    private final String name;
    private final String description;
    private final boolean forcedAutoRecharge;
    /**
     * Each of these ints is 0 when its key is missing or not numeric, so a stored 0 can't be told
     * apart from an absent key.
     */
    private final int offerTypeId, minAmountInCents, maxAmountInCents, incrementAmountInCents, rechargeThresholdInCents, maxBuyable;

    public PZoneCashOffer(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.name = jsonObject.optString("name");
        this.buyAmountInCents = jsonObject.optString("buyamountincents");
        this.valueInCents = jsonObject.optString("valueincents");
        // Description is the only string that stays null, for a missing key or an explicit JSON
        // null, since isNull is true for both; the other strings would become "" instead.
        this.description = !jsonObject.isNull("description") ? jsonObject.optString("description") : null;

        this.offerTypeId = jsonObject.optInt("offertype_id");
        // Only a value that reads as the integer 1 sets the flag; a missing key, 0, or any other
        // number gives false.
        this.forcedAutoRecharge = jsonObject.optInt("forcedautorecharge", 0) == 1;
        this.minAmountInCents = jsonObject.optInt("minamountincents");
        this.maxAmountInCents = jsonObject.optInt("maxamountincents");
        this.incrementAmountInCents = jsonObject.optInt("incrementamountincents");
        this.rechargeThresholdInCents = jsonObject.optInt("rechargethresholdincents");
        this.maxBuyable = jsonObject.optInt("max_buyable");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBuyAmountInCents() {
        return buyAmountInCents;
    }

    public String getValueIncents() {
        return valueInCents;
    }

    public String getDescription() {
        return description;
    }

    public boolean isForcedAutoRecharge() {
        return forcedAutoRecharge;
    }

    public int getOfferTypeId() {
        return offerTypeId;
    }

    public int getMinAmountInCents() {
        return minAmountInCents;
    }

    public int getMaxAmountInCents() {
        return maxAmountInCents;
    }

    public int getIncrementAmountInCents() {
        return incrementAmountInCents;
    }

    public int getRechargeThresholdInCents() {
        return rechargeThresholdInCents;
    }

    public int getMaxBuyable() {
        return maxBuyable;
    }
}
