package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService;

import org.json.JSONObject;

/**
 * A country from "getcountries" or the country_prefixes file: its name, ISO code and phone
 * prefix (e.g. "+1").
 */
public class PCountry {

    private final String name;
    private final String isoCode;
    private final String phonePrefix;

    /**
     * optString never returns null and gives "" for a missing key, so callers test for empty
     * rather than null.
     */
    public PCountry(JSONObject countryJson) {
        name = countryJson.optString("name");
        isoCode = countryJson.optString(PRestService.JSONKeys.ISO_CODE);
        phonePrefix = countryJson.optString(PRestService.JSONKeys.PHONE_PREFIX);
    }

    public String getName() {
        return name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getPhonePrefix() {
        return phonePrefix;
    }
}
