/*
 * Wraps one family account read from JSON: id, name, owner and wallet ids are copied into fixed
 * fields, and the source object itself is kept.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PParkerFamilyAccount {
    private final JSONObject familyAccountData;
    private final String id;
    private final String name;
    private final String ownerId;
    private final String walletId;

    public PParkerFamilyAccount(JSONObject jsonObject) {
        familyAccountData = jsonObject;
        id = jsonObject.optString("id");
        name = jsonObject.optString("name");
        ownerId = jsonObject.optString("owner_id");
        walletId = jsonObject.optString("wallet_id");
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getWalletId() {
        return walletId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    /**
     * Returns the stored JSONObject itself, not a copy, so changes made through it are seen by
     * every holder of this account.
     */
    public JSONObject getAccountDetails() {
        return familyAccountData;
    }
}
