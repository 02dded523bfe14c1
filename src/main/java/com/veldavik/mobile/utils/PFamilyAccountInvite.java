/*
 * Holds one family-account invite read from JSON; id, name and contact info are copied once and
 * stay fixed, with missing keys becoming empty strings through optString.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PFamilyAccountInvite {
    private final String id;
    private final String name;
    private final String contact_info;

    public PFamilyAccountInvite(JSONObject jsonInvite) {
        id = jsonInvite.optString("id");
        name = jsonInvite.optString("name");
        contact_info = jsonInvite.optString("contact_info");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContactInfo() {
        return contact_info;
    }
}
