/*
 * Strips, formats and checks phone numbers with libphonenumber. Formatting feeds the digits one at
 * a time to an as-you-type formatter for a region, which defaults to a stored country code or else
 * the locale's. Validity is only a length check on the digits, and the ten-digit rule applies only
 * when the code passed is exactly "+1".
 */
package com.veldavik.mobile.utils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public final class PhoneNumberUtils {
    private static final String US_CANADA_PREFIX = "+1";

    static String getPhoneCountryCode() {
        String countryCode = AppData.getString("PHONE_COUNTRY_ISO_CODE");
        // Falls back to the locale country when the stored value is not valid. Uppercasing with
        // Locale.US keeps the result from depending on device locale casing rules.
        return (LocaleUtils.countryCodeIsValid(countryCode) ? countryCode : LocaleUtils.getCountryCode()).toUpperCase(Locale.US);
    }

    public static String deformatPhoneNumber(String phoneNumber) {
        // Removes every non-digit, so "(555) 123-4567" becomes "5551234567" and a leading "+" is
        // dropped.
        return phoneNumber.replaceAll("[^0-9]", "");
    }

    public static String formatPhoneNumber(String phoneNumber) {
        return formatPhoneNumber(phoneNumber, getPhoneCountryCode());
    }

    public static String formatPhoneNumber(String phoneNumber, String countryCode) {
        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
        phoneNumber = deformatPhoneNumber(phoneNumber);
        char[] nums = phoneNumber.toCharArray();

        String formattedNumber = "";
        for (char num : nums) {
            // Each inputDigit call returns all the text formatted so far, so only the last result
            // is kept; empty input returns "".
            formattedNumber = formatter.inputDigit(num);
        }
        return formattedNumber;
    }

    public static boolean phoneNumberIsValid(String phoneNumber) {
        // With "" as the code the default branch applies, so any number with at least five digits
        // passes.
        return phoneNumberIsValid(phoneNumber, "");
    }

    private static boolean phoneNumberIsValid(String phoneNumber, String countryCode) {
        phoneNumber = deformatPhoneNumber(phoneNumber);
        switch (countryCode) {
            case US_CANADA_PREFIX:
                // The switch compares strings, so only "+1" exactly picks the ten-digit rule; "1"
                // or "US" fall through to the five-digit minimum.
                return phoneNumber.length() == 10;
            default:
                return phoneNumber.length() >= 5;
        }
    }

    public static boolean parsePhoneNumber(String phoneNumber, String countryCode){
        try {
            // Parsed with the code prepended and no default region, so the combined text has to be
            // in international form. The parsed result is discarded and only serves to reject
            // input the library can't parse.
            PhoneNumberUtil.getInstance().parse(countryCode + phoneNumber, null);
            return phoneNumberIsValid(phoneNumber, countryCode);
        } catch (NumberParseException e) {
            PLog.e("NumberParseException", e.toString());
            return false;
        }
    }
}
