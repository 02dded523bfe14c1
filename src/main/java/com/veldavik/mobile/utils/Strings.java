/*
 * Strings resolves display text from a server-provided table keyed by Android resource entry
 * names. The table is filled from the cached "SERVER_STRINGS" JSON on first lookup. A key with no
 * entry falls back to the key itself, which isPresent() uses to tell real text apart. Found values
 * are unescaped before they are returned.
 */
package com.veldavik.mobile.utils;

import android.content.res.Resources;

import com.veldavik.mobile.MobileApp;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Strings {

    private static final HashMap<String, String> strings = new HashMap<>();

    public static void mapFromAppData(boolean force) {
        // Loads only when forced, or when the map is still empty and AppData holds strings, so
        // normal lookups parse the JSON only once.
        if (force || (strings.isEmpty() && AppData.has("SERVER_STRINGS"))) {
            mapFromJSON(AppData.getString("SERVER_STRINGS"));
        }
    }

    public static void mapFromJSON(String jsonStringData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStringData);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = jsonObject.getString(key);
                // put() overwrites existing keys but never removes old ones, so a forced reload
                // merges into the current table rather than replacing it.
                strings.put(key, value);
            }
        } catch (JSONException e) {
            // When parsing fails, entries added before the failure stay in the map and the lookup
            // goes on.
            e.printStackTrace();
        }
    }


    /**
     * @param stringId String resource identifier with type
     * @return String resource key name
     */
    private static String getStringKeyFromResourceId(int stringId) {
        try {
            return MobileApp.getCustomAppContext().getResources().getResourceEntryName(stringId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // An unknown resource id gives an empty key, so get() then looks up "".
        return "";
    }

    public static String get(String key) {
        mapFromAppData(false);
        String value = strings.get(key);
        // A missing key returns the key itself, for example "welcome_title" when no server text
        // exists.
        String returnStr = (value!=null ? clean(value) :  key);
        return returnStr;
    }

    public static String get(int stringId) {
        return get(getStringKeyFromResourceId(stringId));
    }

    public static String get(int stringId, Object... formatArgs) {
        String result = get(stringId);
        try {
            // When the format does not match the arguments, the unformatted text is logged and
            // returned instead of throwing.
            result = String.format(result, formatArgs);
        } catch (IllegalFormatException e) {
            PLog.i("strings","could not format string " + getStringKeyFromResourceId(stringId) + ": " + result);
        }
        return result;
    }

    private static String clean(String str)  {
        String cleaned = str.replace("&amp;", "&");
        // Removes a backslash before any single character, so It\'s becomes It's and a double
        // backslash becomes one.
        return cleaned.replaceAll("\\\\(.)", "$1");
    }

    public static boolean isPresent(int stringId) {
        return isPresent(getStringKeyFromResourceId(stringId));
    }

    public static boolean isPresent(String key) {
        mapFromAppData(false);
        // Blank text counts as absent, and so does text equal to its own key, since get() gives
        // back the key when nothing is found.
        return !"".equals(get(key).trim()) && !get(key).equals(key);
    }

    public static String getRmcPayString(String key) {
        try {
            // Parsed from AppData on every call without caching or clean(), and the key itself is
            // returned when it is missing or parsing fails.
            JSONObject jsonObj = new JSONObject(AppData.getString("RMC_PAY_STRINGS"));
            if (jsonObj.has(key)) {
                return jsonObj.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return key;
    }

    public static String getCardFriendlyName(String branding, String lastFour) {
        // "VISA" and "1234" give "VISA-1234".
        return String.format("%1$s-%2$s", branding, lastFour);
    }

}
