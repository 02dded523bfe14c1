/*
 * Keeps one shared holder for the loaded additional-info items and the response array collected
 * for them. Each collection is created empty on first read if unset and may be replaced through
 * its setter. reset drops both together, so the next reads start with fresh empty ones.
 */
package com.veldavik.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdditionalInfoItemController {

    private static AdditionalInfoItemController instance;

    private List<AdditionalInfoItem> additionalInfoItems;
    private JSONArray responseArray;

    public static AdditionalInfoItemController getInstance() {
        // Created lazily on the first call and reused afterwards, since the instance is held in a
        // static field.
        if (instance == null)
            instance = new AdditionalInfoItemController();
        return instance;
    }

    public List<AdditionalInfoItem> getAdditionalInfoItems() {
        if (additionalInfoItems == null) additionalInfoItems = new ArrayList<>();
        return this.additionalInfoItems;
    }

    public void setAdditionalInfoItems(List<AdditionalInfoItem> additionalInfoItems) {
        this.additionalInfoItems = additionalInfoItems;
    }

    public JSONArray getResponseArray() {
        if (responseArray == null) responseArray = new JSONArray();
        return this.responseArray;
    }

    public void setResponseArray(JSONArray responseArray) {
        this.responseArray = responseArray;
    }

    /**
     * Clears the Additional Info item information from the singleton
     *
     */
    void reset() {
        additionalInfoItems = null;
        responseArray = null;
    }
}
