/*
 * Stores operator configuration as a flat map of string keys to string values, filled once from a
 * JSON object and then read through typed accessors. Every typed getter goes through getString. A
 * missing key or a stored null therefore becomes the empty string or the given default, and the
 * numeric getters fall back to their default when that text fails to parse. Feature flags are read
 * with isEnabled, which treats only the exact text "1" as on. The nested Keys class gathers the
 * key names that callers pass to these getters.
 */
package com.veldavik.mobile.utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

// Holds operator settings as string key/value pairs
public class OperatorSettings {
    /**
     * Written only in the JSON constructor; no method here adds, removes or replaces entries after
     * construction.
     */
    private final HashMap<String, String> operatorSettings;

    /**
     * Holds the setting names. Lookups are exact HashMap string matches, so each constant must
     * equal the key text in the JSON passed to the constructor, character for character.
     */
    public final class Keys {
        public static final String SESSION_FIX_ENABLED = "sessionfixenabled";
        public static final String MAP_FILTERS_ENABLED = "map_filters_enabled";
        public static final String MAP_AVAILABILITY_ENABLED = "map_availability_enabled";
        public static final String FIND_PARKING_SEARCH_HELP_BAR_ENABLED = "find_parking_search_help_bar_enabled";
        public static final String SIDE_MENU_ITEM_HELP_ENABLED = "side_menu_item_help_enabled";
        public static final String DEFAULT_MAP_COORDINATES = "default_map_coordinates";
        public static final String FIND_PARKING_DEFAULT_ZOOM_LEVEL = "find_parking_default_zoom_level";
        public static final String LANGUAGES_ENABLED = "languagesenabled";
        public static final String DISPUTE_TICKET_ENABLED = "disputeticketenabled";
        public static final String PAY_TICKET_ENABLED = "payticketenabled";
        public static final String GATED_PARKING_SETUP = "gated_parking";
        public static final String GARAGE_PARKING_BUTTON_ENABLE = "garage_parking_button_enable";
        public static final String ON_STREET_PARKING_BUTTON_ENABLE = "on_street_parking_button_enable";
        public static final String COUNTRY_ISO_CODE = "country_iso_code";
        public static final String DEFAULT_LOCALE = "default_locale";
        public static final String MOBILE_GPS_ENABLED = "mobilegpsenabled";
        public static final String RMC_CITATION_APP_QUERY_FIELDS = "rmc_citation_app_query_fields";
        public static final String TRANSIT_DEEPLINK_ALIAS = "transit_deeplink_alias";
        public static final String TRANSIT_DEEPLINK_ANDROID = "transit_deeplink_android";
        public static final String ANDROID_MINVERSION_FLEET = "android_minversion_fleet";
        public static final String TRANSIT_DEEPLINK_ANDROID_PLAYSTORE_URL = "transit_deeplink_android_playstore_url";
        public static final String ZONE_ENTRY_EXTERNAL_LINK = "whitelabel_zone_entry_external_link";
        public static final String LOCATION_BASED_ZONE_SELECTION_ENABLED = "location_based_zone_selection_enabled";
        public static final String SINGLE_ZONE_NUMBER = "single_zone_number";
        public static final String USE_DEFAULT_CARD = "use_default_card";
        public static final String LOCATION_LIST_MODE_ENABLED = "location_list_mode_enabled";
        public static final String ZONE_ENTRY_TUTORIAL_DIALOG_ENABLED = "zone_entry_tutorial_dialog_enabled";
        public static final String SAVE_VEHICLE_TYPE_REQUIRED = "save_vehicle_type_required";
        public static final String SHOW_APP_SPLIT_DIALOG = "show_app_split_dialog";
        public static final String RECENT_ZONES_EXPIRED_TIMER_ENABLED = "recent_zones_expired_timer_enabled";
        public static final String RECENT_ZONES_EXPIRED_TIMEOUT_IN_SECONDS = "recent_zones_expired_timeout_in_seconds";
        public static final String INFORMATIONAL_FLOW_ENABLED = "informational_flow_enabled";
        public static final String ALLOW_PARKING_SESSION_RENEWAL = "allow_parking_session_renewal";
        public static final String ENABLE_SMS_REMINDER_SETTING = "enable_sms_reminder_setting";
    }

    public OperatorSettings() {
        operatorSettings = new HashMap<>();
    }

    /**
     * Copies every top-level key of the JSON object into the map, reading each value as a string.
     * If reading a value throws JSONException, the loop stops there: keys already copied are kept,
     * later ones are skipped, and the constructor still returns a usable object.
     */
    public OperatorSettings(JSONObject jsonSettings) {
        this();

        try {
            Iterator<String> iter = jsonSettings.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                operatorSettings.put(key, jsonSettings.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing keys read as the empty string rather than null.
     */
    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * Returns the stored text only when the key exists and its value is non-null; otherwise
     * returns defaultValue, which may itself be null.
     */
    public String getString(String key, String defaultValue) {
        return operatorSettings.containsKey(key) && operatorSettings.get(key) != null ? operatorSettings.get(key) : defaultValue;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * Parses the stored text as a base-10 int. A missing key yields "", which fails to parse, so
     * absent and non-numeric values both return defaultValue. For example, "15" gives 15, while
     * "15.5" or " 15" gives the default.
     */
    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getString(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String key) {
        return getFloat(key, 0.0f);
    }

    /**
     * Uses the same fallback as getInt, but Float.parseFloat accepts decimals and surrounding
     * whitespace. So "12.5" gives 12.5f, while "abc" or a missing key gives defaultValue.
     */
    public float getFloat(String key, float defaultValue) {
        try {
            return Float.parseFloat(getString(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A flag is on only when its value is exactly "1"; "true", "01" or a missing key all read as
     * off.
     */
    public boolean isEnabled(String key) {
        return getString(key).equals("1");
    }
}
