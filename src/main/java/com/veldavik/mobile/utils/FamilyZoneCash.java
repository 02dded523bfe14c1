/*
 * Wraps one family zone-cash JSON record, reading its id, family id and family name at
 * construction and keeping the raw object for toString.
 */
package com.veldavik.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyZoneCash {
    private final JSONObject familyZoneCashData;
    private final String zoneCashId;
    private final String familyId;
    private final String familyName;

    FamilyZoneCash(JSONObject familyZoneCashData) throws JSONException {
        this.familyZoneCashData = familyZoneCashData;
        // optString yields "" rather than throwing when a key is absent, so a sparse record still
        // builds.
        zoneCashId = familyZoneCashData.optString("id");
        familyId = familyZoneCashData.optString("familyaccount_id");
        familyName = familyZoneCashData.optString("familyaccount_name");
    }

    @Override
    public String toString() {
        return familyZoneCashData.toString();
    }

    //Getters.
    public String getZoneCashId() {
        return zoneCashId;
    }

    String getFamilyId() {
        return familyId;
    }

    public String getFamilyName() {
        return familyName;
    }
}
