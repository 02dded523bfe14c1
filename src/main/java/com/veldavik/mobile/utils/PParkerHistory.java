/*
 * Turns one parking-history entry from JSON into an object used for display. The constructor reads
 * the required keys with getString and fills optional values with defaults. It swaps in the parent
 * zone when one is present and builds three lists of detail, sub and additional-info items.
 * Whether the entry is active is decided once, at construction, by comparing its id with the
 * sessions Session reports as parked, so later session changes do not update it.
 */
package com.veldavik.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class PParkerHistory {

    private final List<PConfirmationItem> confirmationItems = new ArrayList<>();
    private final List<PSubItem> subItems = new ArrayList<>();
    private final List<AdditionalInfoItem> additionalInfoItems = new ArrayList<>();
    public boolean isExpanded = false;
    private String id;
    private String zoneId;
    private String zoneName;
    private String zoneNumber;
    private String zoneType;
    private String spaceNumber;
    private boolean isActive = false;
    private OperatorSettings operatorSettings;
    private String exitTimeUTC;
    private String formattedEntryTime;
    private String formattedTotalFeeInCents;
    private String recordType;
    private static final String RECORD_TYPE_PARKING = "parking";

    /**
     * Throws JSONException when any of the getString keys below is missing, so no half-built entry
     * is returned.
     */
    public PParkerHistory(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getString("parkerentryid");
        zoneId = jsonObject.getString("zone_id");
        zoneName = jsonObject.getString("zonename");
        zoneNumber = jsonObject.getString("zonenumber");
        zoneType = jsonObject.getString("zonetype");
        spaceNumber = jsonObject.getString("spacenumber");
        // An absent exit time stays null rather than becoming an empty string.
        exitTimeUTC = jsonObject.has("exittime_utc") ?
                jsonObject.getString("exittime_utc") :
                null;
        setFormattedEntryTime(jsonObject.getString("formatted_entrytime"));
        setFormattedTotalFeeInCents(jsonObject.getString("formatted_totalfeeincents"));
        // Entries without a record_type count as parking records.
        setRecordType(jsonObject.has("record_type") ?
                jsonObject.getString("record_type") :
                RECORD_TYPE_PARKING);

        JSONObject operatorSettingsJSON;
        // optJSONObject gives null when the key is missing or not an object; a default
        // OperatorSettings is used then, so getOperatorSettings never returns null.
        operatorSettingsJSON = jsonObject.optJSONObject("operator_settings");
        if (operatorSettingsJSON != null)
            operatorSettings = new OperatorSettings(jsonObject.getJSONObject("operator_settings"));
        else
            operatorSettings = new OperatorSettings();

        this.isActive = false;
        if (Session.getParkedSessions() != null) {
            for (PSession pSession : Session.getParkedSessions()) {
                // The id must parse as an int, or NumberFormatException leaves the constructor.
                // For id "1234" and a parked session whose entry id is 1234, the entry is marked
                // active and the search stops.
                if (pSession.getEntryId() == Integer.parseInt(id)) {
                    this.isActive = true;
                    break;
                }
            }
        }
        // getString renders a JSON null as the text "null", so that text is treated as no parent
        // zone. With a real parent name, the parent's name and number replace the zone's, and
        // parentzonenumber must then exist or JSONException is thrown.
        if (jsonObject.has("parentzonename") && jsonObject.getString("parentzonename") != null && !jsonObject.getString("parentzonename").equals("null")) {
            zoneName = jsonObject.getString("parentzonename");
            zoneNumber = jsonObject.getString("parentzonenumber");
        }

        JSONArray jsonConfirmationValues = jsonObject.optJSONArray("historydetailitems");
        if (jsonConfirmationValues != null && jsonConfirmationValues.length() > 0) {
            for (int i = 0; i < jsonConfirmationValues.length(); i++) {
                JSONObject item = jsonConfirmationValues.optJSONObject(i);
                // Elements that are not JSON objects are skipped.
                if (item != null)
                    confirmationItems.add(new PConfirmationItem(item));
            }
        }
        JSONArray jsonSubItems = jsonObject.optJSONArray("historysubitems");
        if (jsonSubItems != null && jsonSubItems.length() > 0) {
            for (int i = 0; i < jsonSubItems.length(); i++) {
                JSONObject item = jsonSubItems.optJSONObject(i);
                if (item != null)
                    subItems.add(new PSubItem(item));
            }
        }
        JSONArray jsonAdditionalInfoItems = jsonObject.optJSONArray("additionalinfoitems");
        if (jsonAdditionalInfoItems != null)
            for (int i = 0; i < jsonAdditionalInfoItems.length(); i++) {
                // Unlike the two lists above, an element that is not an object throws
                // JSONException here.
                additionalInfoItems.add(new AdditionalInfoItem(jsonAdditionalInfoItems.getJSONObject(i)));
            }
    }

    public String getId() {
        return id;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneNumber() {
        return zoneNumber;
    }

    public String getZoneType() {
        return zoneType;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getSpaceNumber() {
        return spaceNumber;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public OperatorSettings getOperatorSettings() {
        return operatorSettings;
    }

    /**
     * Returns the live list, so callers that change it change this entry.
     */
    public List<PConfirmationItem> getConfirmationItems() {
        return confirmationItems;
    }

    public List<PSubItem> getSubItems() {
        return subItems;
    }

    public List<AdditionalInfoItem> getAdditionalInfoItems() {
        return additionalInfoItems;
    }

    public String getExitTimeUTC() {
        return exitTimeUTC;
    }

    public String getFormattedEntryTime() {
        return formattedEntryTime;
    }

    private void setFormattedEntryTime(String formattedEntryTime) {
        this.formattedEntryTime = formattedEntryTime;
    }

    public String getFormattedTotalFeeInCents() {
        return formattedTotalFeeInCents;
    }

    private void setFormattedTotalFeeInCents(String formattedTotalFeeInCents) {
        this.formattedTotalFeeInCents = formattedTotalFeeInCents;
    }

    private void setRecordType(String recordType) {
        this.recordType = recordType;
    }

}
