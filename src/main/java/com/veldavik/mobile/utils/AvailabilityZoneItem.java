/*
 * Builds a zone entry from availability data, adding a paid flag, an availability level, an icon
 * name and the id held in parkopediaId to what ZoneItem parses. The level and icon pick a map
 * marker drawable by name. The favorite methods keep a JSON array of {parkopedia_id, zone_id}
 * objects in AppData under FAVORITE_ZONES and match entries by parkopediaId.
 */
package com.veldavik.mobile.utils;

import com.veldavik.mobile.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailabilityZoneItem extends ZoneItem {

    private final boolean paid;

    private final String availability;

    private final String icon;

    private final String parkopediaId;

    public AvailabilityZoneItem(JSONObject object) {
        super(object);

        paid = object.optBoolean("paid");
        availability = object.optString("availability");
        icon = object.optString("icon");

        // The JSON "id" field is kept as parkopediaId, which is the value favorites are matched
        // on.
        parkopediaId = object.optString("id");
    }

    @Override
    public boolean isPaid() {
        return paid;
    }

    public String getParkopediaId() {
        return parkopediaId;
    }

    @Override
    public String getRateDescription() {
        // rate comes from ZoneItem; without one the description is empty.
        return rate != null ? rate.getInternalDescription() : "";
    }

    @Override
    public int getMarkerResource() {
        HashMap<String, String> availabilityColors = new HashMap<String, String>() {{
            put("high", "green");
            put("mid", "amber");
            put("low", "red");
        }};

        // Levels map high, mid and low to green, amber and red, and anything else to blue. The
        // drawable is then found by reflection: "mid" with icon "meter" looks up
        // availability_amber_meter, and a missing field falls back to availability_blue_meter.
        String avail = availabilityColors.containsKey(availability) ? availabilityColors.get(availability) : "blue";
        try {
            return R.drawable.class.getField("availability_" + avail + "_" + icon).getInt(null);
        } catch (Exception e1) {
            return R.drawable.availability_blue_meter;
        }
    }

    @Override
    public void favorite() {
        // Returning early keeps the stored array free of duplicates for this id; a blank or
        // missing store reads as "[]" because getString returns the default for blank values.
        if (isFavorited()) return;

        try {
            JSONArray favorites = new JSONArray(AppData.getString(AppData.Keys.FAVORITE_ZONES, "[]"));

            JSONObject favoriteObject = new JSONObject();
            favoriteObject.put("parkopedia_id", parkopediaId);
            favoriteObject.put("zone_id", getZoneId());

            favorites.put(favoriteObject);

            AppData.setString(AppData.Keys.FAVORITE_ZONES, favorites.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unfavorite() {
        try {
            JSONArray favorites = new JSONArray(AppData.getString(AppData.Keys.FAVORITE_ZONES, "[]"));
            JSONObject item;

            for (int i = 0; i < favorites.length(); i++) {
                item = favorites.getJSONObject(i);
                // Only the first entry with a matching parkopedia_id is removed and saved; nothing
                // is written when no entry matches.
                if (item.optString("parkopedia_id").equals(parkopediaId)) {
                    AppData.setString(AppData.Keys.FAVORITE_ZONES, JSONUtils.removeFromJsonArray(favorites, i).toString());
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isFavorited() {
        try {
            JSONArray jsonFavorites = new JSONArray(AppData.getString(AppData.Keys.FAVORITE_ZONES, "[]"));
            List<JSONObject> favorites = JSONUtils.jsonArrayToList(jsonFavorites);

            for (JSONObject favorite : favorites) {
                if (favorite.optString("parkopedia_id").equals(this.parkopediaId))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
