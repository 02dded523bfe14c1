/*
 * Stores app settings as strings through SecurePreferences and exposes typed getters and setters
 * over them. Every read, write, removal and clear builds a new SecurePreferences on the app
 * context. Values are written as text and parsed back on read, and a value that is missing, blank
 * or unparseable gives the caller's default. Reads that throw are retried once before being
 * treated as missing. Keys lists the names settings are stored under.
 */
package com.veldavik.mobile.utils;

import com.veldavik.mobile.MobileApp;

public final class AppData {

    private static final String PREFERENCE_NAME = "VeldaVikSettings";
    /**
     * Passed together with PREFERENCE_NAME to every SecurePreferences instance this class creates.
     */
    private static final String SECURE_KEY = "SECURE_PREFERENCES_KEY_PLACEHOLDER";

    private static SecurePreferences getSecurePreferences() {
        // A new instance is built on each call, so nothing is cached here between reads and
        // writes.
        return new SecurePreferences(MobileApp.getCustomAppContext(), PREFERENCE_NAME, SECURE_KEY, true);
    }

    public static void setString(String key, String value) {
        AppData.set(key, value);
    }

    public static String getString(String key) {
        return AppData.getString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        String value = AppData.get(key);
        // Whitespace-only values count as missing: a stored "  " returns defaultValue, while " a "
        // is returned untrimmed.
        return value == null || "".equals(value.trim()) ? defaultValue : value;
    }

    public static void setBoolean(String key, boolean value) {
        // Stored as the text "true" or "false", which getBoolean parses back.
        AppData.set(key, String.valueOf(value));
    }

    public static boolean getBoolean(String key) {
        return AppData.getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = AppData.get(key);
        // Boolean.valueOf ignores case and maps anything other than "true" to false, so a stored
        // "yes" reads as false rather than as the default.
        return value == null || "".equals(value.trim()) ? defaultValue : Boolean.valueOf(value);
    }

    public static void setInt(String key, int value) {
        AppData.set(key, String.valueOf(value));
    }

    public static int getInt(String key) {
        return AppData.getInt(key, 0);
    }

    public static int getInt(String key, int defaultValue) {
        try {
            String value = AppData.get(key);
            // The non-blank value is parsed without trimming, so " 5" fails to parse and, like
            // "12a" or an out-of-range number, yields defaultValue.
            return value == null || "".equals(value.trim()) ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e1) {
            return defaultValue;
        }
    }

    private static String get(String key) {
        return get(key, false);
    }

    /**
     * Any exception from creating or reading the preferences is logged and the read is retried
     * once with a fresh instance; a second failure returns null, which every caller here treats as
     * missing.
     */
    private static String get(String key, boolean secondAttempt) {
        try {
            return getSecurePreferences().getString(key, null);
        } catch (Exception e) {
            PLog.i("AppData failed to get => " + key);
            return secondAttempt ? null : get(key, true);
        }
    }

    private static void set(String key, String value) {
        // Unlike reads, writes are not retried, and an exception thrown here reaches the caller.
        AppData.getSecurePreferences().put(key, value);
    }

    /**
     * Checks to see if the global AppData collection has a key by the given name.
     *
     * @param key - the name of the key
     * @return boolean - whether the AppData has that key
     */
    public static boolean has(String key) {
        String value = AppData.get(key);
        // Uses the same blank test as the getters, so a key holding only spaces counts as absent.
        return value != null && !"".equals(value.trim());
    }

    /**
     * Checks to see if the global AppData collection has all of the keys (keyName) by the given names.
     *
     * @param keys - the names of the keys
     * @return boolean - whether the AppData has each of the keys
     */
    public static boolean hasAll(String... keys) {
        // Stops at the first missing or blank key; with no keys at all it returns true.
        for (String key : keys) {
            String value = AppData.get(key);
            if (value == null || "".equals(value.trim()))
                return false;
        }
        return true;
    }

    /**
     * Removes all of the keys provided
     *
     * @param keys The keys to be removed from SharedPreferences
     */
    public static void remove(String... keys) {
        // Each key is removed through its own new SecurePreferences instance.
        for (String key : keys)
            AppData.getSecurePreferences().removeValue(key);
    }

    /**
     * Clears the AppData SharedPreferences
     */
    public static void clear() {
        getSecurePreferences().clear();
    }

    /**
     * Holds only key-name constants and serves as a namespace; being constants, they are reached
     * as AppData.Keys.NAME without any instance.
     */
    public final class Keys {
        public static final String PAYMENT_METHODS = "PAYMENT_METHODS";
        public static final String HAS_PIN = "HAS_PIN";
        public static final String PHONE_NUMBER = "PHONE_NUMBER";
        public static final String PARKER_ID = "PARKER_ID";
        public static final String SESSION_ID = "SESSION_ID";
        public static final String SESSION_KEY = "SESSION_KEY";
        public static final String FACEBOOK_ID = "FACEBOOK_ID";
        public static final String USER_FIRST_NAME = "USER_FIRST_NAME";
        public static final String USER_LAST_NAME = "USER_LAST_NAME";
        public static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
        public static final String TERMS_ACCEPTED = "TERMS_ACCEPTED";
        public static final String VERIFICATION_KEY = "VERIFICATION_KEY";
        public static final String REMIND_ME_LATER = "REMIND_ME_LATER";
        public static final String INFO_FIRST_ZONE_NUMBER_DISMISSED = "INFO_FIRST_ZONE_NUMBER_DISMISSED";
        public static final String DISABLE_NON_ZONE_GATED_HELP_DIALOG = "DISABLE_NON_ZONE_GATED_HELP_DIALOG";
        public static final String ASKED_TO_UPDATE_PROFILE = "ASKED_TO_UPDATE_PROFILE";
        public static final String EMAIL_RECEIPT = "EMAIL_RECEIPT";
        public static final String DISABLED_ZONE_SELECT_MESSAGE_IDS = "DISABLED_ZONE_SELECT_MESSAGE_IDS";
        public static final String RATED_THE_APP = "RATED_THE_APP";
        public static final String INSTALLATION_ID = "INSTALLATION_ID";
        public static final String REGISTERED_FOR_PUSH = "REGISTERED_FOR_PUSH";
        public static final String DISABLED_WELCOME_MESSAGE = "DISABLED_WELCOME_MESSAGE";
        public static final String APPLICATION_REMINDERS_ENABLED = "APPLICATION_REMINDERS_ENABLED";
        public static final String SMS_REMINDERS_ENABLED = "SMS_REMINDERS_ENABLED";
        public static final String REMINDER_SOUND = "REMINDER_SOUND";
        public static final String SMS_OFFERS_ENABLED = "SMS_OFFERS_ENABLED";
        public static final String LOGGED_IN_THROUGH_FB = "LOGGED_IN_THROUGH_FB";
        public static final String RECENT_ZONES = "RECENT_ZONES";
        public static final String FAVORITE_ZONES = "FAVORITE_ZONES";
        public static final String PHONE_COUNTRY_ISO_CODE = "PHONE_COUNTRY_ISO_CODE";
        public static final String DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG = "DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG";
        public static final String LOGIN_AUTOMATICALLY = "LOGIN_AUTOMATICALLY";
        public static final String IN_APP_LANGUAGE_SETTING = "IN_APP_LANGUAGE_SETTING";
        public static final String USER_IS_LOGGED_IN = "USER_IS_LOGGED_IN";
        public static final String SIDEMENU_LINKS = "SIDEMENU_LINKS";
        public static final String DISABLE_APP_SPLIT_DIALOG = "DISABLE_APP_SPLIT_DIALOG";

        public static final String VIRTUAL_BOX_URL = "VIRTUAL_BOX_URL";

        public static final String NUMBER_OF_TIMES_PARKED = "NUMBER_OF_TIMES_PARKED";
        public static final String NUMBER_OF_TIMES_RIDED = "NUMBER_OF_TIMES_RIDED";
        public static final String MAP_SEARCH_HISTORY = "MAP_SEARCH_HISTORY";
        public static final String PAYPAL_APPROVED = "PAYPAL_APPROVED";
        public static final String HELP_OVERLAYS_SHOWN = "HELP_OVERLAYS_SHOWN";
        public static final String PRIVACY_ACCEPTED_WHEN_UPDATE = "PRIVACY_ACCEPTED_WHEN_UPDATE";
        public static final String MAP_FILTER_OPTIONS = "MAP_FILTER_OPTIONS";
        public static final String LOCATION_BASED_ZONE_SELECTION_LATITUDE = "LOCATION_BASED_ZONE_SELECTION_LATITUDE";
        public static final String LOCATION_BASED_ZONE_SELECTION_LONGITUDE = "LOCATION_BASED_ZONE_SELECTION_LONGITUDE";
        public static final String PIN = "PIN";
        public static final String SERVER_MODE = "SERVER_MODE";
        public static final String SERVER_STRINGS = "SERVER_STRINGS";
        public static final String RMC_PAY_STRINGS = "RMC_PAY_STRINGS";
        public static final String ALTERNATE_LANDING_ACTIVITY = "ALTERNATE_LANDING_ACTIVITY";
        public static final String COUNTRY_ISO_CODE = "COUNTRY_ISO_CODE";
        public static final String FACEBOOK_NAME = "FACEBOOK_NAME";
        public static final String LOGIN_ATTEMPTS = "LOGIN_ATTEMPTS";
        public static final String PERMITS_ENABLED = "PERMITS_ENABLED";
        public static final String SHOW_GPS_ENABLE_DIALOG = "SHOW_GPS_ENABLE_DIALOG";
        public static final String PERMITS_SUBDOMAIN = "PERMITS_SUBDOMAIN";
        public static final String STAGING_BUILD_NUMBER = "STAGING_BUILD_NUMBER";
    }
}
