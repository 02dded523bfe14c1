/*
 * Turns one zone JSON object from the server into a map-clusterable item carrying its position,
 * identifiers, space counts and optional rate. Identity rests on zoneId alone. Favourite state is
 * not held in the object: favorite, unfavorite and isFavorited each re-read the FAVORITE_ZONES
 * string from AppData, a JSON array of {"zone_id": ...} objects, and favorite and unfavorite write
 * it back in full.
 */
package com.veldavik.mobile.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.veldavik.mobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class ZoneItem implements ClusterItem {

    private final LatLng position;
    private final String zoneId;
    private final String zoneName;
    private final String zoneNumber;
    private final String occupancyInputMethodId;
    private final int distanceInFeet;
    private final int color;
    private final int availableSpaces;
    private final int occupiedSpaces;
    private final int totalSpaces;
    /**
     * Null when the JSON has no "rate" object; getRateDescription then returns an empty string.
     */
    protected final PRate rate;

    /**
     * Missing numeric keys read as 0 through optInt, while missing latitude or longitude read as
     * NaN through optDouble, giving a NaN position.
     */
    ZoneItem(JSONObject zoneJson) {
        distanceInFeet = zoneJson.optInt("distanceinfeet");
        position = new LatLng(zoneJson.optDouble("latitude"), zoneJson.optDouble("longitude"));
        occupancyInputMethodId = zoneJson.optString("occupancy_inputmethod_id", "0");
        // Prefers "zone_id" and falls back to "id"; if both are missing the id becomes "", and all
        // such items then compare equal.
        if (!zoneJson.isNull("zone_id")) {
            zoneId = zoneJson.optString("zone_id");
        } else {
            zoneId = zoneJson.optString("id");
        }
        // Unlike zoneNumber, which becomes "" when missing, the name is null when missing or JSON
        // null, so callers must handle null.
        zoneName = zoneJson.isNull("name") ? null : zoneJson.optString("name");
        zoneNumber = zoneJson.optString("number");
        int colorString = ViewUtils.parseColor(zoneJson.optString("color"));
        color = colorString;
        // -1 marks an unknown count so it is not mistaken for 0 free spaces; occupied and total
        // counts have no such marker and default to 0.
        availableSpaces = !zoneJson.isNull("available_spaces") ? zoneJson.optInt("available_spaces") : -1;
        occupiedSpaces = zoneJson.optInt("occupied_spaces");
        totalSpaces = zoneJson.optInt("total_spaces");
        JSONObject rateObject = zoneJson.optJSONObject("rate");
        rate = (rateObject != null) ? new PRate(rateObject) : null;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * Equality and hashCode compare only zoneId.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ZoneItem && this.zoneId.equals(((ZoneItem) obj).getZoneId());
    }

    @Override
    public int hashCode() {
        return zoneId.hashCode();
    }

    public int getAvailableSpaces() {
        return availableSpaces;
    }

    public int getColor() {
        return color;
    }

    public int getDistanceInFeet() {
        return distanceInFeet;
    }

    public int getOccupiedSpaces() {
        return occupiedSpaces;
    }

    public int getTotalSpaces() {
        return totalSpaces;
    }

    public String getOccupancyInputMethodId() {
        return occupancyInputMethodId;
    }

    public String getRateDescription() {
        return rate != null ? rate.getExternalDescription() : "";
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getZoneNumber() {
        return zoneNumber;
    }

    /**
     * Returns early when the zone is already stored, which keeps each zone in the list at most
     * once. If the stored string cannot be parsed, the error is printed and nothing is written.
     */
    public void favorite() {
        String key = "FAVORITE_ZONES";
        if (isFavorited()) {
            return;
        }
        try {
            JSONArray favorites = new JSONArray(AppData.getString(key, "[]"));
            JSONObject favorite = new JSONObject();
            favorite.put("zone_id", zoneId);
            favorites.put(favorite);
            AppData.setString(key, favorites.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the first matching entry and stops, which is enough because favorite never adds
     * a duplicate. When nothing matches, the stored string is left untouched.
     */
    public void unfavorite() {
        String key = "FAVORITE_ZONES";
        try {
            JSONArray favorites = new JSONArray(AppData.getString(key, "[]"));
            for (int i = 0; i < favorites.length(); i++) {
                JSONObject favorite = favorites.getJSONObject(i);
                if (favorite.optString("zone_id").equals(zoneId)) {
                    AppData.setString(key, JSONUtils.removeFromJsonArray(favorites, i).toString());
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A stored string that cannot be parsed counts as not favourited.
     */
    public boolean isFavorited() {
        try {
            List<JSONObject> favorites = JSONUtils.jsonArrayToList(new JSONArray(AppData.getString("FAVORITE_ZONES", "[]")));
            for (JSONObject favorite : favorites) {
                if (favorite.optString("zone_id").equals(zoneId)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads storage here and again inside favorite or unfavorite, so each toggle parses the list
     * at least twice.
     */
    public void toggleFavorited() {
        if (isFavorited()) {
            unfavorite();
        } else {
            favorite();
        }
    }

    /**
     * Returns fixed values here, as does isPaid; the class is not final, so a subclass can
     * override them.
     */
    public int getMarkerResource() {
        return R.drawable.marker_image;
    }

    public boolean isPaid() {
        return true;
    }
}
