/*
 * Turns confirmation entries, each a JSON object with a label and a value, into display text, and
 * extends such arrays with additional info entries. messageBuilder renders an array as one "label
 * value" line per entry. mergePendingSessionAdditionalInfo appends entries built from the
 * AdditionalInfoItemController singleton, pairing each item with its response by id or falling
 * back to the item's placeholder text.
 */
package com.veldavik.mobile.utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PConfirmationItem {
    private String namelabel;
    private String namevalue;

    /**
     * Absent keys leave the field null instead of throwing.
     */
    public PConfirmationItem(JSONObject jsonObject) throws JSONException {
        namelabel = jsonObject.has("namelabel")? jsonObject.getString("namelabel") : null;
        namevalue = jsonObject.has("namevalue")? jsonObject.getString("namevalue") : null;
    }

    public String getLabel(){
        return namelabel;
    }

    public String getValue(){
        return namevalue;
    }


    /**
     * Builds one "label value" line per object element and returns "" for a null or empty array. A
     * null label or value shows as the text "null". For entries (Zone, 12) and (Plate, ABC) the
     * result is "Zone 12\nPlate ABC".
     */
    public static String messageBuilder(JSONArray confirmationItems) {
        String message = "";
        if (confirmationItems != null && confirmationItems.length() > 0) {
            PConfirmationItem confirmationItem;
            for(int i = 0; i < confirmationItems.length(); i++) {
                JSONObject confirmationItemJSON = confirmationItems.optJSONObject(i);
                if (confirmationItemJSON != null) {
                    // Reset each pass so a failed parse cannot reuse the previous element's item.
                    confirmationItem = null;

                    try {
                        confirmationItem = new PConfirmationItem(confirmationItemJSON);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (confirmationItem != null) {
                        message += confirmationItem.getLabel() + " " + confirmationItem.getValue();
                    }

                    // Compares against the array index, not the number of rendered items. A
                    // newline follows each object element except the one at the final index.
                    if ( i + 1 != confirmationItems.length()) {
                        message += "\n";
                    }
                }
            }
        }
        return message;
    }

    /*
     * This method makes best effort to get additional information response data and put it into confirmation items, this will not if the response data does not exist
     */
    static JSONArray mergePendingSessionAdditionalInfo(JSONArray confirmationItems) {
        // Each additional info item from the controller gets its own candidate entry, labelled
        // with the item's display label.
        List<AdditionalInfoItem> additionalInfoItems = AdditionalInfoItemController.getInstance().getAdditionalInfoItems();
        try {
            for (AdditionalInfoItem additionalInfoItem : additionalInfoItems) {
                JSONObject itemToAdd = new JSONObject();
                itemToAdd.put("namelabel", additionalInfoItem.getDisplayLabel());

                // Responses are re-read for every item. If several responses share the item's id,
                // the last one with non-empty text wins, because each put overwrites namevalue.
                List<JSONObject> responses = JSONUtils.jsonArrayToList(AdditionalInfoItemController.getInstance().getResponseArray());
                for (JSONObject response : responses) {
                    if (additionalInfoItem.getId().equals(response.optString("id"))) {
                        String val = response.isNull("response") ? null : response.getString("response");
                        if (val != null && !"".equals(val)) {
                            itemToAdd.put("namevalue", val);
                        }
                    }
                }

                // isNull is true when namevalue was never put, so this first branch means a real
                // response was found. Otherwise the placeholder is used only if it is non-blank
                // after trimming, but it is stored untrimmed. Items with neither are left out. The
                // same array that was passed in is modified and returned.
                if (!itemToAdd.isNull("namevalue")) {
                    confirmationItems.put(itemToAdd);
                } else if (additionalInfoItem.getValuePlaceholder() != null && !"".equals(additionalInfoItem.getValuePlaceholder().trim())) {
                    itemToAdd.put("namevalue", additionalInfoItem.getValuePlaceholder());
                    confirmationItems.put(itemToAdd);
                }

            }
        } catch (JSONException e) {
            // Do nothing
        }
        return confirmationItems;
    }
}
