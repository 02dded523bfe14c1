/*
 * Turns an operator settings JSONObject into typed feature flags, strings and counts, and falls
 * back to the DEFAULT_ constants for each key the object lacks. The public JSON constructor reads
 * every key itself. The no-arg constructor passes a fixed list of defaults through the private
 * all-argument constructor, so the two paths do not assign the same set of fields. Profile
 * settings arrive as a JSON string, and the inner Profile class parses them into lists of visible
 * and required fields. isOnlyOneValidPaymentMethod and isOnlyOneValidLoginMethod count how many
 * options are on and return true only when exactly one is.
 */
package com.veldavik.mobile.utils;

import com.github.underscore.$;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing in the class changes its fields after construction, because it has no setters;
 * reflecting new server values means building a new instance.
 */
public class POperatorSettings {

    /**
     * Public so that callers can compare getRecentZonesType() and getZoneDisplayField() results
     * against these values; neither constant is used inside this class.
     */
    public static final String NO_PARENT_RECENT_ZONES_TYPE = "no_parent";
    public static final String NAME_ZONE_DISPLAY = "name";

    private static final int DEFAULT_ZIP_ENABLED = 1;
    /**
     * These billing defaults of -1 count as off, because isOnlyOneValidPaymentMethod counts a
     * billing setting only when it is greater than 0.
     */
    private static final int DEFAULT_ZONE_CASH_ENABLED = -1;
    private static final int DEFAULT_CARD_BILLING_ENABLED = -1;
    private static final int DEFAULT_VALIDATION_BILLING_ENABLED = -1;

    private static final int DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME = 0;
    private static final int DEFAULT_WHITELABEL_ZONECASH_ONLY_SIGNUP = 0;
    private static final int DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD = 0;
    private static final boolean DEFAULT_EMAIL_LOGIN_ENABLED = true;
    private static final boolean DEFAULT_FB_LOGIN_ENABLED = true;
    private static final boolean DEFAULT_PHONE_LOGIN_ENABLED = true;
    private static final boolean DEFAULT_VEHICLES_ENABLED = true;
    private static final boolean DEFAULT_LICENSEPLATE_STATE_ENABLED = true;
    private static final String DEFAULT_RECENT_ZONES_TYPE = "regular";
    private static final boolean DEFAULT_FINDPARKING_ENABLED = true;
    private static final boolean DEFAULT_GET_DIRECTIONS_ENABLED = true;
    private static final boolean DEFAULT_VALIDATION_ENABLED = true;
    private static final String DEFAULT_APP_STORE_URL = "market://details?id=com.veldavik.mobile";
    private static final String DEFAULT_CURRENCY_CODE = "USD";
    private static final String DEFAULT_CURRENCY_SYMBOL = "$";
    private static final int DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED = 0;
    private static final int DEFAULT_PAYPAL_ENABLED = 1;
    private static final int DEFAULT_FAMILY_ENABLED = 0;
    private static final int DEFAULT_ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY = 0;

    private static final String DEFAULT_HELP_NUMBER = "+15555550100";
    private static final int DEFAULT_CALL_ENABLED = 1;
    private static final int DEFAULT_CHAT_ENABLED = 0;

    private static final int DEFAULT_REMINDER_IN_MINUTES = 5;

    private static final String DEFAULT_ZONE_DISPLAY = "number";

    private static final String DEFAULT_TERMS_URL = "http://operator.example/terms";
    private static final String DEFAULT_FAQ_URL = "http://operator.example/faq";
    private static final String DEFAULT_PRIVACY_URL = "http://operator.example/privacy-policy";
    private static final String DEFAULT_MINIMUM_VERSION = "1,0,0";

    /**
     * An empty list makes getAcceptedCardTypes return a one-element array holding the empty
     * string, not an empty array.
     */
    private static final String DEFAULT_ACCEPTED_CARD_TYPES = "";

    private static final boolean DEFAULT_PARKING_ENABLED = true;

    private static final String DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT = "US";
    private static final String DEFAULT_COUNTRIES_STATE_SELECTOR = "US";

    /**
     * Default profile JSON, used only by the no-arg constructor: firstname, lastname and
     * emailaddress are shown, and only emailaddress is required. On the JSON path a missing
     * profileSettings key gives an empty Profile instead.
     */
    private static final String DEFAULT_PROFILE_SETTINGS="{\"visible\":[\"firstname\",\"lastname\",\"emailaddress\"],\"required\":[\"emailaddress\"]}";

    private static final boolean DEFAULT_BLUETOOTH_SESSION_ENABLED = false;
    private static final int DEFAULT_CVV_ENABLED = 1;

    /**
     * A null default, so getDefaultState can return null whichever constructor built the object.
     */
    private static final String DEFAULT_STATE = null;

    private static final boolean DEFAULT_MAP_GROUPING_ENABLED = true;

    private static final boolean DEFAULT_HIDE_ZONE_INFO_OPTIONS = false;

    private static final boolean DEFAULT_LPN_HELP_OVERLAY_ENABLED = false;

    private static final boolean DEFAULT_ALWAYS_PLAY_REMINDER_SOUND = false;

    private static final int DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS = 300;

    private static final String DEFAULT_PUBNUB_PUBLISHKEY = "YOUR_PUBNUB_PUBLISH_KEY";
    private static final String DEFAULT_PUBNUB_SUBSCRIBEKEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";

    private static final String DEFAULT_CHAT_SUPPORT_CHANNEL = "pp_chatsupport";

    private static final int DEFAULT_SINGLE_RATE_FORWARD_ENABLED = 1;

    private static final boolean DEFAULT_WALLET_FUNDING_CC_ENABLED = false;

    private static final boolean DEFAULT_WALLET_FUNDING_PAYPAL_ENABLED = false;

    private static final boolean DEFAULT_PARKING_APP_CITATION_PAYMENT_ENABLED = false;

    private static final boolean DEFAULT_GATED_PARKONECT = false;

    private static final boolean DEFAULT_ZONE_SEARCH_FOCUS_ON_MAP = false;

    private static final boolean DEFAULT_FAST_PASS_ENABLED = false;

    private static final int DEFAULT_SAVE_CARD_ENABLED = 1;

    private static final int DEFAULT_CARD_SCAN_ENABLED = 1;

    private static final boolean DEFAULT_SHOW_POWERED_BY_PASSPORT_LOGO = true;

    private static final int DEFAULT_RECENT_ZONES_LIMIT = 0;

    private static final boolean DEFAULT_ZONE_ENTRY_ALTERNATIVE_IMAGE_PERSISTENT = false;

    private static final boolean DEFAULT_ALPHANUMERIC_ZONES = false;

    /**
     * Integer flags like this one keep the raw server number. Callers decide what counts as on,
     * and isOnlyOneValidPaymentMethod treats any value above 0 as enabled.
     */
    private int cardBillingEnabled;
    private int zonecashEnabled;
    private int validationBillingEnabled;
    private int familyAccountBillingEnabled;
    private int paypalEnabled;

    /**
     * Boolean flags are derived from integer keys at construction. Whether a missing key means
     * true or false depends on the pattern used for that key in the JSON constructor.
     */
    private boolean validationEnabled;
    private boolean fbLoginEnabled;
    private boolean phoneLoginEnabled;
    private boolean emailLoginEnabled;
    private boolean vehiclesEnabled;
    private boolean licenseStateEnabled;
    private boolean findParkingEnabled;
    private boolean getDirectionsEnabled;

    private String currencySymbol;
    private String currencyCode;
    private String zoneDisplayField;
    private String recentZonesType;

    private String termsURL;
    private String faqURL;
    private String privacyURL;
    private String minimumVersion;
    private String acceptedCardTypes;
    private String androidAppStoreURL;

    private String pubnubPublishKey;
    private String pubnubSubscribeKey;

    private int cardHolderNameEnabled;
    private int cardHolderEmailEnabled;

    private int reminderTimeInMinutes;

    private int callEnabled;
    private int chatEnabled;

    private String helpnumber;
    private String chatSupportChannel;

    private boolean parkingEnabled;
    private int zipEnabled;
    private String countriesStateSelector;
    /**
     * Null only when the JSON constructor was given a null object; both other paths always create
     * a Profile.
     */
    private Profile profile;
    private boolean bluetoothSessionEnabled;
    private int cvvEnabled;
    private String defaultState;
    private boolean mapGroupingEnabled;

    private boolean hideZoneInfoOptionsEnabled;
    private int validationMerchantListEnabled;
    private boolean smsOffersEnabled;

    private boolean lpnHelpOverlayEnabled;
    private int whitelabelDisableCardFriendlyName;
    private int whitelabelZonecashOnlySignup;
    private int whitelabelZonecashOnlyPaymentMethod;

    private boolean alwaysPlayReminderSound;

    private int chatSupportNoResponseTimeoutInSecs;
    private int singleRateForwardEnabled;

    private boolean walletFundingCCEnabled;
    private boolean walletFundingPaypalEnabled;
    private boolean parkingAppCitationPaymentEnabled;

    private boolean gatedParkingEnabled;

    private boolean zoneSearchFocusOnMap;
    private int zoneInfoButtonShouldLaunchActivity;

    private boolean fastPassEnabled;
    private int saveCardEnabled;
    private int cardScanEnabled;

    private boolean showPoweredByPassportLogo;

    private int recentZonesLimit;

    private boolean zoneEntryAlternativeImagePersistent;

    private boolean alphanumericZones;

    /**
     * Reads each known key when it is present and otherwise uses the matching default, so a
     * partial settings object is accepted. A null argument returns at once and leaves every field
     * at its Java default (0, false, null) rather than the DEFAULT_ constants, with profile null.
     * A key whose value getInt or getString cannot convert makes org.json throw JSONException,
     * which propagates and aborts construction. No key is read for bluetoothSessionEnabled, so on
     * this path it stays false.
     */
    public POperatorSettings(JSONObject JSONSettings) throws JSONException {
        if(JSONSettings == null) return;

        // Integer settings are copied as-is, so values such as 2 or -1 survive and callers decide
        // how to read them.
        zonecashEnabled = JSONSettings.has("zonecashenabled") ? JSONSettings.getInt ("zonecashenabled") : DEFAULT_ZONE_CASH_ENABLED;
        cardBillingEnabled = JSONSettings.has("cardbillingenabled") ?  JSONSettings.getInt("cardbillingenabled") : DEFAULT_CARD_BILLING_ENABLED;
        validationBillingEnabled = JSONSettings.has("validationbillingenabled") ? JSONSettings.getInt("validationbillingenabled") : DEFAULT_VALIDATION_BILLING_ENABLED;
        // In this pattern a missing key means true, while a present key is true only for exactly
        // 1. For example, validationenabled 0 and validationenabled 2 both give false.
        validationEnabled = !JSONSettings.has("validationenabled") || JSONSettings.getInt("validationenabled") == 1;
        fbLoginEnabled = !JSONSettings.has("fbloginenabled") || JSONSettings.getInt("fbloginenabled") == 1;
        phoneLoginEnabled = !JSONSettings.has("phoneloginenabled") || JSONSettings.getInt("phoneloginenabled") == 1;
        emailLoginEnabled = !JSONSettings.has("emailloginenabled") || JSONSettings.getInt("emailloginenabled") == 1;

        // currencySymbol and currencyCode are read from independent keys. A server that sends only
        // currency_iso_code gets a non-default code paired with the default symbol.
        currencySymbol = JSONSettings.has("currency_symbol") ? JSONSettings.getString ("currency_symbol") : DEFAULT_CURRENCY_SYMBOL;
        currencyCode = JSONSettings.has("currency_iso_code") ? JSONSettings.getString ("currency_iso_code") : DEFAULT_CURRENCY_CODE;
        licenseStateEnabled = !JSONSettings.has("licenseplatestateenabled") || JSONSettings.getInt("licenseplatestateenabled") == 1;

        zoneDisplayField = JSONSettings.has("zonedisplayfield") ? JSONSettings.getString ("zonedisplayfield") : DEFAULT_ZONE_DISPLAY;
        recentZonesType = JSONSettings.has("recentzonestype") ? JSONSettings.getString("recentzonestype") : DEFAULT_RECENT_ZONES_TYPE;

        findParkingEnabled = !JSONSettings.has("mobilefindparkingenabled") || JSONSettings.getInt("mobilefindparkingenabled") == 1;
        getDirectionsEnabled = !JSONSettings.has("getdirectionsenabled") || JSONSettings.getInt("getdirectionsenabled") == 1;

        termsURL = JSONSettings.has("termsurl") ? JSONSettings.getString ("termsurl") : DEFAULT_TERMS_URL;
        faqURL = JSONSettings.has("faqurl") ? JSONSettings.getString ("faqurl") : DEFAULT_FAQ_URL;
        privacyURL = JSONSettings.has("privacyurl") ? JSONSettings.getString ("privacyurl") : DEFAULT_PRIVACY_URL;
        androidAppStoreURL = JSONSettings.has("androidappstoreurl") ? JSONSettings.getString ("androidappstoreurl") : DEFAULT_APP_STORE_URL;
        // Falls back to DEFAULT_REMINDER_IN_MINUTES, so it is 5 when the key is absent.
        reminderTimeInMinutes = JSONSettings.has("reminderinminutes") ? JSONSettings.getInt("reminderinminutes") : DEFAULT_REMINDER_IN_MINUTES;
        acceptedCardTypes = JSONSettings.has("acceptedcardtypes") ? JSONSettings.getString ("acceptedcardtypes") : DEFAULT_ACCEPTED_CARD_TYPES;
        helpnumber = JSONSettings.has("helpnumber") ? JSONSettings.getString("helpnumber") : DEFAULT_HELP_NUMBER;
        minimumVersion = JSONSettings.has("android_minversion") ? JSONSettings.getString ("android_minversion") : DEFAULT_MINIMUM_VERSION;
        callEnabled = JSONSettings.has("enable_call_support") ? JSONSettings.getInt("enable_call_support") : DEFAULT_CALL_ENABLED;
        paypalEnabled = JSONSettings.has("paypalenabled") ? JSONSettings.getInt("paypalenabled") : DEFAULT_PAYPAL_ENABLED;
        familyAccountBillingEnabled = JSONSettings.has("familyaccountbillingenabled") ? JSONSettings.getInt("familyaccountbillingenabled") : DEFAULT_FAMILY_ENABLED;
        zipEnabled = JSONSettings.has("mobilepay_zipenabled") ? JSONSettings.getInt("mobilepay_zipenabled") : DEFAULT_ZIP_ENABLED;
        // These two cardholder keys fall back to a literal 0 rather than to a named default.
        cardHolderNameEnabled = JSONSettings.has("whitelabel_cardholder_name_enabled") ? JSONSettings.getInt("whitelabel_cardholder_name_enabled") : 0;
        cardHolderEmailEnabled = JSONSettings.has("whitelabel_cardholder_email_enabled") ? JSONSettings.getInt("whitelabel_cardholder_email_enabled") : 0;
        cvvEnabled = JSONSettings.has("mobilepay_cvvenabled") ? JSONSettings.getInt("mobilepay_cvvenabled") : DEFAULT_CVV_ENABLED;
        saveCardEnabled = JSONSettings.has("mobilepay_savecard") ? JSONSettings.getInt("mobilepay_savecard") : DEFAULT_SAVE_CARD_ENABLED;

        cardScanEnabled = JSONSettings.has("card_scan_enabled") ? JSONSettings.getInt("card_scan_enabled") : DEFAULT_CARD_SCAN_ENABLED;

        zoneInfoButtonShouldLaunchActivity = JSONSettings.has("zone_info_button_should_launch_activity") ? JSONSettings.getInt("zone_info_button_should_launch_activity") : DEFAULT_ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY;

        // vehicles_enabled defaults to true when absent, like the other flags that use the "!has
        // ||" pattern.
        vehiclesEnabled = !JSONSettings.has("vehicles_enabled") || JSONSettings.getInt("vehicles_enabled") == 1;
        whitelabelZonecashOnlySignup = JSONSettings.has("whitelabel_zonecash_only_signup") ? JSONSettings.getInt("whitelabel_zonecash_only_signup") : DEFAULT_WHITELABEL_ZONECASH_ONLY_SIGNUP;
        whitelabelZonecashOnlyPaymentMethod = JSONSettings.has("whitelabel_zonecash_only_payment_method") ? JSONSettings.getInt("whitelabel_zonecash_only_payment_method") : DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD;
        whitelabelDisableCardFriendlyName = JSONSettings.has("whitelabel_disable_card_friendly_name") ? JSONSettings.getInt("whitelabel_disable_card_friendly_name") : DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME;

        parkingEnabled = !JSONSettings.has("parking_enabled") ||JSONSettings.getInt("parking_enabled") == 1;
        // The key read here is countriesInLPNentryStateSelect, and its fallback is
        // DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT.
        countriesStateSelector = JSONSettings.has("countriesInLPNentryStateSelect") ? JSONSettings.getString("countriesInLPNentryStateSelect") : DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT;
        if( JSONSettings.has("profileSettings") ) {
            // The settings string may carry escaped quotes. Turning each backslash-quote pair into
            // a plain quote lets Profile parse it: {\"visible\":[\"email\"]} becomes
            // {"visible":["email"]}. Only quote escapes are undone; other backslash sequences pass
            // through unchanged.
            String profileSettings = JSONSettings.getString("profileSettings").replace("\\\"","\"");
            profile = new Profile(profileSettings);
        } else {
            // An empty string gives a Profile with no visible or required fields, so show and
            // requires return false for every name.
            profile = new Profile("");
        }

        // Unlike the flags above, this "has &&" pattern makes a missing key mean false. The flag
        // is true only when the value is exactly 1.
        smsOffersEnabled = JSONSettings.has("smsoffersenabled") && JSONSettings.getInt("smsoffersenabled") == 1;

        defaultState = JSONSettings.has("default_state") ? JSONSettings.getString("default_state") : DEFAULT_STATE;


        lpnHelpOverlayEnabled = JSONSettings.has("lpn_help_overlay_enabled") && JSONSettings.getInt("lpn_help_overlay_enabled") == 1;

        // Defaults to true when findparking_map_grouping is absent, and is true only for the value
        // 1 when present.
        mapGroupingEnabled = !JSONSettings.has("findparking_map_grouping") || JSONSettings.getInt("findparking_map_grouping") == 1;

        hideZoneInfoOptionsEnabled = JSONSettings.has("hide_zone_info_options") && JSONSettings.getInt("hide_zone_info_options") == 1;

        validationMerchantListEnabled = JSONSettings.has("validation_merchant_list_enabled") ? JSONSettings.getInt("validation_merchant_list_enabled") : DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED;

        chatEnabled = JSONSettings.has("chatenabled") ? JSONSettings.getInt("chatenabled") : DEFAULT_CHAT_ENABLED;

        chatSupportChannel = JSONSettings.has("chatsupport_default_channel")? JSONSettings.getString("chatsupport_default_channel") : DEFAULT_CHAT_SUPPORT_CHANNEL;

        pubnubPublishKey = JSONSettings.has("pubnub_publishkey")? JSONSettings.getString("pubnub_publishkey") : DEFAULT_PUBNUB_PUBLISHKEY;
        pubnubSubscribeKey = JSONSettings.has("pubnub_subscribekey")? JSONSettings.getString("pubnub_subscribekey") : DEFAULT_PUBNUB_SUBSCRIBEKEY;

        chatSupportNoResponseTimeoutInSecs = JSONSettings.has("chat_support_noresponse_timeout_in_secs")? JSONSettings.getInt("chat_support_noresponse_timeout_in_secs") : DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS;

        alwaysPlayReminderSound = JSONSettings.has("always_play_reminder_sound") && JSONSettings.getInt("always_play_reminder_sound") == 1;

        // An absent key gives 0 on this path.
        singleRateForwardEnabled = JSONSettings.has("enable_forward_for_single_rate")? JSONSettings.getInt("enable_forward_for_single_rate") : 0;

        walletFundingCCEnabled = JSONSettings.has("walletfundingccenabled") && JSONSettings.getInt("walletfundingccenabled") == 1;

        walletFundingPaypalEnabled = JSONSettings.has("walletfundingpaypalenabled") && JSONSettings.getInt("walletfundingpaypalenabled") == 1;

        parkingAppCitationPaymentEnabled = JSONSettings.has("parking_app_citation_payments_enabled") && JSONSettings.getInt("parking_app_citation_payments_enabled") == 1;

        zoneSearchFocusOnMap = JSONSettings.has("zonesearchfocusonmap") && JSONSettings.getInt("zonesearchfocusonmap") == 1;

        fastPassEnabled = JSONSettings.has("fast_pass_enabled") && JSONSettings.getInt("fast_pass_enabled") == 1;

        // Defaults to true when the key is absent; a present value other than 1 turns it off.
        showPoweredByPassportLogo = !JSONSettings.has("showpoweredbypassportlogo") || JSONSettings.getInt("showpoweredbypassportlogo") == 1;

        recentZonesLimit = JSONSettings.has("recent_zones_limit") ? JSONSettings.getInt("recent_zones_limit") : DEFAULT_RECENT_ZONES_LIMIT;

        zoneEntryAlternativeImagePersistent = JSONSettings.has("zone_entry_alternative_image_persistent")  && JSONSettings.getInt("zone_entry_alternative_image_persistent") == 1;

        // Only this flag tests != 0, so any nonzero number, including 2 or -1, turns it on.
        alphanumericZones = JSONSettings.has("alphanumeric_zones") && JSONSettings.getInt("alphanumeric_zones") != 0;

        // Gated parking counts as enabled when its settings object is present and non-empty
        if(JSONSettings.has("gated_parking")) {
            // optJSONObject returns null when the value is not a JSON object, such as a string or
            // an array. Such values then count as off instead of throwing.
            JSONObject gatedParkingJsonMap = JSONSettings.optJSONObject("gated_parking");
            // For example, "gated_parking": {} gives false, while an object with any one key gives
            // true.
            this.gatedParkingEnabled = (gatedParkingJsonMap == null) ? false : (gatedParkingJsonMap.length() != 0);
        } else {
            this.gatedParkingEnabled = DEFAULT_GATED_PARKONECT;
        }


    }

    /**
     * Copies each argument straight into its field and builds profile from the raw profileSettings
     * string. It has no parameters for currencySymbol, reminderTimeInMinutes, vehiclesEnabled,
     * smsOffersEnabled, lpnHelpOverlayEnabled, gatedParkingEnabled, whitelabelZonecashOnlySignup,
     * zoneInfoButtonShouldLaunchActivity, saveCardEnabled or cardScanEnabled, so those keep their
     * Java defaults on this path. The argument order must match the no-arg constructor's call
     * exactly: many neighbouring parameters share a type, so a swap would still compile.
     */
    private POperatorSettings(int zonecashEnabled, int cardBillingEnabled, int validationBillingEnabled,
                              boolean validationEnabled, boolean fbLoginEnabled, boolean phoneLoginEnabled, boolean emailLoginEnabled,
                              String currencyCode, boolean licenseStateEnabled, String zoneDisplayField, String recentZonesType,
                              boolean findParkingEnabled, boolean getDirectionsEnabled, String termsURL, String faqURL, String privacyURL,
                              String acceptedCardTypes, String helpnumber, String androidAppStoreURL, String minimumVersion, int paypalEnabled,
                              boolean parkingEnabled, String countriesStateSelector, boolean bluetoothSessionEnabled, String profileSettings,
                              int zipEnabled, int cvvEnabled, String defaultState, boolean mapGroupingEnabled, boolean hideZoneInfoOptionsEnabled,
                              int validationMerchantListEnabled, int whitelabelZonecashOnlyPaymentMethod, int whiteLabelDisableCardFriendlyName,
                              int chatEnabled, String chatSupportChannel, String pubnubPublishKey, String pubnubSubscribeKey,
                              int noResponseTimeout, boolean alwaysPlayReminderSound, int forwardEnabled, int callEnabled,
                              boolean walletFundingCCEnabled, boolean walletFundingPaypalEnabled, boolean parkingAppCitationPaymentsEnabled,
                              boolean zoneSearchFocusOnMap, boolean fastPassEnabled, boolean showPoweredByPassportLogo, int recentZonesLimit,
                              boolean zoneEntryAlternativeImagePersistent, boolean alphanumericZones, int cardHolderNameEnabled, int cardHolderEmailEnabled){

        this.zonecashEnabled = zonecashEnabled;
        this.cardBillingEnabled = cardBillingEnabled;
        this.validationBillingEnabled = validationBillingEnabled;
        this.validationEnabled = validationEnabled;
        this.fbLoginEnabled = fbLoginEnabled;
        this.phoneLoginEnabled = phoneLoginEnabled;
        this.emailLoginEnabled = emailLoginEnabled;
        this.currencyCode = currencyCode;
        this.licenseStateEnabled = licenseStateEnabled;
        this.zoneDisplayField = zoneDisplayField;
        this.recentZonesType = recentZonesType;
        this.findParkingEnabled = findParkingEnabled;
        this.getDirectionsEnabled = getDirectionsEnabled;
        this.termsURL = termsURL;
        this.faqURL = faqURL;
        this.privacyURL = privacyURL;
        this.acceptedCardTypes = acceptedCardTypes;
        this.helpnumber = helpnumber;
        this.androidAppStoreURL = androidAppStoreURL;
        this.minimumVersion = minimumVersion;
        this.paypalEnabled = paypalEnabled;
        this.chatEnabled = chatEnabled;
        this.chatSupportChannel = chatSupportChannel;
        this.pubnubPublishKey = pubnubPublishKey;
        this.pubnubSubscribeKey = pubnubSubscribeKey;
        this.chatSupportNoResponseTimeoutInSecs = noResponseTimeout;
        this.callEnabled = callEnabled;

        this.parkingEnabled = parkingEnabled;
        this.bluetoothSessionEnabled = bluetoothSessionEnabled;
        this.countriesStateSelector = countriesStateSelector;
        // Unlike the JSON path, no quote unescaping happens here, so profileSettings must already
        // be valid JSON or blank.
        profile = new Profile(profileSettings);

        this.zipEnabled = zipEnabled;

        this.cvvEnabled = cvvEnabled;

        this.defaultState = defaultState;

        this.mapGroupingEnabled = mapGroupingEnabled;

        this.hideZoneInfoOptionsEnabled = hideZoneInfoOptionsEnabled;

        this.validationMerchantListEnabled = validationMerchantListEnabled;

        this.whitelabelZonecashOnlyPaymentMethod = whitelabelZonecashOnlyPaymentMethod;
        this.whitelabelDisableCardFriendlyName = whiteLabelDisableCardFriendlyName;

        this.alwaysPlayReminderSound = alwaysPlayReminderSound;

        this.walletFundingCCEnabled = walletFundingCCEnabled;

        this.walletFundingPaypalEnabled = walletFundingPaypalEnabled;

        this.parkingAppCitationPaymentEnabled = parkingAppCitationPaymentsEnabled;

        this.zoneSearchFocusOnMap = zoneSearchFocusOnMap;

        this.fastPassEnabled = fastPassEnabled;

        this.singleRateForwardEnabled = forwardEnabled;

        this.showPoweredByPassportLogo = showPoweredByPassportLogo;

        this.recentZonesLimit = recentZonesLimit;

        this.zoneEntryAlternativeImagePersistent = zoneEntryAlternativeImagePersistent;

        this.alphanumericZones = alphanumericZones;

        this.cardHolderNameEnabled = cardHolderNameEnabled;

        this.cardHolderEmailEnabled = cardHolderEmailEnabled;

    }


    /**
     * Builds the settings used when no server object is available. On this path getCurrencySymbol
     * returns null and getReminderTimeInMinutes returns 0, because those fields are not passed
     * through. The two trailing zeros fill cardHolderNameEnabled and cardHolderEmailEnabled.
     */
    public POperatorSettings(){
        //make default whitelabel settings
        this(DEFAULT_ZONE_CASH_ENABLED, DEFAULT_CARD_BILLING_ENABLED, DEFAULT_VALIDATION_BILLING_ENABLED,
                DEFAULT_VALIDATION_ENABLED, DEFAULT_FB_LOGIN_ENABLED, DEFAULT_PHONE_LOGIN_ENABLED, DEFAULT_EMAIL_LOGIN_ENABLED,
                DEFAULT_CURRENCY_CODE, DEFAULT_LICENSEPLATE_STATE_ENABLED, DEFAULT_ZONE_DISPLAY,
                DEFAULT_RECENT_ZONES_TYPE, DEFAULT_FINDPARKING_ENABLED, DEFAULT_GET_DIRECTIONS_ENABLED, DEFAULT_TERMS_URL, DEFAULT_FAQ_URL,
                DEFAULT_PRIVACY_URL, DEFAULT_ACCEPTED_CARD_TYPES, DEFAULT_HELP_NUMBER, DEFAULT_APP_STORE_URL,
                DEFAULT_MINIMUM_VERSION, DEFAULT_PAYPAL_ENABLED, DEFAULT_PARKING_ENABLED, DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT, DEFAULT_BLUETOOTH_SESSION_ENABLED, DEFAULT_PROFILE_SETTINGS,
                DEFAULT_ZIP_ENABLED, DEFAULT_CVV_ENABLED, DEFAULT_STATE, DEFAULT_MAP_GROUPING_ENABLED, DEFAULT_HIDE_ZONE_INFO_OPTIONS, DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED,
                DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD, DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME, DEFAULT_CHAT_ENABLED, DEFAULT_CHAT_SUPPORT_CHANNEL, DEFAULT_PUBNUB_PUBLISHKEY,
                DEFAULT_PUBNUB_SUBSCRIBEKEY, DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS, DEFAULT_ALWAYS_PLAY_REMINDER_SOUND, DEFAULT_SINGLE_RATE_FORWARD_ENABLED, DEFAULT_CALL_ENABLED,
                DEFAULT_WALLET_FUNDING_CC_ENABLED, DEFAULT_WALLET_FUNDING_PAYPAL_ENABLED, DEFAULT_PARKING_APP_CITATION_PAYMENT_ENABLED,
                DEFAULT_ZONE_SEARCH_FOCUS_ON_MAP, DEFAULT_FAST_PASS_ENABLED,DEFAULT_SHOW_POWERED_BY_PASSPORT_LOGO, DEFAULT_RECENT_ZONES_LIMIT,
                DEFAULT_ZONE_ENTRY_ALTERNATIVE_IMAGE_PERSISTENT, DEFAULT_ALPHANUMERIC_ZONES, 0, 0);
    }

    /**
     * Scores five payment options (card, zonecash, family account, validation and PayPal), adding
     * 1 for each that applies, and returns true only when the total is exactly 1. Because + binds
     * tighter than ==, the whole sum is compared. When isCardPaymentMethod or
     * isPaypalPaymentMethod is true, zonecash and validation drop out, and the card and PayPal
     * terms follow allowCardPaymentMethod and allowPaypalPaymentMethod instead of the operator
     * settings. The family term depends on Session.getCurrentFamilyCount() being above 0 in either
     * case.
     */
    public boolean isOnlyOneValidPaymentMethod(int zonecash,
                                               boolean isCardPaymentMethod,
                                               boolean isPaypalPaymentMethod,
                                               boolean allowCardPaymentMethod,
                                               boolean allowPaypalPaymentMethod) {
        // Example with neither method flag set: cardBillingEnabled 1, zonecashEnabled 1 with
        // zonecash 2, paypalEnabled 0, and family and validation billing off gives 1 + 1 = 2, so
        // the result is false. Example with a method flag set: isCardPaymentMethod true,
        // allowCardPaymentMethod true, allowPaypalPaymentMethod false and a family count of 0
        // leaves only the card term scoring, so the result is true.
        return (((isCardPaymentMethod||isPaypalPaymentMethod||cardBillingEnabled>0) && (!(isCardPaymentMethod||isPaypalPaymentMethod) || allowCardPaymentMethod)) ? 1:0) +
                ((zonecashEnabled > 0 && zonecash >= 1 && !isCardPaymentMethod && !isPaypalPaymentMethod) ? 1:0) +
                (((familyAccountBillingEnabled > 0 && Session.getCurrentFamilyCount()>0)) ? 1:0) +
                (((validationBillingEnabled > 0 && !isCardPaymentMethod && !isPaypalPaymentMethod)) ? 1:0) +
                (((isCardPaymentMethod||isPaypalPaymentMethod||paypalEnabled>0) && (!(isCardPaymentMethod||isPaypalPaymentMethod) || allowPaypalPaymentMethod)) ? 1:0) == 1;

    }

    /**
     * split drops trailing empty strings, so "A,B," gives two entries. Spaces are kept, so "A, B"
     * gives "A" and " B". An empty setting yields a one-element array holding "".
     */
    public String[] getAcceptedCardTypes(){
        return acceptedCardTypes.split(",");
    }

    public boolean isOnlyOneValidLoginMethod(){
        // The order of the three checks does not matter, because only the count of true values is
        // used.
        List<Boolean> loginMethods = Arrays.asList(isPhoneLoginEnabled(), isEmailLoginEnabled(), isFbLoginEnabled());
        // Keeps only the true entries. Phone true, email false and fb login true leave two, so the
        // method returns false. With all three defaults true the count is 3, which also returns
        // false.
        List<Boolean> filtered = $.filter(loginMethods, b -> b);
        return (1 == $.size(filtered));
    }

    public boolean isValidationEnabled() {
        return validationEnabled;
    }

    public int getCardBillingEnabled() {
        return cardBillingEnabled;
    }

    public int getZonecashEnabled() {
        return zonecashEnabled;
    }

    public int getValidationBillingEnabled() {
        return validationBillingEnabled;
    }

    public int getFamilyAccountEnabled() {
        return familyAccountBillingEnabled;
    }
    public int getPaypalEnabled() { return paypalEnabled; }

    public boolean isEmailLoginEnabled() {
        return emailLoginEnabled;
    }

    public boolean isFbLoginEnabled() {
        return fbLoginEnabled;
    }

    public boolean isPhoneLoginEnabled() {
        return phoneLoginEnabled;
    }

    public boolean getVehiclesEnabled() { return vehiclesEnabled; }

    public boolean isLicenseStateEnabled() { return licenseStateEnabled; }

    public boolean isFindParkingEnabled() {
        return findParkingEnabled;
    }

    public boolean isGetDirectionsEnabled(){
        return getDirectionsEnabled;
    }

    /**
     * Null when the no-arg constructor built the object, because currencySymbol is not among the
     * private constructor's parameters.
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getZoneDisplayField() {
        return zoneDisplayField;
    }

    public String getRecentZonesType() { return recentZonesType; }

    public int getZoneInfoButtonShouldLaunchActivity() { return zoneInfoButtonShouldLaunchActivity; }

    public String getTermsURL() {
        return termsURL;
    }
    public String getFaqURL() {
        return faqURL;
    }
    public String getPrivacyURL() {
        return privacyURL;
    }
    public String getMinimumVersion() { return minimumVersion; }

    public String getHelpnumber() { return helpnumber; }

    public String getAndroidAppStoreURL(){
        return androidAppStoreURL;
    }

    /**
     * 0 when the no-arg constructor built the object; the JSON constructor falls back to 5
     * instead.
     */
    public int getReminderTimeInMinutes(){
        return reminderTimeInMinutes;
    }

    /**
     * Returns the raw integer setting despite the is- prefix, so compare it against a value rather
     * than treating it as a boolean. It defaults to 1 on both paths.
     */
    public int isCallEnabled() { return callEnabled; }

    /**
     * Same int form as isCallEnabled; it defaults to 0 when chatenabled is absent.
     */
    public int isChatEnabled() { return chatEnabled; }

    public String getChatSupportDefaultChannel() { return chatSupportChannel; }

    public boolean isParkingEnabled() { return parkingEnabled; }

    public String getCountriesStateSelector() { return countriesStateSelector; }

    /**
     * Null only after the JSON constructor was given null; callers reaching show or requires
     * through it would otherwise need a null check.
     */
    public Profile getProfile() {
        return profile;
    }

    /**
     * Only the no-arg constructor assigns this, and it assigns false; the JSON constructor reads
     * no key for it.
     */
    public boolean isBluetoothSessionEnabled() { return bluetoothSessionEnabled; }

    public boolean isSMSOffersEnabled(){
        return smsOffersEnabled;
    }

    /**
     * Raw integer, defaulting to 1 on both paths.
     */
    public int isZipEnabled() {
        return zipEnabled;
    }

    public int isCardHolderNameEnabled() {
        return cardHolderNameEnabled;
    }

    public int isCardHolderEmailEnabled() {
        return cardHolderEmailEnabled;
    }

    public int getWhitelabelDisableCardFriendlyName(){
        return whitelabelDisableCardFriendlyName;
    }

    /**
     * Assigned only by the JSON constructor; it is 0 on the no-arg path.
     */
    public int getWhitelabelZonecashOnlySignup() { return whitelabelZonecashOnlySignup; }

    public int getWhitelabelZonecashOnlyPaymentMethod() { return whitelabelZonecashOnlyPaymentMethod; }

    public int getCvvEnabled() {
        return cvvEnabled;
    }

    /**
     * Can be null, because DEFAULT_STATE is null and the default_state key is optional.
     */
    public String getDefaultState() {
        return defaultState;
    }

    public boolean isMapGroupingEnabled() {
        return mapGroupingEnabled;
    }

    public boolean isHideZoneInfoOptionsEnabled() {
        return hideZoneInfoOptionsEnabled;
    }

    public int getValidationMerchantListEnabled() {
        return validationMerchantListEnabled;
    }

    public String getPubnubPublishKey() {
        return pubnubPublishKey;
    }

    public String getPubnubSubscribeKey() {
        return pubnubSubscribeKey;
    }

    public int getChatSupportNoResponseTimeoutSecs() { return this.chatSupportNoResponseTimeoutInSecs; }

    public boolean isLpnHelpOverlayEnabled(){
        return lpnHelpOverlayEnabled;
    }

    public boolean getAlwaysPlayReminderSound(){
        return alwaysPlayReminderSound;
    }

    /**
     * 0 when the JSON key is absent; the no-arg path uses DEFAULT_SINGLE_RATE_FORWARD_ENABLED.
     */
    public int getSingleRateForwardEnabled(){ return singleRateForwardEnabled; }

    public boolean isWalletFundingCCEnabled() { return walletFundingCCEnabled; }

    public boolean isWalletFundingPaypalEnabled() { return walletFundingPaypalEnabled; }

    public boolean isParkingAppCitationPaymentsEnabled() { return parkingAppCitationPaymentEnabled; }

    /**
     * Derived from whether the gated_parking object has any keys, not from a numeric flag; it is
     * false on the no-arg path.
     */
    public boolean isGatedParkingEnabled() {
        return gatedParkingEnabled;
    }

    public boolean isZoneSearchFocusOnMap() { return zoneSearchFocusOnMap; }

    public boolean isFastPassEnabled() { return fastPassEnabled; }

    public int getSaveCardEnabled() {
        return saveCardEnabled;
    }

    public int getCardScanEnabled() { return cardScanEnabled; }

    public boolean showPoweredByPassportLogo() { return showPoweredByPassportLogo; }

    public int getRecentZonesLimit() { return recentZonesLimit; }

    public boolean isZoneEntryAlternativeImagePersistent() { return zoneEntryAlternativeImagePersistent; }

    /**
     * True for any nonzero alphanumeric_zones value, unlike the flags that require exactly 1.
     */
    public boolean getAlphanumericZones() { return alphanumericZones; }

    /**
     * Holds which profile field names to show and which to require, parsed once from a JSON
     * string. As a non-static inner class, each instance needs an enclosing POperatorSettings to
     * be created.
     */
    public class Profile {

        /**
         * Both lists are filled only in the constructor. Duplicate names from the JSON are kept,
         * which does not affect the contains checks.
         */
        private final ArrayList<String> visible = new ArrayList<>();
        private final ArrayList<String> required = new ArrayList<>();

        public Profile(String profileSettings){
            // Null, blank, or the text null in any letter case all give an empty profile, so show
            // and requires return false for every field.
            if(profileSettings == null || profileSettings.trim().toLowerCase().equals("null") || profileSettings.trim().isEmpty()) return;
            try {
                JSONObject profile = new JSONObject(profileSettings);
                if(profile.has("visible")){
                    // getJSONArray throws if the value is not an array, and the catch below turns
                    // that into a log entry.
                    JSONArray vis = profile.getJSONArray("visible");
                    // toString stores non-string entries as text (5 becomes "5"), so looked-up
                    // field names must match that text exactly.
                    for(int i=0;i<vis.length();++i)visible.add(vis.get(i).toString());
                }
                if(profile.has("required")){
                    JSONArray vis = profile.getJSONArray("required");
                    for(int i=0;i<vis.length();++i)required.add(vis.get(i).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                PLog.i("exception in creating profile object in POperatorSettings");
                PLog.i(e.getMessage());
            }
        }

        /**
         * Exact, case-sensitive match against the visible list.
         */
        public boolean show(String field){
            return (visible.contains(field));
        }

        /**
         * A field counts as required only if it is also visible. For example, required ["phone"]
         * with visible ["email"] makes requires("phone") false.
         */
        public boolean requires(String field){
            return show(field) && (required.contains(field));
        }

    }


}
