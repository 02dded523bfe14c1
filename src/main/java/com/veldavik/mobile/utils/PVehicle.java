/*
 * Represents one vehicle parsed from JSON. Every string field starts as "" and then takes the JSON
 * value unless that key is missing or JSON null, so getters return "" rather than null. The state
 * id and abbreviation come from a nested state object. getFullName combines plate, state and name
 * into a single display label. The original JSON text is kept for getJsonData.
 */
package com.veldavik.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PVehicle {
    private String id;
    private String lpn;
    private String name;
    private String stateId;
    private String stateAbbreviation;
    private boolean enrolledInFastPass;
    private int type;
    private final String jsonData;

    /**
     * Fields are preset to "" and 0 so they have values even for parts of the JSON that are
     * skipped below.
     */
    public PVehicle(final JSONObject vehicleJson) throws JSONException {
        id = "";
        lpn = "";
        name = "";
        stateId = "";
        stateAbbreviation = "";
        type = 0;

        jsonData = vehicleJson.toString();

        // isNull is true for both a missing key and a JSON null, and either case becomes "".
        this.id = vehicleJson.isNull("id") ? "" : vehicleJson.getString("id");
        this.lpn = vehicleJson.isNull("lpn") ? "" : vehicleJson.getString("lpn");
        this.name = vehicleJson.isNull("name") ? "" : vehicleJson.getString("name");

        // Both state fields are set only when the nested abbreviation is present. In that case
        // "id" is read with getString, which throws if the state object lacks an id.
        if (!vehicleJson.isNull("state")) {
            final JSONObject stateJson = vehicleJson.getJSONObject("state");
            if (!stateJson.isNull("abbreviation")) {
                stateId = stateJson.getString("id");
                stateAbbreviation = stateJson.getString("abbreviation");
            }
        }

        // Only the exact string "1" enables the pass. A missing value, JSON null, or any other
        // text leaves it false.
        enrolledInFastPass = !vehicleJson.isNull("fastpass_enabled") && "1".equals(vehicleJson.getString("fastpass_enabled"));
        type = vehicleJson.isNull("vehicle_type_id")? 0: vehicleJson.getInt("vehicle_type_id");
    }

    public boolean isEnrolledInFastPass() {
        return enrolledInFastPass;
    }

    /**
     * Optional parts are appended only when non-empty. For example, plate "ABC123", abbreviation
     * "CA" and name "Work" give "ABC123 (CA) - Work", while an empty abbreviation and name give
     * just "ABC123".
     */
    public String getFullName() {
        return lpn
                .concat(!"".equals(stateAbbreviation) ? " (" + stateAbbreviation + ")" : "")
                .concat(!"".equals(name) ? " - " + name : "");
    }

    public String getId() {
        return id;
    }

    public String getJsonData() {
        return jsonData;
    }

    public String getLpn() {
        return lpn;
    }

    public String getName() {
        return name;
    }

    public String getStateId() {
        return stateId;
    }

    public String getStateAbbreviation() {
        return stateAbbreviation;
    }

    public int getType() {
        return type;
    }
}
