/*
 * Works out the user's country code and locale by trying stored app settings, the device, location
 * and operator settings in turn. Each source is used only when the one before it yields nothing
 * that passes the format checks. getUserLocation supplies the coordinates that the location step
 * geocodes, and formatLocale turns a code such as es_ES into a display label using the two lookup
 * tables.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.TelephonyManager;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.services.GPSService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

public class LocaleUtils {

    /**
     * Language-code keys for formatLocale; a locale whose language is absent here formats as an
     * empty string.
     */
    private static final HashMap<String, String> LANGUAGE_TRANSLATIONS = new HashMap<String, String>() {
        {
            put("en", "English");
            put("es", "Español");
            put("fr", "Français");
            put("ca", "Català");
            put("it", "Italiano");
        }
    };

    /**
     * Country-code keys for formatLocale, matched against the part after the underscore.
     */
    private static final HashMap<String, String> COUNTRY_TRANSLATIONS = new HashMap<String, String>() {
        {
            put("US", "United States");
            put("ES", "España");
            put("AU", "Australia");
            put("CA", "Canada");
            put("GB", "United Kingdom");
            put("AR", "Argentina");
            put("IN", "India");
            put("IT", "Italy");
            put("UY", "Uruguay");
            put("CH", "China");
            put("FR", "France");
            put("MX", "Mexico");
        }
    };

    /**
     * Last-resort locale when neither the in-app choice, the device locale nor the operator
     * default applies.
     */
    private static final String defaultLocale = "en_US";

    public static String getCountryCode() {
        String countryIsoCode;

        //1) Get country ISO code previously stored in AppData
        countryIsoCode = AppData.getString("COUNTRY_ISO_CODE");
        // Each step runs only when the previous value fails countryCodeIsValid, which needs two
        // uppercase letters, so a lowercase code from any source falls through to the next one.
        if (!countryCodeIsValid(countryIsoCode)) {
            //2) Get country ISO code from Locale
            countryIsoCode = getLocale().getCountry();
            if (!countryCodeIsValid(countryIsoCode)) {
                //3) Get country ISO code from user's GPS location
                countryIsoCode = getCountryCodeFromLocation();
                if (!countryCodeIsValid(countryIsoCode)) {
                    //4) Get country ISO code from phone network
                    countryIsoCode = getCountryCodeFromNetwork();
                    if (!countryCodeIsValid(countryIsoCode)) {
                        //5) Get country ISO code from SIM card
                        countryIsoCode = getCountryCodeFromSim();
                        if (!countryCodeIsValid(countryIsoCode)) {
                            //6) Get country ISO code from WL settings
                            countryIsoCode = Whitelabel.getOperatorSettings().getString("country_iso_code");
                        }
                    }
                }
            }
        }

        // Locale.US keeps the upper-casing independent of the device's language rules.
        return countryIsoCode.toUpperCase(Locale.US);
    }

    private static String getCountryCodeFromLocation() {
        String countryCode = "";
        try {
            // Falls back to operator or fixed coordinates when GPS has no fix, so geocoding still
            // runs without a real position.
            LatLng userLocation = getUserLocation();

            Context context = MobileApp.getCustomAppContext();
            Geocoder geocoder = new Geocoder(context);
            List<Address> locationResult = geocoder.getFromLocation(userLocation.latitude, userLocation.longitude, 1);
            // getCountryCode may return null; countryCodeIsValid rejects null, so the caller moves
            // on to the next source.
            if (locationResult.size() > 0) {
                countryCode = locationResult.get(0).getCountryCode();
            }
        } catch(IOException ignore) {
        }

        return countryCode;
    }

    private static String getCountryCodeFromNetwork() {
        String countryCode = "";

        try {
            Context context = MobileApp.getCustomAppContext();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            //The network country ISO code is not used on CDMA phones
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = telephonyManager.getNetworkCountryIso();
            }
        } catch (Exception e) {
            // Any failure is logged and leaves the empty string, which the caller treats as
            // invalid.
            e.printStackTrace();
        }

        return countryCode;
    }

    private static String getCountryCodeFromSim() {
        String countryCode = "";

        try {
            Context context = MobileApp.getCustomAppContext();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = telephonyManager.getSimCountryIso();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return countryCode;
    }

    static boolean countryCodeIsValid(String countryCode) {
        if (countryCode == null) {
            return false;
        }
        // find matches anywhere in the string, so both "US" and "xUSx" pass; null is rejected
        // above.
        return Pattern.compile("[A-Z]{2}").matcher(countryCode).find();
    }

    private static boolean localeIsValid(String locale) {
        if (locale == null) {
            return false;
        }
        // Accepts "en_US"; a bare "en" fails, as does "EN_us".
        return Pattern.compile("[a-z]{2}_[A-Z]{2}").matcher(locale).find();
    }

    public static Locale getLocale() {
        //Use the language the user picked in the app, if any
        if (localeIsValid(AppData.getString("IN_APP_LANGUAGE_SETTING"))) {
            return org.apache.commons.lang3.LocaleUtils.toLocale(AppData.getString("IN_APP_LANGUAGE_SETTING"));
        }

        Locale locale = Locale.getDefault();
        // Entries are compared exactly with Locale.toString() and are not trimmed; for example,
        // "en_US,es_ES" accepts a device locale of es_ES.
        String[] languagesEnabledArray = Whitelabel.getOperatorSettings().getString("languagesenabled").split(",");
        if (ArrayUtils.contains(languagesEnabledArray, locale.toString())) {
            return locale;
        }

        if (localeIsValid(Whitelabel.getOperatorSettings().getString("default_locale"))) {
            // The operator default is used only when it passes localeIsValid; otherwise en_US is
            // used.
            return org.apache.commons.lang3.LocaleUtils.toLocale(Whitelabel.getOperatorSettings().getString("default_locale"));
        }

        return org.apache.commons.lang3.LocaleUtils.toLocale(defaultLocale);
    }

    public static String formatLocale(String locale) {
        // For example, "es_ES" gives "Español (España)", while "de_DE" gives "" because de is not
        // a key.
        if (localeIsValid(locale) && LANGUAGE_TRANSLATIONS.containsKey(locale.split("_")[0]) && COUNTRY_TRANSLATIONS.containsKey(locale.split("_")[1])) {
            return LANGUAGE_TRANSLATIONS.get(locale.split("_")[0]) + " (" + COUNTRY_TRANSLATIONS.get(locale.split("_")[1]) + ")";
        }
        return "";
    }

    public static LatLng getUserLocation() {
        LatLng userLocation = GPSService.getUserLocation();
        if (userLocation != null) {
            return userLocation;
        } else {
            try {
                // Expected as "latitude,longitude"; a missing comma, an unparsable number or a
                // settings failure lands in the catch and returns the fixed coordinates.
                String coordinatesString = Whitelabel.getOperatorSettings().getString("default_map_coordinates");
                String[] coordinatesArray = coordinatesString.split(",");
                return new LatLng(Double.parseDouble(coordinatesArray[0]), Double.parseDouble(coordinatesArray[1]));
            } catch (Exception e) {
                return new LatLng(35.228958, -80.841586);
            }
        }
    }
}
