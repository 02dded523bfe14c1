package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for org.json arrays, and the loading of the parked sessions from the parker status.
 */
public final class JSONUtils {

    /**
     * Returns the objects of the array in order; a null array gives an empty list, and an entry
     * that is not an object throws.
     */
    public static List<JSONObject> jsonArrayToList(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /**
     * Returns a new array with every entry but the one at index; the given array is not changed.
     */
    public static JSONArray removeFromJsonArray(JSONArray array, int index) throws JSONException {
        JSONArray result = new JSONArray();
        // An index outside the array, negative included, removes nothing and gives a full copy.
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                result.put(array.get(i));
            }
        }
        return result;
    }

    /**
     * Replaces the parked sessions with the ones in the parker status "data.sessions". A reply
     * without sessions (302, no active parking) leaves the list empty; a session that cannot be
     * parsed throws and keeps the old list.
     */
    public static void loadSession(JSONObject parkerStatus) throws JSONException {
        List<PSession> sessions = new ArrayList<>();
        // optJSONObject and optJSONArray give null for a missing or wrongly typed key, and either
        // case ends with no sessions.
        JSONObject data = parkerStatus.optJSONObject(PRestService.JSONKeys.DATA);
        if (data != null) {
            for (JSONObject sessionJson : jsonArrayToList(data.optJSONArray(PRestService.JSONKeys.SESSIONS))) {
                sessions.add(new PSession(sessionJson));
            }
        }

        // Cleared only after every session parsed, so a throw above leaves the old list.
        Session.getParkedSessions().clear();
        Session.getParkedSessions().addAll(sessions);
    }
}
