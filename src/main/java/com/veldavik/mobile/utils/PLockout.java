package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService;

import org.json.JSONObject;

/**
 * A zone lockout or notification from "currentlockouts" / "currentnotifications". A missing
 * title or message is kept as "", so the caller shows its default text.
 */
public class PLockout {

    private final String title;
    private final String description;

    /**
     * A missing key gives "" here rather than null, so callers check for empty text.
     */
    public PLockout(JSONObject lockoutJson) {
        title = lockoutJson.optString(PRestService.JSONKeys.CURRENT_LOCKOUT_TITLE);
        description = lockoutJson.optString(PRestService.JSONKeys.CURRENT_LOCKOUT_MESSAGE);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
