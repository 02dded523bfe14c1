/*
 * Static helpers used across the app: they read manifest meta-data and the version name, load raw
 * text resources, build dialog and warning text, and turn server JSON into Session and AppData
 * values. parseParkerStatus stores PAYMENT_METHODS, and getDefaultCard reads it back later.
 * setAlternateLandingActivityWithParams and getAlternateLandingActivityIntent share the
 * ALTERNATE_LANDING_ACTIVITY record: the first writes a class name and extras as JSON, and the
 * second rebuilds an Intent from it. Network helpers hand maps and callbacks to PRestService. Most
 * parsing helpers catch their exceptions and return fallbacks or partial results instead of
 * throwing.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.utils.JSONCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class containing general utility functions
 */

public final class Utils {

    /**
     * Looks up this app's own ApplicationInfo with GET_META_DATA so the manifest meta-data Bundle
     * is filled in. It can throw NameNotFoundException, and the returned Bundle is null when the
     * manifest declares no meta-data.
     */
    private static Bundle getMetaData() throws NameNotFoundException {
        return MobileApp.getCustomAppContext()
                        .getPackageManager()
                        .getApplicationInfo(
                                MobileApp.getCustomAppContext().getPackageName(),
                                PackageManager.GET_META_DATA)
                        .metaData;
    }

    /**
     * The fallback is returned only when the lookup throws, for example when the meta-data Bundle
     * is null. A present Bundle that lacks the key yields getString's null instead.
     */
    public static String getMetaDataString(String key, String fallback) {
        try {
            return getMetaData().getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fallback;
    }

    /**
     * Works the same way for integers. A present Bundle without the key gives getInt's default of
     * 0, not the fallback, and the int is autoboxed on return.
     */
    public static Integer getMetaDataInteger(String key, Integer fallback) {
        try {
            return getMetaData().getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fallback;
    }

    /**
     * Boolean variant: a present Bundle without the key yields false, so the fallback applies only
     * when reading the Bundle itself fails.
     */
    public static Boolean getMetaDataBoolean(String key, Boolean fallback) {
        try {
            return getMetaData().getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fallback;
    }

    /**
     * Flags of 0 request only the basic PackageInfo, which already carries versionName.
     */
    private static PackageInfo getPackageInfo() throws NameNotFoundException {
        return MobileApp.getCustomAppContext()
                        .getPackageManager()
                        .getPackageInfo(
                                MobileApp.getCustomAppContext().getPackageName(),
                                0);
    }

    public static String getAppVersion() {
        // This value stays as the result when the package lookup throws.
        String output = "unknown";
        try {
            output = getPackageInfo().versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * readLine drops line terminators and lines are appended with no separator, so a resource
     * holding "ab", a newline and "cd" comes back as "abcd". Bytes are decoded with the platform
     * default charset.
     */
    public static String loadRawString(int id) {
        InputStream inputStream = MobileApp.getCustomAppContext().getResources()
                                           .openRawResource(id);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = bufferedReader.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            // if error, clear text
            e.printStackTrace();
            text.setLength(0);
        }
        return text.toString();
    }

    /**
     * Builds the result as an optional bold prefix followed by the body, joined with no separator,
     * so any spacing between them must come from the string resources themselves.
     */
    public static SpannableStringBuilder getZoneWarningText() {
        SpannableStringBuilder output;
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        String prefix = Strings.get(R.string.zw_zone_warning_prefix);
        String bodyText = Strings.get(R.string.zw_zone_warning_message);

        // An empty or single-space prefix counts as absent, and the result is then the plain body
        // with no span.
        if (prefix.isEmpty() || prefix.equals(" ")) {
            output = new SpannableStringBuilder(bodyText);
        } else {
            SpannableString bold = new SpannableString(prefix);
            // The bold span covers exactly [0, prefix.length()). EXCLUSIVE_EXCLUSIVE keeps text
            // inserted at either edge, such as the appended body, from turning bold.
            bold.setSpan(boldSpan, 0, prefix.length(),
                         Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            output = new SpannableStringBuilder();
            output.append(bold);
            output.append(bodyText);
        }

        return output;
    }

    /**
     * Any unparsable input gives 0: null, "", "12a" and "3000000000" (outside int range) all throw
     * NumberFormatException. Callers therefore cannot tell a real 0 from bad input.
     */
    public static int stringToInt(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            //fall through to return statement at end
        }
        return 0;
    }

    /**
     * Tests whether a package is available on Google Play Store
     *
     * @param packageName the name of the package to check for in the Play Store
     */
    public static boolean isPackageAvailableOnGooglePlayStore(String packageName) throws
                                                                                  IOException {
        //create URL string to package
        String packageURLString = "https://play.google.com/store/apps/details?id="
                                  + packageName;

        //create a url connection to package page
        URL packageURL = new URL(packageURLString);
        HttpURLConnection connection = (HttpURLConnection) packageURL.openConnection();
        // Only status 200 gives true. A 404, a server error or any other code gives false, while
        // network failures reach the caller as IOException.
        connection.setRequestMethod("GET");
        connection.connect();    //will throw UnknownHostException if you're not connected to the internet

        //return true if request was good and false if request was bad
        //HTTP_OK - package exists
        //HTTP_NOT_FOUND - package doesn't exist
        return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
    }

    /**
     * method for parsing backend date & time to java date object
     *
     * @param dateTime date and time string from API
     */
    static Date parseDateTime(String dateTime) throws ParseException {
        // A new SimpleDateFormat per call means no formatter state is shared between threads. HH
        // is 24-hour, the device's default time zone applies, and Locale.US keeps parsing
        // independent of the user's locale. Text that does not match the pattern throws
        // ParseException to the caller.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.parse(dateTime);
    }

    /**
     * Parses important information into SharedPreferences from the parker status API response if
     * it's valid
     */
    public static void parseParkerStatus(JSONObject response) {
        // Steps run in order, and any JSONException stops the rest. loadSession runs first, so a
        // response missing "recent_zones" keeps the flags already stored but skips the names,
        // PAYMENT_METHODS and all zone cash and family updates. Required keys are data,
        // paymentmethods, cards, recent_zones and familyzonecash, plus zonecash when
        // zone-cash-only mode is on.
        try {
            //Load the session data when the status is received
            JSONUtils.loadSession(response);

            //Received the following from the API (need to be parsed differently)
            JSONObject data = response.getJSONObject("data");
            // paymentmethods is read once here and reused for the card flag and both zone cash
            // lookups.
            JSONObject paymentMethods = data.getJSONObject("paymentmethods");

            //Determine if the user has stored cards from the response
            Session.setParkerHasSetCard(
                    paymentMethods.getJSONArray("cards").length() > 0);

            //Store the extra information locally as well for later reference
            AppData.setBoolean("PAYPAL_APPROVED",
                               !data.isNull("paypalapproved") && data.getBoolean("paypalapproved"));
            // Like PAYPAL_APPROVED above, each flag is true only when its key is present, non-null
            // and true. org.json's isNull also reports true for a missing key, so an absent flag
            // is stored as false rather than throwing.
            AppData.setBoolean("HAS_PHONE_NUMBER",
                               !data.isNull("hasphonenumber") && data.getBoolean("hasphonenumber"));
            AppData.setBoolean("SMS_REMINDERS_ENABLED",
                               !data.isNull("sendreminder") && data.getBoolean("sendreminder"));
            AppData.setBoolean("EMAIL_RECEIPT",
                               !data.isNull("enablereceipt") && data.getBoolean("enablereceipt"));
            AppData.setBoolean("SMS_OFFERS_ENABLED",
                               !data.isNull("smsoffersenabled") && data
                                       .getBoolean("smsoffersenabled"));
            // Unlike the flags, recent_zones must exist as an array, and its JSON text is stored
            // unchanged.
            AppData.setString("RECENT_ZONES", data.getJSONArray("recent_zones")
                                                  .toString());
            // A missing or null email or name field is stored as an empty string.
            AppData.setString("EMAIL_ADDRESS",
                              data.isNull("emailaddress") ? "" : data.getString("emailaddress"));
            AppData.setString("USER_FIRST_NAME",
                              data.isNull("firstname") ? "" : data.getString("firstname"));
            AppData.setString("USER_LAST_NAME",
                              data.isNull("lastname") ? "" : data.getString("lastname"));
            // Stored as JSON text so that getDefaultCard can parse it back later.
            AppData.setString("PAYMENT_METHODS", data.getJSONObject("paymentmethods")
                                                     .toString());

            //Store the zone cash account information (if applicable)
            if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                // Read only when the operator setting equals 1. Only the first account is kept,
                // and an empty array leaves the session's current account untouched.
                JSONArray zoneCashAccounts = paymentMethods.getJSONArray("zonecash");
                if (zoneCashAccounts.length() > 0) {
                    PParkerZoneCash zoneCashAccount = new PParkerZoneCash(
                            zoneCashAccounts.getJSONObject(0));
                    Session.setWhitelabelZoneCashAccount(zoneCashAccount);
                }
            }
            // familyzonecash is read whatever that setting is, so it must be present in every
            // response. Again only the first entry is used, and an empty array changes nothing.
            JSONArray familyZoneCashAccounts = paymentMethods.getJSONArray("familyzonecash");
            if (familyZoneCashAccounts.length() > 0) {
                FamilyZoneCash familyZoneCashAccount = new FamilyZoneCash(
                        familyZoneCashAccounts.getJSONObject(0));
                Session.setFamilyZoneCashAccount(familyZoneCashAccount);
            }

            // When familyaccounts is absent or null, the stored counts keep their earlier values.
            // For example, 2 owned accounts and 3 active memberships give a family count of 5 and
            // a member count of 3.
            if (!data.isNull("familyaccounts")) {
                JSONObject familyAccounts = data.getJSONObject("familyaccounts");
                JSONArray ownedFamilyAccounts = familyAccounts.getJSONArray("owned");
                JSONArray activeMemberFamilyAccounts = familyAccounts.getJSONObject("member")
                                                                     .getJSONArray("active");

                Session.setCurrentFamilyCount(
                        ownedFamilyAccounts.length() + activeMemberFamilyAccounts.length());
                Session.setCurrentMemberFamilyCount(activeMemberFamilyAccounts.length());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the default card from the stored payment methods
     *
     * @return PCard object from the default card in the payment methods
     * @see #parseParkerStatus(JSONObject)
     */
    public static PCard getDefaultCard() {
        // Parses the PAYMENT_METHODS text written by parseParkerStatus. The first card whose rank
        // is the string "1" wins, so among several rank-1 cards the earliest in the array is
        // returned. Null means no such card was found or the stored JSON failed to parse.
        try {
            JSONObject methods = new JSONObject(
                    AppData.getString("PAYMENT_METHODS"));
            JSONArray cards = methods.getJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                PCard temp = new PCard(cards.getJSONObject(i));
                if (temp.getCardRank().equals("1")) {
                    return temp;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * This overload omits both amounts, and the null values leave those keys out of the request.
     */
    public static void purchaseZoneCashOffer(final String offerId,
                                             final String billingTypeId,
                                             final String cardId,
                                             final JSONCallback callback) {
        purchaseZoneCashOffer(offerId, billingTypeId, cardId, null, null, callback);
    }

    /**
     * Shows a spinner, sends the offer request and hides the spinner in whichever callback runs.
     * billingTypeId must be non-null because equals is called on it. callback runs only for a
     * success response not flagged as a duplicate; every other outcome shows an error dialog
     * instead.
     */
    public static void purchaseZoneCashOffer(final String offerId,
                                             final String billingTypeId,
                                             final String cardId,
                                             final String buyAmountInCents,
                                             final String rechargeAmountInCents,
                                             final JSONCallback callback) {

        ViewUtils.showCurrentActivitySpinner(
                Strings.get(R.string.zcp_buying_offer));
        PRestService.acceptZoneCashOffer(new HashMap<String, String>() {{
                                             put("offerId", offerId);
                                             put("billingTypeId", billingTypeId);
                                             // cardId is sent only with billing type "1". For any
                                             // other billing type it is dropped even when
                                             // supplied.
                                             if (billingTypeId.equals("1") && cardId != null) {
                                                 put("cardId", cardId);
                                             }
                                             if (buyAmountInCents != null) {
                                                 put("buyAmountInCents", buyAmountInCents);
                                             }
                                             if (rechargeAmountInCents != null) {
                                                 put("rechargeAmountInCents",
                                                     rechargeAmountInCents);
                                             }

                                         }}, new JSONCallback() {
                                             @Override
                                             public void call(final JSONObject response) {
                                                 ViewUtils.hideCurrentActivitySpinner();
                                                 try {
                                                     // A success response with data.duplicate true is
                                                     // shown as an API error and the caller's callback is
                                                     // skipped. A missing or null duplicate counts as
                                                     // false. If "data" itself is missing, the
                                                     // JSONException path shows a generic error.
                                                     if(!response
                                                             .getJSONObject("data")
                                                             .isNull("duplicate") &&
                                                         response.getJSONObject("data")
                                                                 .getBoolean("duplicate")) {
                                                         ViewUtils.showApiErrorMessage(response);
                                                     }else{
                                                         callback.call(response);
                                                     }
                                                 } catch(JSONException e) {
                                                     e.printStackTrace();
                                                     ViewUtils.showApiErrorMessage();
                                                 }
                                             }
                                         }, new JSONCallback() {
                                             @Override
                                             public void call(final JSONObject response) {
                                                 ViewUtils.hideCurrentActivitySpinner();


                                                 // status stays 0 when the response has no readable
                                                 // status, which matches none of the codes below and
                                                 // so reaches the generic error at the end.
                                                 int status = 0;
                                                 //Display the error
                                                 try {
                                                     status = response.getInt("status");

                                                     // Card-not-accepted and the three authorization
                                                     // codes (declined, invalid card, not found) each
                                                     // show a specific title and message and then return
                                                     // early. Fleet builds use their own authorization
                                                     // message.
                                                     if(status == PRestService.StatusCodes.CARD_NOT_ACCEPTED) {
                                                         ViewUtils.showApiErrorMessage(
                                                                 response,
                                                                 Strings.get(
                                                                         R.string.sa_card_type_not_accepted_title),
                                                                 Strings.get(R.string
                                                                                     .sa_card_type_not_accepted_message));
                                                         return;
                                                     } else if (status == PRestService.StatusCodes.DECLINED || status == PRestService.StatusCodes.INVALID_CARD || status == PRestService.StatusCodes.NOT_FOUND) {
                                                         String error =
                                                                 Whitelabel.isFleetApp()
                                                                    ? Strings.get(R.string.csa_sp_auth_error_fleet)
                                                                    : Strings.get(R.string.csa_sp_auth_error);
                                                         ViewUtils.showApiErrorMessage(response,
                                                                 Strings.get(R.string.csa_sp_auth_error_title),
                                                                 error);
                                                         return;
                                                     }
                                                 } catch(JSONException e) {
                                                         /*
                                                         Don't need to do anything if this exception
                                                         occurs.  Exception just means there is no
                                                         "status" in the response.  Continue on.
                                                          */
                                                 }
                                                 // Any other status, or no status at all, falls back
                                                 // to the response's own error display.
                                                 ViewUtils.showApiErrorMessage(response);
                                             }
                                         });

    }

    /**
     * Saves a landing activity and its extras as one JSON record under ALTERNATE_LANDING_ACTIVITY,
     * and a null class clears that record. data must be non-null whenever klass is set, since its
     * key set is read directly.
     */
    public static void setAlternateLandingActivityWithParams(Class<?> klass,
                                                             Bundle data) {
        if (klass == null) {
            AppData.remove("ALTERNATE_LANDING_ACTIVITY");
            return;
        }

        final JSONObject record = new JSONObject();

        Stream.of(data.keySet()).forEach(k -> {
            Object current = null;

            try {
                current = data.get(k);
                // Enum values are stored as "className:toString()" so the reader can rebuild them.
                // For example, constant RED of a.b.Color becomes "a.b.Color:RED". This relies on
                // toString returning the constant name. Other values go to JSONObject.put as they
                // are.
                if (current instanceof Enum) {
                    current = current.getClass()
                                     .getName() + ":" + current.toString();
                }
                record.put(k, current);
            } catch (Exception e) {
                // A value that put rejects is logged and left out, while the remaining keys are
                // still saved.
                PLog.i(
                        "error setting " + k + " to landing activity params" +
                        (current != null
                         ? " with value " + current
                         : ""));
            }
        });

        try {
            // The class name is written last, so it replaces any bundle extra that is also named
            // "activity".
            record.put("activity", klass.getName());
        } catch (Exception e) {
            // If this put fails, any older record is cleared instead of being left in place.
            AppData.remove("ALTERNATE_LANDING_ACTIVITY");
            return;
        }

        AppData.setString("ALTERNATE_LANDING_ACTIVITY", record.toString());
    }

    /**
     * Rebuilds the Intent saved by setAlternateLandingActivityWithParams. The result is empty when
     * nothing is stored or the record cannot be parsed. Each entry is converted by its JSON type,
     * and a bad entry is logged and skipped without discarding the rest of the Intent.
     */
    static Optional<Intent> getAlternateLandingActivityIntent() {
        Intent landingIntent = null;

        try {
            String recordString = AppData.getString(
                    "ALTERNATE_LANDING_ACTIVITY",
                    null);

            if (recordString == null) {
                return Optional.empty();
            }

            JSONObject record = new JSONObject(recordString);
            Iterator<String> i = record.keys();

            landingIntent = new Intent();

            while (i.hasNext()) {
                String key = i.next();

                // The "activity" entry sets the target class. An unknown class name leads to
                // setClass with a null class instead of an exception.
                if ("activity".equals(key)) {
                    try {
                        landingIntent.setClass(MobileApp.getCustomAppContext(),
                                               Class.forName(record.getString(
                                                       key)));
                    } catch (Exception e) {
                        landingIntent.setClass(MobileApp.getCustomAppContext(),
                                               null);
                    }
                } else {
                    try {
                        Object current = record.get(key);

                        // org.json yields Boolean, Integer, Long, Double or String for scalar
                        // values, and each is mapped to the matching typed extra. A value of any
                        // other type that is not Serializable is silently dropped.
                        if (current instanceof Boolean) {
                            landingIntent.putExtra(key, (boolean) current);
                        } else if (current instanceof Double) {
                            landingIntent.putExtra(key, (double) current);
                        } else if (current instanceof Integer) {
                            landingIntent.putExtra(key, (int) current);
                        } else if (current instanceof Long) {
                            landingIntent.putExtra(key, (long) current);
                        } else if (current instanceof String) {
                            // A string with exactly one colon is tried as an enum written by the
                            // setter. "a.b.Color:RED" restores the constant. "12:30" also splits
                            // into two parts, but Class.forName("12") fails, so the plain string
                            // is kept. "a:b:c" has three parts and stays a string.
                            String[] parts = ((String) current).split(":");

                            if (parts.length == 2) {
                                try {
                                    landingIntent.putExtra(key,
                                                           Enum.valueOf((Class<Enum>) Class.forName(
                                                                   parts[0]),
                                                                        parts[1]));
                                } catch (Exception e) {
                                    landingIntent.putExtra(key,
                                                           (String) current);
                                }
                            } else {
                                landingIntent.putExtra(key, (String) current);
                            }
                        } else if (current instanceof Serializable) {
                            landingIntent.putExtra(key,
                                                   (Serializable) current);
                        }
                    } catch (Exception e) {
                        PLog.i("Problem encountered extracting landing activity" +
                               " intent -- " + "key " + key);
                    }
                }
            }

            if (landingIntent.getClass() == null) {
                landingIntent = null;
            }
        } catch (Exception e) {
            // an incomplete intent is never returned
            landingIntent = null;
        }

        // ofNullable turns the null set on any failure into an empty Optional.
        return Optional.ofNullable(landingIntent);
    }

    /**
     * Matching is a substring test over one concatenated string. Once "mapzones" is stored, "map"
     * and "zones" also report as shown, so keys must not be substrings of one another.
     */
    public static boolean wasHelpOverlayShown(String key) {
        return AppData.getString("HELP_OVERLAYS_SHOWN").contains(key);
    }

    /**
     * Appends the key with no separator. The check above keeps the same key from being appended
     * twice.
     */
    public static void setHelpOverlayShown(String key) {
        if (!wasHelpOverlayShown(key)) {
            AppData.setString("HELP_OVERLAYS_SHOWN",
                              AppData.getString("HELP_OVERLAYS_SHOWN")
                                     .concat(key));
        }
    }

    /**
     * The UUID is generated on the first call and persisted, so later calls return the same value
     * until that AppData entry is removed.
     */
    public static String getInstallationId() {
        if (!AppData.has("INSTALLATION_ID")) {
            AppData.setString("INSTALLATION_ID",
                              UUID.randomUUID().toString());
        }

        return AppData.getString("INSTALLATION_ID");
    }

    /**
     * With map availability on, each zone expands into one item per entry of its "spaces" array.
     * Otherwise each zone becomes a single item. A JSONException, for example from a zone without
     * "spaces", stops parsing and the items built so far are returned.
     */
    public static ArrayList<ZoneItem> parseZoneItems(JSONArray zoneResponse) {
        ArrayList<ZoneItem> items = new ArrayList<>();

        try {
            for (JSONObject zone : JSONUtils.jsonArrayToList(zoneResponse)) {
                if (Whitelabel.getOperatorSettings()
                              .isEnabled("map_availability_enabled")) {
                    List<JSONObject> spaces = JSONUtils.jsonArrayToList(zone.getJSONArray("spaces"));
                    for (JSONObject space : spaces) {
                        // Each space gets its zone's id as zone_id and the zone's rate object,
                        // replacing any rate the space already had. A missing or null zone id or
                        // rate leaves the space's own field unchanged.
                        if (!zone.isNull("id")) {
                            space.put("zone_id", zone.getString("id"));
                        }
                        if (!zone.isNull("rate")) {
                            space.put("rate", zone.getJSONObject("rate"));
                        }

                        // The ParkRight whitelabel gets AvailabilityZoneItem. Every other
                        // whitelabel uses plain ZoneItem, even in availability mode.
                        if (Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
                            items.add(new AvailabilityZoneItem(space));
                        } else {
                            items.add(new ZoneItem(space));
                        }
                    }
                } else {
                    items.add(new ZoneItem(zone));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Turns the stored MAP_FILTER_OPTIONS array into a two-level map. Input
     * [{"name":"g","options":[{"name":"o","enabled":true}]}] becomes g -> {o=true}. When a group
     * or option name repeats, the later entry wins.
     */
    public static HashMap<String, HashMap<String, Boolean>> loadMapFilterSettings() {
        HashMap<String, HashMap<String, Boolean>> settingsLevelOne = new HashMap<>();

        try {
            JSONArray settingsAsArray = new JSONArray(AppData.getString("MAP_FILTER_OPTIONS"));

            for (JSONObject option : JSONUtils.jsonArrayToList(settingsAsArray)) {
                HashMap<String, Boolean> settingsLevelTwo = new HashMap<>();

                for (JSONObject o : JSONUtils.jsonArrayToList(option.getJSONArray("options"))) {
                    settingsLevelTwo.put(o.getString("name"), o.getBoolean("enabled"));
                }

                // A group is added only after all its options parse, so a group that fails partway
                // is missing entirely from the partial result.
                settingsLevelOne.put(option.getString("name"), settingsLevelTwo);
            }
        } catch (JSONException e) {
            // Ignored; whatever was parsed so far is returned
        }

        return settingsLevelOne;
    }

    public static void showZoneEntryTutorialDialog(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(Strings.get(R.string.zone_entry_tutorial_dialog_message_top));

        // Bullets are nested: point 2 appears only if point 1 exists, and point 3 only if point 2
        // does. Likewise bottom_2 requires bottom. The first bullet is set off from the top text
        // by a blank line, and later bullets each start a new line.
        if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_point_1)) {
            sb.append("\n\n").append("\u2022    ");
            sb.append(Strings.get(R.string.zone_entry_tutorial_dialog_message_point_1));
            if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_point_2)) {
                sb.append("\n").append("\u2022    ");
                sb.append(Strings.get(R.string.zone_entry_tutorial_dialog_message_point_2));
                if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_point_3)) {
                    sb.append("\n").append("\u2022    ");
                    sb.append(Strings.get(R.string.zone_entry_tutorial_dialog_message_point_3));
                }
            }
        }
        if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_bottom)) {
            sb.append("\n\n");
            sb.append(Strings.get(R.string.zone_entry_tutorial_dialog_message_bottom));
            if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_bottom_2)) {
                sb.append("\n\n");
                sb.append(Strings.get(R.string.zone_entry_tutorial_dialog_message_bottom_2));
            }
        }

        // The last constructor argument stores DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG as true when
        // PDialog invokes it. The callback slot before it is null.
        PDialog zoneEntryTutorial = new PDialog(context,
                                                Strings.get(R.string.zone_entry_tutorial_dialog_title),
                                                sb.toString(),
                                                null,
                                                () -> AppData.setBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG",
                                                                         true));
        zoneEntryTutorial.setPositiveButtonText(Strings.get(R.string.ok));
        zoneEntryTutorial.setNegativeButtonText(Strings.get(R.string.zone_entry_tutorial_dialog_button_accept_dismiss));
        zoneEntryTutorial.setMessageGravity(Gravity.LEFT);
        zoneEntryTutorial.setShouldStackButtons(true);
        zoneEntryTutorial.setTitleTextColor(ViewUtils.getColor(context,
                                                               R.color.zone_entry_tutorial_dialog_title_color));
        zoneEntryTutorial.setButtonColor(ViewUtils.getColor(context,
                                                            R.color.zone_entry_tutorial_dialog_button_color));
        zoneEntryTutorial.setImageResourceId(R.drawable.zone_entry_tutorial_image);
        zoneEntryTutorial.show();
    }

    public static void goToZoneEntry() {
        // The parking flow is reset before routing, so zone entry does not start with values left
        // over from an earlier flow.
        Session.resetParkingFlow();
        Router.goFromRoot(ViewUtils.getZoneEntryIntent());
    }

    /**
     * Sends the position and its accuracy as string parameters and forwards the response unchanged
     * to success or fail. Both callbacks must be non-null because they are called without a check.
     */
    public static void getLocationBasedZones(final String lat, final String lon, final String acc,
                                             final JSONCallback success, final JSONCallback fail) {
        PRestService.nearbyZonesCheck(new HashMap<String, String>() {{
                                          put("latitude", lat);
                                          put("longitude", lon);
                                          put("accuracyinmeters", acc);
                                      }}, new JSONCallback() {
                                          @Override
                                          public void call(final JSONObject response) {
                                              success.call(response);
                                          }
                                      }, new JSONCallback() {
                                          @Override
                                          public void call(final JSONObject response) {
                                              fail.call(response);
                                          }
                                      });
    }
}
