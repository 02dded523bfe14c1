/*
 * Parses a named group of confirmation items. name is null when absent, and items is always a
 * non-null list that is empty when "items" is missing or has no entries.
 */
package com.veldavik.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSubItem {
    private String name;
    private List<PConfirmationItem> items;

    public PSubItem(JSONObject subItemJson) throws JSONException {
        name = subItemJson.has("name") ? subItemJson.getString("name") : null;
        items = new ArrayList<PConfirmationItem>();
        // getJSONArray throws if "items" is present but is not an array. Entries that are not
        // objects are skipped.
        final JSONArray subItemsArray = subItemJson.has("items") ? subItemJson.getJSONArray("items") : null;
        if(subItemsArray != null && subItemsArray.length() > 0){
            for(int x = 0; x < subItemsArray.length(); x++){
                final JSONObject itemJson = subItemsArray.optJSONObject(x);
                if(itemJson != null){
                    items.add(new PConfirmationItem(itemJson));
                }
            }
        }
    }

    public String getName() {return name;}

    public List<PConfirmationItem> getItems(){return items;}
}
