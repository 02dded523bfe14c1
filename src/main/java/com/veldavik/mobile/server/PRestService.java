/*
 * Client-side gateway between the app and its parking, payment and citation back ends. It picks
 * the server URLs for the stored server mode, names the JSON keys and status codes the server
 * uses, and wraps each endpoint in a static method. setServerMode, and setCitationApiBase for the
 * citation endpoints, must run first, because every URL field starts unset and each method reads
 * it at call time. Callback-style methods build a parameter map on the caller's thread, then
 * getJSONWithPath runs the request on a new thread and posts the parsed JSON back to the main
 * looper, where the method's own lambda sorts the reply by its "status" field into success,
 * special-case or failure callbacks. PResponse-style methods instead block the calling thread and
 * return SUCCESS whenever the reply parsed as a JSON object, leaving the server status for the
 * caller to read. The shared mutable state is the static URL fields, SERVER_MODE and one shared
 * date formatter.
 */
package com.veldavik.mobile.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.NoConnectionActivity;
import com.veldavik.mobile.server.utils.JSONCallback;
import com.veldavik.mobile.server.utils.RestService;
import com.veldavik.mobile.utils.AdditionalInfoItemController;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. The nested classes are non-static inner classes, but they hold only
 * compile-time constants, so callers read them as PRestService.StatusCodes.SUCCESS without any
 * instance.
 */
public class PRestService {
    /**
     * Captured once, when the class is first initialized. Every string-resource lookup in
     * setServerMode and setCitationApiBase goes through it, so whatever MobileApp returns at that
     * moment is the context used for the life of the process.
     */
    private final static Context appContext = MobileApp.getCustomAppContext();

    /**
     * Holds one of the ServerModes values. The initializer PRODUCTION is only the default that
     * setServerMode hands to AppData.getInt. The field is public and writable, but the URL fields
     * follow it only when setServerMode runs again, and a value already stored in AppData then
     * overrides whatever was written here.
     */
    public static int SERVER_MODE = ServerModes.PRODUCTION;


    /**
     * Fixed values shared with callers. The BILLING_TYPE_* ids are strings rather than ints,
     * matching the String-valued parameter maps this class sends.
     */
    public class Constants {
        /**
         * Sent as the "interface" parameter by storeCard.
         */
        public static final String OSNAME = "android";
        public static final int OFFER_TYPE_SIMPLE = 1;
        public static final int OFFER_TYPE_DISCOUNT = 2;
        public static final int PARKER_HISTORY_ITEMS_LIMIT = 10;

        public static final String BILLING_TYPE_CC = "1";
        public static final String BILLING_TYPE_ZONE_CASH = "2";
        public static final String BILLING_TYPE_VALIDATION = "3";
        public static final String BILLING_TYPE_CB = "4";
        public static final String BILLING_TYPE_PAYPAL = "5";

        public static final String ZONE_CASH_HISTORY_TYPE_PURCHASE = "purchase";
        public static final String ZONE_CASH_HISTORY_TYPE_REFUND = "refund";
        public static final String ZONE_CASH_HISTORY_TYPE_USAGE = "usage";

        /**
         * Evaluates to 300000 milliseconds.
         */
        public static final int REMINDER_TIME_IN_MILLISECONDS = 1000 * 60 * 5; //1000 miliseconds * 60 seconds * 5 minutes;
        public static final String APPNAME = "mobilepayandroid";
        public static final String TAG = "PassportMobile";
    }

    /**
     * Integer ids read from the AppData key "SERVER_MODE" and matched by the switch in
     * setServerMode. A stored value outside 0 to 3 matches no case, which leaves every URL field
     * as it was.
     */
    public class ServerModes {
        public static final int DEVELOPMENT = 0;
        public static final int PRODUCTION = 1;
        public static final int STAGING = 2;
        public static final int VIRTUALBOX = 3;
    }

    /**
     * Values compared against the integer "status" field of each reply, and in a few places
     * against "errorcode". A few follow HTTP meanings (200, 204, 401, 404, 500); the rest are
     * server-specific numbers. NO_CHANGE and EXTEND_PARKING_MAX_TIME have package access, unlike
     * the others.
     */
    public class StatusCodes {
        public static final int SUCCESS = 200;
        /**
         * Its meaning depends on the endpoint: getStrings routes it to onNoChange, while
         * scanGatedTicket routes it to onUnreadableBarcode.
         */
        static final int NO_CHANGE = 204;
        public static final int UNAUTHORIZED = 401;
        public static final int TRANSACTION_ERROR = 100;
        public static final int NO_PAYMENT_CARD = 101;
        public static final int INVALID_CARD = 103;
        public static final int DECLINED = 104;
        public static final int ZONECASH_PAYMENT_FAILURE = 105;
        public static final int FAMILY_WALLET_INSUFFICIENT_FUNDING = 106;
        public static final int CARD_NOT_ACCEPTED = 851;
        public static final int INTERNAL_SERVER_ERROR = 500;
        public static final int ZONE_LOCKOUT = 310;
        public static final int SPACE_LOCKOUT = 311;
        public static final int NOT_FOUND = 404;
        public static final int INVALID_SPACE = 301;
        /**
         * getParkerStatus does not treat this as a failure: it still parses the reply and calls
         * onRedirect. getZoneCashOffers accepts it alongside SUCCESS.
         */
        public static final int NO_ACTIVE_PARKING = 302;
        public static final int INVALID_PARKING_SESSION = 303;
        /**
         * getRateShortcuts sends replies with this status to its onDuplicate callback when one is
         * supplied.
         */
        static final int EXTEND_PARKING_MAX_TIME = 305;
        public static final int MIN_PARK_TIME_ERROR = 306;
        public static final int MAX_PARK_TIME_ERROR = 307;
        public static final int REPARK_SPACE_TIME = 308;
        public static final int REPARK_ZONE_TIME = 313;
        public static final int BLACKLISTED_PARKER = 815;
        public static final int NOT_ENOUGH_BALANCE = 812;
        public static final int QUOTED_PRICES_EXPIRED = 813;
        public static final int EXTEND_PARKING_ERROR = 700;
        public static final int EMAIL_ADDRESS_NOT_FOUND = 706;
        public static final int PAYPAL_ACTIVE_SESSION_ERROR = 853;
        public static final int FAMILYACCOUNT_MEMBER_ALREADY_EXISTS = 858;
        public static final int FAMILYACCOUNT_INVITE_ALREADY_EXISTS = 859;
        public static final int FAMILYACCOUNT_INVALID_CONTACT_INFO = 860;
        public static final int E_FAMILYACCOUNT_GROUP_OWNER_INVITE_ERROR = 861;
        /**
         * In this class it is only ever checked in the "errorcode" field of a reply whose status
         * is UNAUTHORIZED. The handling differs per method: a separate callback in
         * requestVerificationCode, a dialog then onFailure in verifyPin, and a dialog then logout
         * in getParkerStatus and zoneCheck.
         */
        public static final int E_FLEET_MEMBERSHIP_REQUIRED = 866;
        public static final int CANNOT_UPDATE_SESSION_ACTIVE = 205;
        public static final int ZONECASH_AUTO_RECHARGE_DISABLED = 217;
        public static final int INSUFFICIENT_VALIDATION_AMOUNT_FOR_EXTENSION = 863;
        public static final int INSUFFICIENT_BALANCE_RECHARGE_DISABLED = 507;
        public static final int STOP_PARKING_DENIED = 854;
    }

    /**
     * Key names for request parameters and reply fields. org.json lookups are case-sensitive and
     * the server's keys are not uniform, so each string must stay exactly as written. Several
     * constants share one string: STATE, STATE_ABBREVIATION and MAILING_ADDRESS_STATE_ABBR are all
     * "stateabbreviation", and ID and VEHICLE_ID are both "id". Changing one member of such a
     * group leaves the others untouched.
     */
    public class JSONKeys {
        public static final String DATA = "data";

        public static final String STATE = "stateabbreviation";
        public static final String STATE_ABBREVIATION = "stateabbreviation";
        public static final String LICENSE_PLATE_NUMBER = "licenseplatenumber";
        public static final String SPACE_NUMBER = "spacenumber";
        public static final String PHONENUMBER = "phonenumber";
        public static final String PHONE_PREFIX = "phoneprefix";
        public static final String FIRST_NAME = "firstname";
        public static final String FIRST_NAME_SNAKE = "first_name";
        public static final String LAST_NAME = "lastname";
        public static final String LAST_NAME_SNAKE = "last_name";
        public static final String EMAILADDRESS = "emailaddress";
        /**
         * This short key differs from EMAILADDRESS and Profile.EMAIL, which are both
         * "emailaddress". requestVerificationCode and verifyCode read and send this short form.
         * saveParker, saveFacebookParker, linkFbToParker and parkerDispute send the long one.
         */
        public static final String EMAIL = "email";
        public static final String ENABLED = "enabled";
        public static final String HAS_PIN = "haspin";
        public static final String SHOW_POWERED_BY_PASSPORT_LOGO = "showpoweredbypassportlogo";
        public static final String PHONETYPE_ID = "phonetype_id";
        public static final String EMAILTYPE_ID = "emailtype_id";

        public static final String ZONENUMBER = "zonenumber";
        public static final String ZONEID = "zoneid";
        public static final String ZONE_DISPLAY_FIELD = "zonedisplayfield";
        public static final String ZONE_TYPE = "zonetype";
        public static final String OWNED = "owned";
        public static final String ID = "id";
        public static final String REQUIRED = "required";
        /**
         * Same string as RATE further down.
         */
        public static final String DISCOUNT_RATE = "rate";
        public static final String ZONE_TYPE_ID = "zonetype_id";


        public static final String MESSAGE = "message";

        public static final String LPN = "lpn";
        public static final String PARKERPAYPAL_ID = "parkerpaypal_id";

        public static final String ERROR = "error";
        public static final String ERROR_CODE = "errorcode";
        public static final String STATUS = "status";
        public static final String PARKER_ENTRY_ID = "parkerentryid";
        public static final String PENDING = "pending";
        public static final String PARKER_ID = "parkerid";
        public static final String CARD_HASH = "cardhash";
        public static final String CARD_DETAILS = "cardDetails";
        public static final String NEW_CARD_OK = "newCardOk";
        public static final String REFILL_AMT_IN_CENTS = "refillamountincents";
        public static final String REFILL_AMT = "refillamount";
        public static final String CONVENIENCE_FEE_THRESHOLD_MINUTES = "conveniencefeethresholdinmins";
        public static final String BUY_AMOUNT = "buyamount";
        public static final String BUY_AMOUNT_IN_CENTS = "buyamountincents";
        public static final String ENCRYPTEDSESSION = "encryptedsession";
        public static final String FB_LOGIN_ENABLED = "fbloginenabled";
        public static final String EMAIL_LOGIN_ENABLED = "emailloginenabled";
        public static final String PHONE_LOGIN_ENABLED = "phoneloginenabled";
        public static final String HAS_PHONE_NUMBER = "hasphonenumber";
        public static final String SERVER_TIME = "servertime";
        public static final String TERMS_URL = "termsurl";
        public static final String PRIVACY_URL = "privacyurl";
        public static final String FAQ_URL = "faqurl";
        public static final String VALIDATION = "validation";
        public static final String VALIDATION_ENABLED = "validationenabled";
        public static final String PUBNUB_PUBLISHKEY = "pubnub_publishkey";
        public static final String PUBNUB_SUBSCRIBEKEY = "pubnub_subscribekey";
        public static final String CHAT_ENABLED = "chatenabled";
        public static final String CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS = "chat_support_noresponse_timeout_in_secs";
        public static final String GET_DIRECTIONS_ENABLED = "getdirectionsenabled";
        public static final String MAX_AMT_IN_CENTS = "maxamountincents";
        public static final String MIN_AMT_IN_CENTS = "minamountincents";
        public static final String CVV_ENABLED = "mobilepay_cvvenabled";
        public static final String ZIP_ENABLED = "mobilepay_zipenabled";

        public static final String LICENSEPLATE_STATE_ENABLED = "licenseplatestateenabled";
        public static final String LPN_HELP_OVERLAY_ENABLED = "lpn_help_overlay_enabled";
        public static final String CARDS = "cards";
        public static final String CARD_TYPE = "cardtype";
        public static final String CARD_TAIL = "tail";
        public static final String CARD_RANK = "rank";
        public static final String CARD_ID = "cardid";
        public static final String CARD_EXP_MONTH = "expmonth";
        public static final String CARD_EXP_YEAR = "expyear";
        public static final String ACCEPTED_CARD_TYPES = "acceptedcardtypes";
        public static final String MULTITICKET = "multiticket";

        public static final String PAYMENT_METHODS = "paymentmethods";
        public static final String SESSION_PARKER_KEY = "ppsessiondata";
        public static final String VERIFIED_PARKER_KEY = "ppverifiedparker";
        public static final String ZONE_CASH_ENABLED = "zonecashenabled";
        public static final String ZONECASH_RECHARGED_REQUIRED = "zonecashrechargerequired";
        public static final String FAMILY_ZONECASH = "familyzonecash";
        public static final String CARD_BILLING_ENABLED = "cardbillingenabled";
        public static final String FORCED_AUTO_RECHARGE = "forcedautorecharge";
        public static final String VALIDATION_BILLING_ENABLED = "validationbillingenabled";
        public static final String WALLET_FUNDING_PAYPAL_ENABLED = "walletfundingpaypalenabled";
        public static final String WALLET_FUNDING_CC_ENABLED = "walletfundingccenabled";
        public static final String EMAIL_RECEIPT = "enablereceipt";
        public static final String SMS_OFFERS_ENABLED = "smsoffersenabled";
        public static final String ANDROID_APP_STORE_URL = "androidappstoreurl";
        public static final String DOMAINNAME = "domainname";
        public static final String AUTOREFILL = "autorefill";
        public static final String RECHARGE_THRESHOLD = "rechargethreshold";
        public static final String AUTORECHARGE_THRESHOLD = "rechargethresholdincents";
        public static final String CHARGE_AMT_IN_CENTS = "chargeamountincents";
        public static final String BALANCE_IN_CENTS = "balanceincents";
        public static final String INCREMENT_AMT_IN_CENTS = "incrementamountincents";
        public static final String CREDIT_AMT_IN_CENTS = "creditamountincents";
        public static final String AMOUNTINCENTS = "amountincents";
        public static final String CARD = "card";
        public static final String MANUAL_RECHARGE_ENABLED = "manualrechargeenabled";

        public static final String DISCOUNT_TYPE = "type_name";
        public static final String DISCOUNT_DETAILS = "discount_details";
        /**
         * The value does not follow the name. DESCRIPTION holds "offer_description", whereas
         * OFFER_DESCRIPTION and PLACE_DESCRIPTION below both hold plain "description", so choose
         * by value.
         */
        public static final String DESCRIPTION = "offer_description";
        public static final String VALID_FROM = "valid_from";
        public static final String VALID_TO = "valid_to";
        public static final String VISIBLE = "visible";
        public static final String FARENAME = "farename";
        public static final String EXTERNAL_DESCRIPTION = "externaldescription";
        public static final String TICKET = "ticket";
        public static final String ENTRY_INFO = "entryinfo";

        public static final String PARKOPEDIA_ID = "parkopedia_id";
        public static final String ENTRY_EXIT_TYPE = "entryexittype";
        public static final String LOCKOUT_TITLE = "lockouttitle";
        public static final String LOCKOUT_MESSAGE = "lockoutmessage";
        public static final String ANDROID_MINVERSION = "android_minversion";
        public static final String BACKGROUNDCOLOR = "backgroundcolor";
        public static final String ENABLE_REMINDERS = "enablereminders";
        public static final String ENABLE_VALIDATION = "enablevalidation";
        public static final String ENABLE_STOP_PARKING = "enablestopparking";
        public static final String SEND_REMINDER = "sendreminder";
        public static final String DUPLICATE = "duplicate";
        public static final String COMMAND = "command";
        public static final String TIME_TO_LOGOFF_IN_SECS = "timetologoffinsecs";
        /**
         * These values and the four that follow use mixed case ("mintimeInSeconds",
         * "permitOptions"), unlike most keys here. The exact casing is required for a
         * case-sensitive lookup to match.
         */
        public static final String MIN_TIME_IN_SECONDS = "mintimeInSeconds";
        public static final String MAX_TIME_IN_SECONDS = "maxtimeInSeconds";
        public static final String INCREMENTAL_MINUTES = "incrementalMinutes";
        public static final String DEFAULT_PICKER_DURATION = "defaulttimeInMinutes";
        /**
         * Differs from PERMIT_OPTIONS_ZONE ("permitoptions") only in letter case, so the two
         * address different fields.
         */
        public static final String PERMIT_OPTIONS = "permitOptions";

        public static final String GATED_PARKONECT = "gated_parking";

        public static final String SINGLE_SPACE_NUMBER = "singlespacenumber";
        public static final String DUPLICATE_SESSION = "duplicatesession";
        public static final String PAYPAL_APPROVED = "paypalapproved";
        public static final String ZONECASHID = "zonecash_id";
        public static final String ZONE_CASH = "zonecash";
        public static final String BALANCE = "balance";
        public static final String NEW_BALANCE = "newbalance";
        public static final String TYPE = "type";
        public static final String BYPASS_ID = "bypassid";
        public static final String ENTRY_TIME = "entrytime";
        public static final String ENTRY_TIME_UTC = "entrytime_utc";

        public static final String END_TIME = "endtime";
        public static final String END_TIME_UTC = "endtime_utc";
        public static final String START_TIME = "starttime";
        public static final String START_TIME_UTC = "starttime_utc";
        public static final String LOCATION = "location";
        public static final String FASTPASS_ENABLED = "fastpass_enabled";

        public static final String HISTORY_CONFIRMATION_ITEMS = "historydetailitems";
        public static final String SUB_ITEMS_ITEMS = "items";
        public static final String SUB_ITEMS_NAME = "name";
        public static final String HISTORY_SUB_ITEMS = "historysubitems";
        /**
         * "id" here is the same string as ID, and VEHICLE_LPN further down repeats LPN. The
         * vehicle-prefixed names group keys by use; they do not select different fields.
         */
        public static final String VEHICLE_ID = "id";
        public static final String VEHICLE_STATE_ABBR = "abbreviation";
        public static final String PLACE_ID = "place_id";
        public static final String PLACE_DESCRIPTION = "description";
        public static final String RATE = "rate";
        public static final String RATE_IN_CENTS = "rateincents";
        public static final String CHARGE_AMT = "chargeamount";
        public static final String CURRENT_LOCKOUTS = "currentlockouts";
        public static final String CURRENT_NOTIFICATIONS = "currentnotifications";
        public static final String STRING_KEY = "string_key";
        public static final String DISPLAY_MESSAGE = "display_message";
        /**
         * Same string as EMAILADDRESS.
         */
        public static final String EMAIL_ADDRESS = "emailaddress";
        public static final String ZONE_DATA = "zone_data";
        public static final String ZONE_CASH_OFFERS = "zonecashoffers";
        public static final String ZONE_SMS_OFFERS_ENABLED = "sms_offers_enabled";
        public static final String CONV_FEE_IN_CENTS = "conveniencefeeincents";
        public static final String ENABLE_IN_APP = "enable_in_app";
        public static final String CONFIRMATION_ITEMS = "confirmationitems";
        public static final String CONFIRMATION_ITEMS_LABEL = "namelabel";
        public static final String CONFIRMATION_ITEMS_VALUE = "namevalue";
        public static final String PARENT_ZONE_NAME = "parentzonename";
        public static final String FULL_NAME = "fulldisplaydetails";
        public static final String ACTIVE = "active";
        public static final String ENTRY_ID = "entryid";
        public static final String TOTALRATEINCENTS = "totalrateincents";
        public static final String FORMATTED_TOTALFEEINCENTS = "formatted_totalfeeincents";
        public static final String QUOTED_LOCALTIME = "quotedlocaltime";
        public static final String ZONE_PARENT_NUMBER = "zoneparentnumber";
        public static final String ZONE_PARENT_NAME = "zoneparentname";
        public static final String TERM_URL = "term_url";
        public static final String HAS_CHILDREN = "haschildren";
        public static final String LETTER = "letter";
        public static final String ISO_CODE = "iso_code";
        public static final String DEFAULT_STATE = "default_state";

        public static final String REPARK_TIME = "reparktime";
        public static final String REPARK_TIME_IN_MINUTES = "reparktimeinmins";
        public static final String NUMBER_OF_TICKETS = "numberoftickets";

        public static final String ZONE_ID = "zone_id";
        public static final String IS_SINGLE_SPACE_ZONE = "issinglespacezone";
        public static final String PARKING_DURATION_IN_SECS = "parkingdurationinsecs";
        public static final String DISTANCE_IN_FEET = "distanceinfeet";
        public static final String ZONE_NAME = "zonename";
        public static final String LATITUDE = "latitude";
        public static final String LAT = "lat";
        public static final String LONGITUDE = "longitude";
        public static final String LNG = "lng";
        public static final String MOBILE_USE_FEE_IN_CENTS = "mobileusefeeincents";
        public static final String CONV_FEE_BREAK_BASED_ON_THRESHOLD = "convfeebreakbasedonthreshold";
        public static final String QRTOKEN = "qrtoken";
        public static final String UPGRADE = "upgrade";
        public static final String MOBILE_FINDPARKING_ENABLED = "mobilefindparkingenabled";
        public static final String OPERATOR_DETAILS = "operator_details";
        public static final String OPERATOR_ID = "operator_id";
        public static final String APP_UUID = "app_uuid";
        public static final String OPERATOR_NAME = "operatorname";
        public static final String PARTNER_NAME = "partner_name";
        public static final String CURRENCY_CODE = "currency_iso_code";
        public static final String TERM = "term";
        public static final String HELP_NUMBER = "helpnumber";
        public static final String EXIT_TIME_UTC = "exittime_utc";
        public static final String EXIT_TIME = "exittime";
        public static final String RECENT_ZONES_LIMIT = "recent_zones_limit";
        public static final String RECENT_ZONES_TYPE = "recentzonestype";

        public static final String ALWAYS_PLAY_REMINDER_SOUND = "always_play_reminder_sound";
        public static final String REMINDER_IN_MINUTES = "reminderinminutes";
        public static final String CALL_ENABLED = "enable_call_support";

        public static final String ALPHANUMERIC_ZONES = "alphanumeric_zones";
        public static final String ALPHANUMERIC_SPACES = "alphanumeric_spaces";

        public static final String PROFILE_SETTINGS = "profileSettings";
        public static final String EXTENSIONS_ENABLED = "extensions_enabled";
        public static final String VEHICLES_ENABLED = "vehicles_enabled";
        public static final String SINGLE_RATE_FORWARD_ENABLED = "enable_forward_for_single_rate";
        public static final String FINDPARKING_MAP_GROUPING = "findparking_map_grouping";
        public static final String CARD_SCAN_ENABLED = "card_scan_enabled";
        /**
         * Lower-case twin of PERMIT_OPTIONS; the two keys are distinct in a JSON object.
         */
        public static final String PERMIT_OPTIONS_ZONE = "permitoptions";
        public static final String SIDEMENU_LINKS = "sideMenuLinks";
        public static final String SAVE_CARD_ENABLED = "mobilepay_savecard";
        public static final String TOKENS = "tokens";
        public static final String COLOR = "color";
        public static final String COUNTRIES_IN_LPN_ENTRY_STATESELECT = "countriesInLPNentryStateSelect";
        public static final String SUBDOMAIN = "subdomain";
        public static final String CURRENCY_SYMBOL = "currency_symbol";
        public static final String PARKING_ENABLED = "parking_enabled";

        public static final String VERIFICATION_DESCRIPTION = "verification_description";
        public static final String VERIFICATION_TYPE_LOGO = "vt_logo";
        public static final String ELIGIBILITY_VERIFICATION_ID = "verification_id";
        public static final String ELIGIBILITY_IDENTIFIER = "identifier";

        public static final String VALIDATION_MERCHANT_LIST_ENABLED = "validation_merchant_list_enabled";

        public static final String WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD = "whitelabel_zonecash_only_payment_method";

        public static final String ZONE_MOBILE = "mobile";
        public static final String CONDITION_URL = "condition_url";

        public static final String MAX_BUYABLE = "max_buyable";
        public static final String INVITES = "invites";
        public static final String INSUFFICIENTVALIDATIONFUNDS = "insufficientvalidationfunds";
        public static final String HIDE_ZONE_INFO_OPTIONS = "hide_zone_info_options";
        public static final String ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY = "zone_info_button_should_launch_activity";
        public static final String WHITELABEL_DISABLE_CARD_FRIENDLY_NAME = "whitelabel_disable_card_friendly_name";
        public static final String WHITELABEL_CARDHOLDER_NAME_ENABLED = "whitelabel_cardholder_name_enabled";
        public static final String WHITELABEL_CARDHOLDER_EMAIL_ENABLED = "whitelabel_cardholder_email_enabled";
        public static final String WHITELABEL_ZONECASH_ONLY_SIGNUP = "whitelabel_zonecash_only_signup";
        public static final String ZONE_ENTRY_ALTERNATIVE_IMAGE_PERSISTENT = "zone_entry_alternative_image_persistent";

        public static final String TRANSIT_DEEPLINK_ANDROID = "transit_deeplink_android";
        public static final String TRANSIT_DEEPLINK_ALIAS = "transit_deeplink_alias";
        public static final String TRANSIT_DEEPLINK_ANDROID_PLAYSTORE_URL = "transit_deeplink_android_playstore_url";

        public static final String VIOLATIONS = "violations";
        public static final String ELIGIBILITY_SIGNUP_INSTRUCTION = "signup_instruction";

        public static final String GRACE_TIME_IN_SECS = "zonegracetimeinsecs";
        public static final String MAX_PARKING_TIME_IN_SECS = "maxparkingtimeinsecs";
        public static final String USED_BY = "used_by";
        public static final String RECORD_TYPE = "record_type";
        public static final String FORMATED_ENTRYTIME = "formatted_entrytime";
        public static final String VALUE = "value";
        public static final String VALUE_IN_SECONDS = "valueinseconds";
        public static final String FORMATTED = "formatted";
        public static final String VALUE_IN_CENTS = "valueincents";

        public static final String CONTACT_INFO = "contact_info";

        public static final String ADDITIONAL_INFO_ITEMS = "additionalinfoitems";
        public static final String CARD_TYPES = "cardTypes";
        public static final String CHAT_SUPPORT_DEFAULT_CHANNEL = "chatsupport_default_channel";
        public static final String CITY = "city";
        public static final String CREDIT_AMT = "creditamount";
        public static final String CURRENT_FEE_IN_CENTS = "currentfeeincents";
        public static final String CURRENT_LOCKOUT_MESSAGE = "lockout_message";
        public static final String CURRENT_LOCKOUT_TITLE = "lockout_title";
        public static final String ELIGIBILITY_DEFAULT_VALUE = "default";
        public static final String FACEBOOK_ID = "fb_id";
        public static final String FAMILY_ACCOUNTS = "familyaccounts";
        public static final String FAMILY_ACCOUNT_ID = "familyaccount_id";
        public static final String FAMILY_ACCOUNT_NAME = "familyaccount_name";
        public static final String FAMILY_BILLING = "familyaccountbillingenabled";
        public static final String FARE_ID = "fare_id";
        public static final String FAST_PASS_ENABLED = "fast_pass_enabled";
        public static final String FREEFORM_INFO = "freeform_info";
        public static final String GEOMETRY = "geometry";
        public static final String INCENTS = "incents";
        public static final String INTERNAL_DESCRIPTION = "internaldescription";
        public static final String LABEL = "label";
        public static final String MAC = "mac";
        /**
         * The mailing-address keys are plain server names. MAILING_ADDRESS_CITY equals CITY and
         * MAILING_ADDRESS_STATE_ABBR equals STATE, while the Profile keys below use a separate
         * "paddress" prefix for what looks like the same data.
         */
        public static final String MAILING_ADDRESS_2 = "address2";
        public static final String MAILING_ADDRESS_CITY = "city";
        public static final String MAILING_ADDRESS_COUNTRY = "country_abbreviation";
        public static final String MAILING_ADDRESS_STATE_ABBR = "stateabbreviation";
        public static final String MAILING_ADDRESS_STREET = "address";
        public static final String MAILING_ADDRESS_ZIP = "zipcode";
        public static final String MEMBER = "member";
        public static final String MIN_PARKING_TIME_MINUTES = "minparkingtimeinmins";
        /**
         * "name" is shared with OFFER_NAME, VEHICLE_NAME and SUB_ITEMS_NAME.
         */
        public static final String NAME = "name";
        /**
         * "number" is shared with ZONE_NUMBER, and neither is ZONENUMBER ("zonenumber"), which is
         * the key the zone request methods here actually send.
         */
        public static final String NUMBER = "number";
        public static final String OCCUPANCY_INPUTMETHOD_ID = "occupancy_inputmethod_id";
        public static final String OFFER = "offer";
        public static final String OFFER_DESCRIPTION = "description";
        public static final String OFFER_NAME = "name";
        public static final String OFFER_OPTIONS = "offeroptions";
        public static final String OFFER_TYPE_ID = "offertype_id";
        public static final String OPERATOR_SETTINGS = "operator_settings";
        public static final String OPTIONS = "options";
        public static final String OWNER_ID = "owner_id";
        public static final String PARENT_ZONE_NUMBER = "parentzonenumber";
        public static final String PARKER_HELP_NUMBER = "parkerhelpnumber";
        public static final String PARKING_APP_CITATION_PAYMENTS_ENABLED = "parking_app_citation_payments_enabled";
        public static final String PAYPAL_ENABLED = "paypalenabled";
        public static final String PENDING_VIOLATION_MESSAGE = "pendingViolationMessage";
        public static final String REASON_CLIENT = "reasonclient";
        public static final String REASON_CLIENT_MSG = "reasonclientmsg";
        public static final String REASON_CLIENT_TITLE = "reasonclienttitle";
        public static final String RECENT_ZONES = "recent_zones";
        public static final String REMOVED = "removed";
        public static final String SESSIONS = "sessions";
        public static final String TRANSACTION_DATE = "transactiondate";
        public static final String VALIDATED_AMOUNT_IN_CENTS = "validatedamountincents";
        public static final String VEHICLES = "vehicles";
        public static final String VEHICLE_LPN = "lpn";
        public static final String VEHICLE_NAME = "name";
        public static final String VEHICLE_STATE = "state";
        public static final String VEHICLE_TYPE_ID = "vehicle_type_id";
        public static final String WALLET_ID = "wallet_id";
        /**
         * Holds "number", not "zonenumber". Requests in this class send ZONENUMBER instead.
         */
        public static final String ZONE_NUMBER = "number";
        public static final String ZONE_SEARCH_FOCUS_ON_MAP = "zonesearchfocusonmap";

        /**
         * Field names that updateAccountInfo forwards unchanged. The caller's map must already use
         * these exact keys, unlike most methods here, which rename camel-case caller keys. The
         * address keys carry a "paddress" prefix, and EMAIL is the long "emailaddress" form.
         */
        public class Profile {
            public static final String FIRST_NAME = "firstname";
            public static final String LAST_NAME = "lastname";
            public static final String EMAIL = "emailaddress";
            public static final String PHONE = "phonenumber";
            public static final String ADDR1 = "paddress";
            public static final String ADDR2 = "paddress2";
            public static final String CITY = "paddresscity";
            public static final String COUNTRY = "paddresscountry";
            public static final String STATE = "paddressstateabbreviation";
            public static final String ZIP = "paddresszip";
        }

        /**
         * Grouped with the NONSTANDARD_ATTRIBUTES key itself. MESSAGE has the same value as
         * JSONKeys.MESSAGE, so the two are interchangeable in lookups.
         */
        public class NonstandardZoneAttributes {
            public static final String CATEGORY_NAME = "category_name";
            public static final String MESSAGE = "message";
            public static final String NONSTANDARD_ATTRIBUTES = "nonstandard_attributes";
            public static final String OVERRIDE_COLOR = "override_color";
        }

        public class Availability {
            public static final String SPACES = "spaces";
            public static final String AVAILABILITY = "availability";
            public static final String AVAILABLE_SPACES = "available_spaces";
            public static final String OCCUPIED_SPACES = "occupied_spaces";
            public static final String TOTAL_SPACES = "total_spaces";
            public static final String PAID = "paid";
            public static final String ICON = "icon";
        }
    }

    /**
     * Exact brand strings. AMEX is written as one word without a space.
     */
    public class CardTypes {
        public static final String VISA = "Visa";
        public static final String DISCOVER = "Discover";
        public static final String AMEX = "AmericanExpress";
        public static final String MASTERCARD = "Mastercard";
    }

    /**
     * Formats entry and exit times for startParking and startParkingByDateTime as a four-digit
     * year, month and day, then 24-hour time to the second. No time zone is set, so it uses the
     * device's default zone. Locale.US keeps the digits ASCII whatever the user's locale is. This
     * single instance is used by every call of both methods.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Fallback for the AppData key "STAGING_BUILD_NUMBER" in setServerMode's STAGING branch.
     */
    private static final String stagingBuildNumber = "";

    /**
     * Fallback for the AppData key "VIRTUAL_BOX_URL" in setServerMode's VIRTUALBOX branch.
     */
    private static final String virtualBoxUrl = "";

    /**
     * Set by setServerMode from string resources. Each request method reads these when it is
     * called, so calls made before setServerMode use whatever the fields hold at that time.
     */
    private static String API_BASE_URL = "";
    /**
     * Written only by setCitationApiBase, never by setServerMode. The citation methods at the end
     * of the class therefore depend on that separate call, whatever the server mode is.
     */
    private static String PAY_CITATION_BASE_URL = "";
    private static String CARDSTORE_API_URL = "";
    private static String PAYPAL_URL = "";
    private static String OUR_DOMAIN = "";
    private static String PLOGBACK_URL = "";

    /**
     * Script names placed between PAY_CITATION_BASE_URL and the endpoint name. getRmcPayStrings
     * and getRmcPayStates use the base index and searchForViolations uses the violation index; in
     * each case a slash follows and the endpoint is passed as the path.
     */
    private static final String RMCPAY_BASE_INDEX = "index.php";
    private static final String RMCPAY_VIOLATION_INDEX = "violation_index.php";

    /**
     * Reflects the stored mode only after setServerMode has copied it from AppData.
     */
    public static int getServerMode()
    {
        return SERVER_MODE;
    }

    public static String getApiBaseUrl()
    {
        return API_BASE_URL;
    }

    public static String getOurDomain() { return OUR_DOMAIN; }

    public static String getPaypalUrl() { return PAYPAL_URL; }

    public static String getPlogbackUrl() { return PLOGBACK_URL; }

    /**
     * Builds PAY_CITATION_BASE_URL from the https prefix, then the white-label subdomain plus a
     * dot, then the domain resource, then "/api/". The domain always comes from the production
     * resource, whatever SERVER_MODE says. For example, a subdomain "abc" puts "abc." directly
     * before the domain.
     */
    public static void setCitationApiBase() {
        final String prefix = "https://";
        String subdomain = "", domain = appContext.getString(R.string.prod_rmc_domain);

        // The subdomain and its dot are added only when the subdomain is non-empty. Without this
        // check the host would start with a bare dot.
        if (!"".equals(Whitelabel.getRmcSubDomain())) {
            subdomain = Whitelabel.getRmcSubDomain() + ".";
        }

        PAY_CITATION_BASE_URL = prefix + subdomain + domain + "/api/";
    }

    /**
     * Reloads SERVER_MODE from AppData, using the current field as the default, so with nothing
     * stored it stays PRODUCTION (1) and loads the production resources. Each case then overwrites
     * all five fields: API, card store, paypal, domain and log URLs. PAY_CITATION_BASE_URL is left
     * alone. Requests already started keep the base they were handed.
     */
    public static void setServerMode()
    {
        PLog.i("-----", "Set server mode called");
        // An unknown stored value, say 7, matches no case below. SERVER_MODE becomes 7 while the
        // URL fields keep their previous values.
        SERVER_MODE = AppData.getInt("SERVER_MODE", SERVER_MODE);
        switch(SERVER_MODE)
        {
            case ServerModes.DEVELOPMENT: {
                API_BASE_URL = appContext.getString(R.string.dev_api_base_url);
                CARDSTORE_API_URL = appContext.getString(R.string.dev_cardstore_api_url);
                PAYPAL_URL = appContext.getString(R.string.dev_paypal_url);
                OUR_DOMAIN = appContext.getString(R.string.dev_our_domain);
                PLOGBACK_URL = appContext.getString(R.string.dev_plogback_url);
                break;
            }
            case ServerModes.PRODUCTION: {
                API_BASE_URL = appContext.getString(R.string.prod_api_base_url);
                CARDSTORE_API_URL = appContext.getString(R.string.prod_cardstore_api_url);
                PAYPAL_URL = appContext.getString(R.string.prod_paypal_url);
                OUR_DOMAIN = appContext.getString(R.string.prod_our_domain);
                PLOGBACK_URL = appContext.getString(R.string.prod_plogback_url);
                break;
            }
            case ServerModes.STAGING: {
                API_BASE_URL = appContext.getString(R.string.staging_api_base_url);
                // The staging resource holds a literal STAGING_BUILD_NUMBER token, which is
                // swapped for the build number stored in AppData, so one resource serves every
                // staging build. If the token is absent, replace returns the string unchanged.
                API_BASE_URL = API_BASE_URL.replace("STAGING_BUILD_NUMBER", AppData.getString("STAGING_BUILD_NUMBER", stagingBuildNumber));
                // In this mode only API_BASE_URL and PLOGBACK_URL get the build-number
                // substitution. The card store, paypal and domain resources are used as written.
                CARDSTORE_API_URL = appContext.getString(R.string.staging_cardstore_api_url);
                PAYPAL_URL = appContext.getString(R.string.staging_paypal_url);
                OUR_DOMAIN = appContext.getString(R.string.staging_our_domain);
                PLOGBACK_URL = appContext.getString(R.string.staging_plogback_url);
                PLOGBACK_URL = PLOGBACK_URL.replace("STAGING_BUILD_NUMBER", AppData.getString("STAGING_BUILD_NUMBER", stagingBuildNumber));
                break;
            }
            case ServerModes.VIRTUALBOX: {
                API_BASE_URL = appContext.getString(R.string.vbox_api_base_url);
                API_BASE_URL = API_BASE_URL.replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                CARDSTORE_API_URL = appContext.getString(R.string.vbox_cardstore_api_url);
                CARDSTORE_API_URL = CARDSTORE_API_URL.replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                PAYPAL_URL = appContext.getString(R.string.vbox_paypal_url);
                PAYPAL_URL = PAYPAL_URL.replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                OUR_DOMAIN = appContext.getString(R.string.vbox_our_domain);
                OUR_DOMAIN = OUR_DOMAIN.replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                PLOGBACK_URL = appContext.getString(R.string.vbox_plogback_url);
                PLOGBACK_URL = PLOGBACK_URL.replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                break;
            }
        }
        PLog.i("-----", "Server URL set: " + API_BASE_URL);
    }

    /**
     * Shortest form: sends no parameters and keeps the secure and encrypted defaults of the next
     * overload.
     */
    private static void getJSONWithPath(String baseUrl, String path, final JSONCallback onSuccess, final JSONCallback onError) {
        getJSONWithPath(baseUrl, path, new HashMap<String, String>(), onSuccess, onError);
    }

    /**
     * Fixes secure and encrypted to true, the settings most endpoints use. Only the methods that
     * call the full overload directly with false skip encryption or the secure flag.
     */
    private static void getJSONWithPath(String baseUrl, String path, HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onError)
    {
        getJSONWithPath(baseUrl, path, true, true, params, onSuccess, onError);
    }

    /**
     * Starts one request on a new thread and returns at once. Without a network it shows an error
     * whose action opens NoConnectionActivity, and neither callback runs. Otherwise it posts
     * onSuccess with the parsed reply to the main thread. Any exception from building, sending or
     * parsing posts onError(null) instead, or the generic API error message when onError is null.
     */
    private static void getJSONWithPath(final String baseUrl, final String path, final boolean secure, final boolean encrypted, final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onError)
    {
        new Thread(() -> {
            // A Handler on the main looper, so every callback below runs on the UI thread rather
            // than on this worker.
            Handler mainThread = new Handler(Looper.getMainLooper());

            if(!MobileApp.isConnectedToNetwork()) {
                ViewUtils.hideCurrentActivitySpinner();
                // No callback fires on this branch, so a caller waiting for either one gets no
                // completion signal for this request.
                mainThread.post(() -> ViewUtils.showApiErrorMessage(null, () -> Router.go(NoConnectionActivity.class)));
            }
            else {
                try {
                    RestService service = new RestService(baseUrl, path, secure);
                    service.addParams(params);

                    // The encrypted flag chooses execute or executeUnencrypted. storeCard,
                    // zoneCheck, getFavoriteZones and the three citation methods pass false.
                    if (encrypted)
                        service.execute();
                    else
                        service.executeUnencrypted();

                    // a top-level JSON array is wrapped under "data"
                    final JSONObject response;
                    // Only the first character is checked, so text with leading whitespace before
                    // "[" goes to the JSONObject constructor, which throws and takes the onError
                    // path. A wrapped array reply has no "status" key, so the status-checking
                    // lambdas throw and report failure. Only getFavoriteZones, which passes its
                    // callbacks straight through, can receive one.
                    if(service.getResponse().startsWith("[")) {
                        response = new JSONObject();
                        response.put("data", new JSONArray(service.getResponse()));
                    } else
                        response = new JSONObject(service.getResponse());
                    // A null onSuccess is allowed; the parsed reply is then dropped.
                    if(onSuccess != null)
                        mainThread.post(() -> onSuccess.call(response));
                }
                catch (Exception e) {
                    e.printStackTrace();

                    // onError always receives null here, and each method's own JSONException
                    // handler passes null as well, so error callbacks must accept a null response.
                    if(onError != null)
                        mainThread.post(() -> onError.call(null));
                    else
                        mainThread.post(ViewUtils::showApiErrorMessage);
                }
            }
        }).start();
    }

    /**
     * Forwards a status-200 reply to onSuccess and any other status to onError along with the
     * reply. A reply without an integer "status" reaches onError as null, exactly like a transport
     * failure. Most callback methods below follow this same split.
     */
    public static void getServerTime(final JSONCallback onSuccess, final JSONCallback onError) {
        getJSONWithPath(API_BASE_URL, "servertime", response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);

                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onError.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onError.call(null);
            }
        }, onError);
    }

    /**
     * Four outcomes: status 200 goes to onSuccess, the fleet-membership 401 goes to
     * onMissingPhoneNumber, and everything else, including transport failures, goes to onFailure.
     */
    public static void requestVerificationCode(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onMissingPhoneNumber, final JSONCallback onFailure) {
        // The map is built here on the caller's thread, before any worker starts, so a null params
        // throws straight to the caller. The caller keys phoneNumber and phonePrefix are renamed
        // to phonenumber and prefix, email is copied as is, and type is always sent, with a null
        // value when absent.
        getJSONWithPath(API_BASE_URL, "requestverificationcode3", new HashMap<String, String>() {{
            if (params.containsKey(JSONKeys.EMAIL)) {
                put(JSONKeys.EMAIL, params.get(JSONKeys.EMAIL));
            }

            if (params.containsKey("phoneNumber")) {
                put(JSONKeys.PHONENUMBER, params.get("phoneNumber"));
            }

            if (params.containsKey("phonePrefix")) {
                put("prefix", params.get("phonePrefix"));
            }

            put("type", params.get("type"));
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else if (status == PRestService.StatusCodes.UNAUTHORIZED && response.getInt(PRestService.JSONKeys.ERROR_CODE) == StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED) {
                    onMissingPhoneNumber.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Picks the endpoint by whether an email key is present. When both email and phoneNumber are
     * given, the email path wins and the phone number is not sent. A 404 status goes to
     * onWrongCode.
     */
    public static void verifyCode(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onWrongCode, final JSONCallback onFailure) {
        String path = params.containsKey(JSONKeys.EMAIL)
                ? "verifyemail2"
                : "verifyphonenumber3";

        getJSONWithPath(API_BASE_URL, path, new HashMap<String, String>() {{
            put("code", params.get("code"));

            // Email and phone are exclusive here, and the phone prefix is sent only together with
            // a phone number, never with an email.
            if (params.containsKey(JSONKeys.EMAIL)) {
                put(JSONKeys.EMAIL, params.get(JSONKeys.EMAIL));
            } else if (params.containsKey("phoneNumber")) {
                put(JSONKeys.PHONENUMBER, params.get("phoneNumber"));
                if (params.containsKey("phonePrefix")) {
                    put("prefix", params.get("phonePrefix"));
                }
            }
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else if (status == PRestService.StatusCodes.NOT_FOUND) {
                    onWrongCode.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Single-callback form. The same Runnable runs on status 200, on 302 and on failure, so the
     * caller learns only that the check finished, not how it ended. It does not run after a 401,
     * which logs out instead, nor when there is no network.
     */
    public static void getParkerStatus(final Runnable onSuccess) {
        getParkerStatus(onSuccess, onSuccess);
    }

    /**
     * Adapts the Runnables to JSONCallbacks by ignoring the response. onSuccessOrRedirect covers
     * both 200 and 302 because the overload it calls reuses its first callback as onRedirect.
     */
    private static void getParkerStatus(final Runnable onSuccessOrRedirect, final Runnable onFailure) {
        getParkerStatus(response -> onSuccessOrRedirect.run(), response -> onFailure.run());
    }

    /**
     * Passes onSuccess twice, so a no-active-parking reply (302) is delivered exactly like
     * success.
     */
    public static void getParkerStatus(final JSONCallback onSuccess, final JSONCallback onFailure) {
        getParkerStatus(onSuccess, onSuccess, onFailure);
    }

    /**
     * Asks for the parker's status with zone info and the device's phone details. Status 200 and
     * 302 both run Utils.parseParkerStatus before their callback, so whatever that parser stores
     * is current when the callback reads it. A 401 logs out, after a dialog for the
     * fleet-membership code, and calls no callback. Any other status goes to onFailure.
     */
    public static void getParkerStatus(final JSONCallback onSuccess, final JSONCallback onRedirect, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "parkerstatus2", new HashMap<String, String>() {{
            put("getzoneinfo", "1");
            put("phonedetailjson", ViewUtils.getPhoneDetails());
        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                switch (status) {
                    case StatusCodes.SUCCESS: {
                        Utils.parseParkerStatus(response);
                        onSuccess.call(response);
                        break;
                    }
                    case StatusCodes.UNAUTHORIZED: {
                        // As elsewhere, a 401 that lacks an integer errorcode throws here and
                        // lands in onFailure(null) instead of logging out.
                        if(response.getInt(JSONKeys.ERROR_CODE) == StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED) {
                            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.fleet_membership_required_dialog_title), Strings.get(R.string.fleet_membership_required_dialog_message), LoginUtils::logout);
                        } else {
                            LoginUtils.logout();
                        }

                        break;
                    }
                    case StatusCodes.NO_ACTIVE_PARKING: {
                        Utils.parseParkerStatus(response);
                        onRedirect.call(response);
                        break;
                    }
                    default: {

                        onFailure.call(response);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Sends the fixed values reporttype=5 and upperlimit=20, then applies the plain split: 200 to
     * onSuccess, anything else to onFailure.
     */
    public static void getParkerHistory(HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getparkerhistory", new HashMap<String, String>() {{
            put("reporttype", "5");
            put("upperlimit", "20");
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Sends disablesendreminder and verified, both "1", and always sends pinCode, as null when
     * missing. prefix, phone and emailAddress are added only when present, the last under the key
     * emailaddress.
     */
    public static void saveParker(HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "saveparker", new HashMap<String, String>() {{
            put("disablesendreminder", "1");
            put("verified", "1");
            put("pincode", params.get("pinCode"));

            if (params.containsKey("prefix")) {
                put("prefix", params.get("prefix"));
            }

            if (params.containsKey("phone")) {
                put("phone", params.get("phone"));
            }

            if (params.containsKey("emailAddress")) {
                put(JSONKeys.EMAILADDRESS, params.get("emailAddress"));
            }
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Uses the same saveparker endpoint as saveParker, but without the verified flag or a pin.
     * Every field is sent unconditionally, so a key missing from params goes out with a null
     * value. The phone details come from ViewUtils, not from params.
     */
    public static void saveFacebookParker(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "saveparker", new HashMap<String, String>() {{
            put("disablesendreminder", "1");
            put(JSONKeys.EMAILADDRESS, params.get("emailAddress"));
            put("facebookid", params.get("facebookId"));
            put(JSONKeys.FIRST_NAME, params.get("firstName"));
            put("gender", params.get("gender"));
            put(JSONKeys.LAST_NAME, params.get("lastName"));
            put("phonedetailjson", ViewUtils.getPhoneDetails());
            put("timezone", params.get("timezone"));
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }


    /**
     * Posts to the same endpoint as updateAccountInfo but sends only the new pin, plus
     * pinResetBypassId renamed to pinresetbypassid when the caller has one.
     */
    public static void updateParkerPin(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "updateaccountinfo", new HashMap<String, String>() {{
            put("pincode", params.get("pinCode"));
            if (params.containsKey("pinResetBypassId")) {
                put("pinresetbypassid", params.get("pinResetBypassId"));
            }
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * The contact info comes from the stored "PHONE_NUMBER" entry, not from params, and is "" when
     * nothing is stored. On the fleet-membership 401 a dialog is shown, and onFailure receives the
     * reply only when that dialog's action runs. Every other non-200 goes to onFailure at once.
     */
    public static void verifyPin(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "verifypin", new HashMap<String, String>() {{
            put("pincode", params.get("pinCode"));
            put("contactInfo", AppData.getString("PHONE_NUMBER", ""));
            put("phonedetailjson", ViewUtils.getPhoneDetails());
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else if (status == PRestService.StatusCodes.UNAUTHORIZED && response.getInt(PRestService.JSONKeys.ERROR_CODE) == StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED) {
                    ViewUtils.showApiErrorMessage(response, Strings.get(R.string.fleet_membership_required_dialog_title), Strings.get(R.string.fleet_membership_required_dialog_message), () -> onFailure.call(response));
                } else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Blocking call on the caller's thread with no result. Every exception, including a failed
     * request, is discarded, and the reply is never read, so the caller gets no signal either way.
     */
    public static void setUserNotifiedFamily(String id) {
        try {
            RestService service = new RestService(API_BASE_URL + "setparkerfamilyalertshown");
            service.addParam("family_id", id);

            service.execute();

        } catch (Exception e) {}
    }

    /**
     * Blocking request on the calling thread. SUCCESS means only that execute returned and the
     * reply parsed as a JSON object. A server-side error with a non-200 "status" still comes back
     * as SUCCESS and must be checked in presponse.response. Any exception, including a reply that
     * is a JSON array or not JSON at all, gives FAILURE with a null response.
     */
    public static PResponse createFamilyAccount(String walletName, String walletId, String contactEmail) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "createfamilyaccount");
            service.addParam(JSONKeys.FAMILY_ACCOUNT_NAME, walletName);
            service.addParam(JSONKeys.WALLET_ID, walletId);
            service.addParam("contactEmail", contactEmail);

            service.execute();

            // The status is set before parsing, but a parse exception overwrites it with FAILURE
            // in the catch block, so SUCCESS is never returned with a null response.
            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());

        } catch (Exception e) {
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;

        }

        return  presponse;
    }

    /**
     * Same blocking pattern. The id goes out under camel-case familyAccountId, not the
     * familyaccount_id key that sendFamilyAccountInvite and leaveFamily use.
     */
    public static PResponse deleteFamilyAccount(String familyId) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "deletefamilyaccount");
            service.addParam("familyAccountId", familyId);

            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());

        } catch (Exception e) {
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;

        }

        return  presponse;
    }

    /**
     * The recipient string is itself the contact info, and its shape decides whether a prefix is
     * sent with it. A null recipient throws on contains and returns FAILURE with a null response.
     */
    public static PResponse sendFamilyAccountInvite(String recipient, String familyAccountId, String inviteeName, String prefix) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "sendfamilyaccountinvite");
            service.addParam("invite_name", inviteeName);
            service.addParam("invite_contact_info", recipient);
            service.addParam("familyaccount_id", familyAccountId);

            // phone invites need a country prefix, e-mail invites don't
            if (!recipient.contains("@")) {
                // For example, a phone number such as "5550100" gets the prefix, while "a@b" does
                // not. The prefix value itself is not checked here.
                service.addParam("prefix", prefix);
            }

            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());

        } catch (Exception e) {
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;

        }

        return  presponse;
    }

    /**
     * Sends no parameters. The account list, or an error status, is inside the returned JSON.
     */
    public static PResponse getFamilyAccounts() {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getfamilyaccounts");
            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());

        } catch (Exception e) {
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;

        }

        return  presponse;
    }

    /**
     * ownerId is sent under the lower-case key ownerid.
     */
    public static PResponse getFamilyAccountOwnerDetails(String ownerId) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getfamilyaccountownerdetails");
            service.addParam("ownerid", ownerId);

            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());

        } catch (Exception e) {
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;

        }

        return  presponse;
    }

    /**
     * Sends the member's id as memberid to deletefamilyaccountmember.
     */
    public static PResponse removeFamilyMember(String id) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "deletefamilyaccountmember");
            service.addParam("memberid", id);

            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());

        } catch (Exception e) {
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;

        }

        return  presponse;
    }

    /**
     * The id here is a family account id, sent as familyaccount_id.
     */
    public static PResponse leaveFamily(String id) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "leavefamilyaccount");
            service.addParam("familyaccount_id", id);

            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());

        } catch (Exception e) {
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;

        }

        return  presponse;
    }

    /**
     * Sends the invite code as invite_code. Whether the code was accepted shows only in the
     * reply's status field.
     */
    public static PResponse joinFamilyAccount(String familyCode) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "joinfamilyaccount");
            service.addParam("invite_code", familyCode);

            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());

        } catch (Exception e) {
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;

        }

        return  presponse;
    }

    /**
     * Sends invite_id. As with the other family calls, the reply's status is left for the caller
     * to read.
     */
    public static PResponse removePendingFamilyAccountInvite(String id) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "deletependingfamilyaccountinvite");
            service.addParam("invite_id", id);

            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());

        } catch (Exception e) {
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;

        }

        return  presponse;
    }

    /**
     * Sends no parameters and applies the plain split on status 200.
     */
    public static void acceptTermsAndConditions(final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "accepttermsandconditions", response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);

                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Only placeId is forwarded, keeping its camel-case name; any other keys in params are
     * ignored.
     */
    public static void googlePlacesDetail(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "googleplacesdetail", new HashMap<String, String>() {{
            put("placeId", params.get("placeId"));
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);

                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Forwards input plus latitude and longitude. The caller must already use the JSONKeys names
     * for those two, and missing ones go out as null values.
     */
    public static void googlePlacesAutocomplete(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "googleplacesautocomplete", new HashMap<String, String>() {{
            put("input", params.get("input"));
            put(JSONKeys.LATITUDE, params.get(JSONKeys.LATITUDE));
            put(JSONKeys.LONGITUDE, params.get(JSONKeys.LONGITUDE));
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);

                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Sends the search centre, the radius (caller key searchRadiusInFeet, sent as
     * searchradiusinfeet) and getrateinfo=1. The saved map filters are added only when the
     * operator setting map_availability_enabled is on.
     */
    public static void getNearZonesWithOccupancy(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getnearzoneswithoccupancy", new HashMap<String, String>() {{
            put(JSONKeys.LATITUDE, params.get(JSONKeys.LATITUDE));
            put(JSONKeys.LONGITUDE, params.get(JSONKeys.LONGITUDE));
            put("searchradiusinfeet", params.get("searchRadiusInFeet"));
            put("getrateinfo", "1");

            // every saved map filter option is sent as a "1"/"0" flag
            if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
                HashMap<String, HashMap<String, Boolean>> filters = Utils.loadMapFilterSettings();
                // The filter groups are flattened into one parameter namespace. A saved {price:
                // {free: true, paid: false}} becomes free=1 and paid=0. An option name that
                // appears in two groups keeps whichever value the HashMap iteration reaches last.
                for (Map.Entry<String, HashMap<String, Boolean>> filter: filters.entrySet()) {
                    for (Map.Entry<String, Boolean> option: filters.get(filter.getKey()).entrySet()) {
                        put(option.getKey(), option.getValue() ? "1" : "0");
                    }
                }
            }
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Adds no status handling: onSuccess receives any reply that parsed, whatever its status. It
     * is the one method here that can receive a top-level array, wrapped under "data". The request
     * goes out unencrypted with return_json=true, and the caller's whole id list travels in one
     * PARKOPEDIA_ID parameter.
     */
    public static void getFavoriteZones(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getparkopediaspaceinfo", true, false, new HashMap<String, String>() {{
            put(JSONKeys.PARKOPEDIA_ID, params.get("parkopediaIds"));
            put("return_json", "true");
        }}, onSuccess, onFailure);
    }

    /**
     * Passes the caller's map through untouched, so its keys must already be server names. On 200
     * only the nested "data" object reaches onSuccess, not the whole reply. A missing or
     * non-object data field throws and gives onFailure(null).
     */
    public static void nearbyZonesCheck(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getnearestzonesforselection", params, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response.getJSONObject(PRestService.JSONKeys.DATA));
                }
                else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Sends no parameters, and onSuccess gets the whole reply. The filter choices that
     * getNearZonesWithOccupancy sends come from Utils.loadMapFilterSettings, not from this call.
     */
    public static void getMapFilters(final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "mapfilters", response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Looks zones up by one kind of identifier, checked in the order zoneNumber, zoneId, zoneIds;
     * a later kind is ignored when an earlier one is present. The request is unencrypted and
     * always asks for lockouts, notifications, operator settings, rate info and zone-cash offers.
     */
    public static void zoneCheck(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "zoneexists", true, false, new HashMap<String, String>() {{
            if (params.containsKey("zoneNumber")) {
                put(JSONKeys.ZONENUMBER, params.get("zoneNumber"));
            }
            else if(params.containsKey("zoneId")) {
                put(JSONKeys.ZONEID, params.get("zoneId"));
            }
            else if(params.containsKey("zoneIds")) {
                // A comma-separated list expands into indexed keys: "12,34" becomes zoneid[0]=12
                // and zoneid[1]=34. Nothing is trimmed, so "12, 34" sends " 34" for the second
                // entry. The split runs on the caller's thread.
                String[] zoneIds = params.get("zoneIds").split(",");
                for(int i = 0;i < zoneIds.length;i++) {
                    put(JSONKeys.ZONEID + "[" + i + "]", zoneIds[i]);
                }
            }

            put("getcurrentlockouts", "true");
            put("getcurrentnotifications", "true");
            put("getoperatorsettings", "true");
            put("getrateinfo", "true");

            put("getzonecashoffers", "true");
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else if (status == PRestService.StatusCodes.UNAUTHORIZED && response.getInt(PRestService.JSONKeys.ERROR_CODE) == StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED) {
                    ViewUtils.showApiErrorMessage(response, Strings.get(R.string.fleet_membership_required_dialog_title), Strings.get(R.string.fleet_membership_required_dialog_message), LoginUtils::logout);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Requests the same extras as zoneCheck except rate info. parentId and spaceNumber are renamed
     * to parentid and spacenumber.
     */
    public static void getZoneFromParentAndSpace(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getzonefromparentandspace", new HashMap<String, String>() {{
            put("parentid", params.get("parentId"));
            put(JSONKeys.SPACE_NUMBER, params.get("spaceNumber"));

            put("getcurrentlockouts", "true");
            put("getcurrentnotifications", "true");
            put("getoperatorsettings", "true");

            put("getzonecashoffers", "true");
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Asks only for lockouts and notifications. Both zoneNumber and spaceNumber are sent even when
     * missing, as null values.
     */
    public static void spaceExists(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "spaceexists", new HashMap<String, String>() {{
            put(JSONKeys.ZONENUMBER, params.get("zoneNumber"));
            put(JSONKeys.SPACE_NUMBER, params.get("spaceNumber"));
            put("getcurrentlockouts", "true");
            put("getcurrentnotifications", "true");
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Forwards four caller values: zoneId keeps its camel-case key, and additionalinforesponses,
     * lpn and state_id go out under the names they arrive with.
     */
    public static void validateAdditionalInfoItem(HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "validateadditionalinfoitem", new HashMap<String, String>() {{
            put("additionalinforesponses", params.get("additionalinforesponses"));
            put("zoneId", params.get("zoneId"));
            put("lpn", params.get("lpn"));
            put("state_id", params.get("state_id"));
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Blocking start of a parking session that returns SUCCESS whenever the reply parsed, whatever
     * its status. It attaches the SessionHelper transaction uuid and any additional-info responses
     * held by the AdditionalInfoItemController singleton. The entry time goes through the shared
     * formatter, so a null entryTime throws and returns FAILURE.
     */
    public static PResponse startParking(String zoneNumber, String zoneId, String spaceNumber, String entryId, String state, String lpn, Date entryTime, String timeToLogoffInSecs, String paymentOptions, String phoneDetails) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "startparking3");

            service.addParam(JSONKeys.ZONENUMBER, zoneNumber);
            service.addParam(JSONKeys.ZONEID, zoneId);
            service.addParam("paymentoptions", paymentOptions);
            service.addParam("transactionuuid", SessionHelper.getTransactionUuid());

            // TextUtils.isEmpty covers both null and an empty string, so neither one sends
            // parkerentry_id.
            if (!TextUtils.isEmpty(entryId)) {
                service.addParam("parkerentry_id", entryId);
            }

            PLog.i("PaymentOptions " + paymentOptions);

            // space-based parking when no plate is given, plate-based otherwise
            if (lpn == null) {
                service.addParam(JSONKeys.SPACE_NUMBER, spaceNumber);
            }
            else {
                // Only a null lpn selects the space branch. An empty plate string is still sent as
                // a plate with its state, and spaceNumber is then dropped.
                service.addParam(JSONKeys.STATE, state);
                service.addParam(JSONKeys.LICENSE_PLATE_NUMBER, lpn);
            }

            service.addParam(JSONKeys.ENTRY_TIME, sdf.format(entryTime));

            // A null timeToLogoffInSecs leaves logofftimeinseconds out of the request altogether.
            if(timeToLogoffInSecs != null)
                service.addParam("logofftimeinseconds", timeToLogoffInSecs);

            service.addParam("phonedetailjson", phoneDetails);

            // Responses are attached only when the controller's array has at least one entry.
            // getResponseArray is called twice, once for the test and once to serialize.
            if(AdditionalInfoItemController.getInstance().getResponseArray().length() > 0) {
                service.addParam("additionalinforesponses", AdditionalInfoItemController.getInstance().getResponseArray().toString());
            }

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch(Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Sends whichever of the barcode, vendor id and zone id the caller supplied. Status 204 goes
     * to onUnreadableBarcode rather than onFailure.
     */
    public static void scanGatedTicket(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onUnreadableBarcode, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "scangatedticket", new HashMap<String, String>() {{
            if (params.containsKey("ticketBarcode")) {
                put("ticketbarcode", params.get("ticketBarcode"));
            }
            if (params.containsKey("ticketVendorId")) {
                put("ticketvendorid", params.get("ticketVendorId"));
            }
            if (params.containsKey("zoneId")) {
                put(JSONKeys.ZONEID, params.get("zoneId"));
            }
        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else if (status == StatusCodes.NO_CHANGE) {
                    onUnreadableBarcode.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Both payment options and ticket id are sent, even when missing, as null values. The quote or
     * error is split on status 200 as usual.
     */
    public static void quoteGatedParking(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "quotegatedparking", new HashMap<String, String>() {{
            put("paymentoptions", params.get("paymentOptions"));
            put("ticketid",
                    params.get("ticketId"));
        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Blocking twin of the gated flow's last step. It returns SUCCESS whenever the reply parsed,
     * so the server status must be checked in the response.
     */
    public static PResponse startGatedParking(String paymentOptions, String ticketId) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "startgatedparking");
            service.addParam("paymentoptions", paymentOptions);
            service.addParam("ticketid", ticketId);

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch(Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Sends no parameters and applies the plain split on status 200.
     */
    public static void getVehicleTypes(final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getvehicletypes", response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Sends the serialized session under ppsessiondata, the same string as
     * JSONKeys.SESSION_PARKER_KEY, together with the card id, device id and parker id.
     */
    public static void getGatedToken(String sessionJson, String gatedCardId, String deviceId, String parkerId, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "generategatedidentifier", new HashMap<String, String>() {{
            put("ppsessiondata", sessionJson);
            put("cardId", gatedCardId);
            put("deviceId", deviceId);
            put(JSONKeys.PARKER_ID, parkerId);
        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * fastPassEnabled is sent whenever the key exists, even with a null value. vehicle_type is
     * sent only for a non-null value under the caller key "type" (JSONKeys.TYPE). lpn and state
     * are always sent.
     */
    public static void saveParkerVehicle(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "saveparkervehicle", new HashMap<String, String>() {{
            put("lpn", params.get("lpn"));
            put("state", params.get("state"));
            put("friendlyname", params.get("friendlyName"));
            if(params.containsKey("fastPassEnabled")) {
                put(JSONKeys.FASTPASS_ENABLED, params.get("fastPassEnabled"));
            }
            if (params.get(JSONKeys.TYPE) != null) {
                put("vehicle_type", params.get(JSONKeys.TYPE));
            }
        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * The vehicle id is sent as vehicleid.
     */
    public static void deleteParkerVehicle(String vehicleId, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "deleteparkervehicle", new HashMap<String, String>() {{
            put("vehicleid", vehicleId);
        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Follows the optional-field rules of saveParkerVehicle, but the vehicle is addressed by
     * vehicleId, and plate and state are not sent.
     */
    public static void updateParkerVehicle(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "updateparkervehicle", new HashMap<String, String>() {{
            put("vehicleid", params.get("vehicleId"));
            put("friendlyname", params.get("friendlyName"));
            if(params.containsKey("fastPassEnabled")) {
                put(JSONKeys.FASTPASS_ENABLED, params.get("fastPassEnabled"));
            }
            if (params.get("type") != null) {
                put("vehicle_type", params.get("type"));
            }
        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Sends no parameters and applies the plain split on status 200.
     */
    public static void beginPinReset(final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "beginpinreset", response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * cardId is sent under cardid.
     */
    public static void deleteCard(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "deleteparkercreditcard", new HashMap<String, String>() {{
            put(JSONKeys.CARD_ID, params.get("cardId"));
        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Sends the chosen card's id as cardid; the plain split on status 200 follows.
     */
    public static void updateDefaultCard(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "updatedefaultcard", new HashMap<String, String>() {{
            put(JSONKeys.CARD_ID, params.get("cardId"));
        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Three outcome callbacks: onSuccess for status 200, and onFailure with the reply for any
     * other status. onNetworkError gets null both when the request or parse fails and when the
     * reply lacks an integer status. All fifteen fields are sent unconditionally, absent ones as
     * null values.
     */
    public static void saveCard(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure, final JSONCallback onNetworkError) { getJSONWithPath(API_BASE_URL, "savepaymentcard3", new HashMap<String, String>() {{
            put(JSONKeys.CARD_HASH, params.get("cardHash"));
            put("cardName", params.get("cardName"));
            put("cardtail", params.get("cardTail"));
            put(JSONKeys.CARD_TYPE, params.get("cardType"));
            put("cvv", params.get("cvv"));
            put(JSONKeys.CARD_EXP_MONTH, params.get("expMonth"));
            put(JSONKeys.CARD_EXP_YEAR, params.get("expYear"));
            put("multiplecardsupport", params.get("multipleCardSupport"));
            put("resetpin", params.get("resetPin"));
            put("useOnce", params.get("useOnce"));
            put("makeDefault", params.get("makeDefault"));
            put("zipcode", params.get("zipCode"));
            put("cardholdername", params.get("cardHolderName"));
            put("cardholderemail", params.get("cardHolderEmail"));
            put("bin", params.get("bin"));
        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onNetworkError.call(null);
            }
        }, onNetworkError);
    }

    /**
     * Sends the raw card details to the card-store base rather than API_BASE_URL, with secure and
     * encrypted both false. appType and apptype are both put; they are separate HashMap keys
     * because they differ in case. cvv and zipCode are optional, and the white-label id is sent as
     * a decimal string. Error routing matches saveCard.
     */
    public static void storeCard(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure, final JSONCallback onNetworkError) {
        getJSONWithPath(CARDSTORE_API_URL, "savepaymentcard2", false, false, new HashMap<String, String>() {{
            put("accesstoken", params.get("accessToken"));
            put("appType", "app");
            put("apptype", "app");
            put("cardnumber", params.get("cardNumber"));
            put("customerid", params.get("customerId"));
            if (params.containsKey("cvv")) {
                put("cvv", params.get("cvv"));
            }
            put(JSONKeys.CARD_EXP_MONTH, params.get("expMonth"));
            put(JSONKeys.CARD_EXP_YEAR, params.get("expYear"));
            put("interface", Constants.OSNAME);
            put("whitelabel_operator_id", String.valueOf(Whitelabel.getId()));
            if (params.containsKey("zipCode")) {
                put("zipcode", params.get("zipCode"));
            }
        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onNetworkError.call(null);
            }
        }, onNetworkError);
    }

    /**
     * Asks for a single token (count=1).
     */
    public static void getPCITokens(final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getpcitokens", new HashMap<String, String>() {{
            put("count", "1");
        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Blocking twin of the callback overload below: same endpoint, no status check, and SUCCESS
     * means only that the reply parsed.
     */
    public static PResponse getAccountInfo() {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getaccountinfo");
            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());
        }
        catch(Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Callback form of the account lookup, with the plain split on status 200.
     */
    public static void getAccountInfo(final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getaccountinfo", response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Each field is sent only when its key is present. Profile fields must arrive under their
     * exact JSONKeys.Profile names and are copied unchanged, while the setting and context keys
     * are renamed, e.g. sendReminder becomes sendreminder and parkerEntryId becomes parkerentryid.
     * An empty map sends no fields at all.
     */
    public static void updateAccountInfo(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "updateaccountinfo", new HashMap<String, String>() {{
            if (params.containsKey(JSONKeys.Profile.FIRST_NAME)) {
                put(JSONKeys.Profile.FIRST_NAME, params.get(JSONKeys.Profile.FIRST_NAME));
            }
            if (params.containsKey(JSONKeys.Profile.LAST_NAME)) {
                put(JSONKeys.Profile.LAST_NAME, params.get(JSONKeys.Profile.LAST_NAME));
            }
            if (params.containsKey(JSONKeys.Profile.PHONE)) {
                put(JSONKeys.Profile.PHONE, params.get(JSONKeys.Profile.PHONE));
            }
            if (params.containsKey(JSONKeys.Profile.EMAIL)) {
                put(JSONKeys.Profile.EMAIL, params.get(JSONKeys.Profile.EMAIL));
            }
            if (params.containsKey(JSONKeys.Profile.ADDR1)) {
                put(JSONKeys.Profile.ADDR1, params.get(JSONKeys.Profile.ADDR1));
            }
            if (params.containsKey(JSONKeys.Profile.ADDR2)) {
                put(JSONKeys.Profile.ADDR2, params.get(JSONKeys.Profile.ADDR2));
            }
            if (params.containsKey(JSONKeys.Profile.CITY)) {
                put(JSONKeys.Profile.CITY, params.get(JSONKeys.Profile.CITY));
            }
            if (params.containsKey(JSONKeys.Profile.STATE)) {
                put(JSONKeys.Profile.STATE, params.get(JSONKeys.Profile.STATE));
            }
            if (params.containsKey(JSONKeys.Profile.COUNTRY)) {
                put(JSONKeys.Profile.COUNTRY, params.get(JSONKeys.Profile.COUNTRY));
            }
            if (params.containsKey(JSONKeys.Profile.ZIP)) {
                put(JSONKeys.Profile.ZIP, params.get(JSONKeys.Profile.ZIP));
            }

            // From here on the caller names are camel case and become the lower-case server keys,
            // except zoneId, which maps to zoneid.
            if (params.containsKey("sendReminder")) {
                put(JSONKeys.SEND_REMINDER, params.get("sendReminder"));
            }
            if (params.containsKey("reminderSound")) {
                put("remindersound", params.get("reminderSound"));
            }
            if (params.containsKey("emailReceipts")) {
                put("emailreceipts", params.get("emailReceipts"));
            }
            if (params.containsKey("setSMSOffers")) {
                put("setsmsoffers", params.get("setSMSOffers"));
            }
            if(params.containsKey("additionalInfoResponses")) {
                put("additionalinforesponses", params.get("additionalInfoResponses"));
            }
            if(params.containsKey("zoneId")) {
                put(JSONKeys.ZONEID, params.get("zoneId"));
            }
            if(params.containsKey("parkerEntryId")) {
                put(JSONKeys.PARKER_ENTRY_ID, params.get("parkerEntryId"));
            }
        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                } else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * The entry id is sent as parkerentryid; the result of the stop is only in the reply body.
     */
    public static PResponse stopParking(String entryId) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "stopparking");
            service.addParam(JSONKeys.PARKER_ENTRY_ID, entryId);

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch(Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Forwards the caller's map unchanged to calculaterate2, so naming the keys is entirely the
     * caller's job.
     */
    public static PResponse calculateRate(HashMap<String, String> params) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "calculaterate2");

            service.addParams(params);
            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());
        }
        catch(Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Date-time variant of calculateRate: the caller's map goes unchanged to
     * calculateratebydatetime2.
     */
    public static PResponse calculateRateByDateTime(HashMap<String, String> params) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "calculateratebydatetime2");

            service.addParams(params);
            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());
        }
        catch(Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Same pass-through of the caller's map, for pricing an extension of an existing session.
     */
    public static PResponse calculateExtensionRate(HashMap<String, String> params) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "calculateextensionrate2");

            service.addParams(params);
            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());
        }
        catch(Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Pass-through for extension pricing by date and time. Its endpoint name has no numeric
     * suffix, unlike the other three rate calls.
     */
    public static PResponse calculateExtensionRateByDateTime(HashMap<String, String> params) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "calculateextensionratebydatetime");

            service.addParams(params);
            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());
        }
        catch(Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * The amount argument is sent as validationcode, together with the entry id as parkerentryid.
     */
    public static PResponse validate(String amount, String entryId) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "validate2");
            service.addParam(JSONKeys.PARKER_ENTRY_ID, entryId);
            service.addParam("validationcode", amount);

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());
        }
        catch(Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Follows startParking but adds a formatted exitTime and has no logoff time or log line. Both
     * times go through the shared formatter, so a null for either returns FAILURE. The same lpn ==
     * null rule chooses between space and plate.
     */
    public static PResponse startParkingByDateTime(String zoneNumber, String zoneId, String spaceNumber, String entryId, String state, String lpn, Date entryTime, Date exitTime, String paymentOptions, String phoneDetails) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "startparkingbydatetime2");
            service.addParam(JSONKeys.ZONENUMBER, zoneNumber);
            service.addParam(JSONKeys.ZONEID, zoneId);
            service.addParam("paymentoptions", paymentOptions);
            service.addParam("transactionuuid", SessionHelper.getTransactionUuid());

            if (!TextUtils.isEmpty(entryId)) {
                service.addParam("parkerentry_id", entryId);
            }

            if (lpn == null) {
                service.addParam(JSONKeys.SPACE_NUMBER, spaceNumber);
            }
            else {
                service.addParam(JSONKeys.STATE, state);
                service.addParam(JSONKeys.LICENSE_PLATE_NUMBER, lpn);
            }

            service.addParam(JSONKeys.ENTRY_TIME, sdf.format(entryTime));
            service.addParam(JSONKeys.EXIT_TIME, sdf.format(exitTime));
            service.addParam("phonedetailjson", phoneDetails);

            if(AdditionalInfoItemController.getInstance().getResponseArray().length() > 0) {
                service.addParam("additionalinforesponses", AdditionalInfoItemController.getInstance().getResponseArray().toString());
            }

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch(Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * devicetype is fixed to "android", and only registrationId is read from params.
     */
    public static void registerForPush(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "registerforpush", new HashMap<String, String>() {{
            put("registrationid", params.get("registrationId"));
            put("devicetype", "android");
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Sends entryId under entryid, not the parkerentryid key that stopParking uses.
     */
    public static PResponse sendParkingReceipt(String entryId) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "sendreceipt");
            service.addParam("entryid", entryId);

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch (Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Sends the entry id, the citation and the parker's comment. The overload below adds an email
     * address.
     */
    public static PResponse parkerDispute(String parkerEntryId, String citation, String parkerComment) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "parkerdispute");
            service.addParam(JSONKeys.PARKER_ENTRY_ID, parkerEntryId);
            service.addParam("citation", citation);
            service.addParam("parkercomment", parkerComment);

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch (Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Same dispute request with emailaddress added.
     */
    public static PResponse parkerDispute(String parkerEntryId, String citation, String parkerComment, String emailAddress) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "parkerdispute");
            service.addParam(JSONKeys.PARKER_ENTRY_ID, parkerEntryId);
            service.addParam("citation", citation);
            service.addParam("parkercomment", parkerComment);
            service.addParam(JSONKeys.EMAILADDRESS, emailAddress);

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch (Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * All seven values are added as given, including birthday and timezone; facebookId goes out as
     * facebookid.
     */
    public static PResponse linkFbToParker(String facebookId, String firstName, String lastName, String emailAddress, String gender, String timezone, String birthday) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "linkfbtoparker");
            service.addParam("facebookid", facebookId);
            service.addParam(JSONKeys.FIRST_NAME, firstName);
            service.addParam(JSONKeys.LAST_NAME, lastName);
            service.addParam(JSONKeys.EMAILADDRESS, emailAddress);
            service.addParam("gender", gender);
            service.addParam("timezone", timezone);
            service.addParam("birthday", birthday);

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch (Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * When no cardId is given, the card id sent is "0".
     */
    public static void changeZoneCashFundingSource(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "changezonecashfundingsource", new HashMap<String, String>() {{
            put("zonecashid", params.get("zoneCashId"));
            put("billingtypeid", params.get("billingTypeId"));
            put(JSONKeys.CARD_ID, params.containsKey("cardId") ? params.get("cardId") : "0");
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * rechargeAmountInCents wins over rechargeamount when both are present; either way the value
     * is sent as rechargeamount. zonecashId and manualRecharge keep their camel-case names, and
     * buyAmountInCents becomes buyamountincents.
     */
    public static void acceptZoneCashOffer(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "acceptzonecashoffer", new HashMap<String, String>() {{
            put("offerid", params.get("offerId"));
            put("billingtypeid", params.get("billingTypeId"));
            if(params.containsKey("cardId")) {
                put(JSONKeys.CARD_ID, params.get("cardId"));
            }
            if (params.containsKey("buyAmountInCents")) {
                put(JSONKeys.BUY_AMOUNT_IN_CENTS, params.get("buyAmountInCents"));
            }
            if (params.containsKey("rechargeAmountInCents")) {
                put("rechargeamount", params.get("rechargeAmountInCents"));
            }
            else if(params.containsKey("rechargeamount")) {
                put("rechargeamount", params.get("rechargeamount"));
            }
            if(params.containsKey("zonecashId")) {
                put("zonecashId", params.get("zonecashId"));
            }
            if(params.containsKey("manualRecharge")) {
                put("manualRecharge", params.get("manualRecharge"));
            }

        }}, response -> {
            try {
                int status = response.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * zoneId and fareId are sent only when present, each under its camel-case name.
     */
    public static void getZoneCashOffers(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getzonecashoffers", new HashMap<String, String>() {{
            if(params.containsKey("zoneId")) {
                put("zoneId", params.get("zoneId"));
            }
            if(params.containsKey("fareId")) {
                put("fareId", params.get("fareId"));
            }
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                // Success needs status 200 or 302 and a non-empty data array; an empty array goes
                // to onFailure with the reply. data is read only for those two statuses, and a
                // missing or non-array data field there throws and gives onFailure(null).
                if ((status == PRestService.StatusCodes.SUCCESS || status == PRestService.StatusCodes.NO_ACTIVE_PARKING) && response.getJSONArray(PRestService.JSONKeys.DATA).length() > 0) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Always sends calculaterate=1 and zoneid. The parker entry, plate, state and space are
     * optional, renamed to their server keys.
     */
    public static void getRateShortcuts(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onDuplicate, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getrateshortcuts", new HashMap<String, String>() {{
            put("calculaterate", "1");
            put(JSONKeys.ZONEID, params.get("zoneId"));
            if(params.containsKey("parkerEntryId")) {
                put(JSONKeys.PARKER_ENTRY_ID, params.get("parkerEntryId"));
            }
            if(params.containsKey("licensePlateNumber")) {
                put(JSONKeys.LICENSE_PLATE_NUMBER, params.get("licensePlateNumber"));
            }
            if(params.containsKey("stateAbbreviation")) {
                put(JSONKeys.STATE, params.get("stateAbbreviation"));
            }
            if(params.containsKey("spaceNumber")) {
                put(JSONKeys.SPACE_NUMBER, params.get("spaceNumber"));
            }
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);

                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else if (status == PRestService.StatusCodes.EXTEND_PARKING_MAX_TIME && onDuplicate != null) {
                    onDuplicate.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Sets two request flags asking the server to include extra fields in the settings reply, then
     * applies the plain split on status 200.
     */
    public static void getOperatorSettings(final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getoperatorsettings", new HashMap<String, String>() {{
            put("get_pubnub_keys", "1");
            put("get_encrypted_parameter_param_name", "1");
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }


    /**
     * Sends no parameters and applies the plain split on status 200.
     */
    public static void getWhitelabelAppSettings(final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getwhitelabelappsettings", response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * The extension length is sent as a decimal string, e.g. 900 becomes "900". The SessionHelper
     * transaction uuid is attached as in startParking.
     */
    public static PResponse extendTime(String entryId, int timeToExtendInSeconds) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "extendparking4");
            service.addParam(JSONKeys.PARKER_ENTRY_ID, entryId);
            service.addParam("extensiontimeinseconds", Integer.toString(timeToExtendInSeconds));
            service.addParam("transactionuuid", SessionHelper.getTransactionUuid());

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch(Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Adds the transaction uuid first, then the caller's whole map unchanged.
     */
    public static PResponse extendTimeByDateTime(HashMap<String, String> params) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "extendparkingbydatetime3");
            service.addParam("transactionuuid", SessionHelper.getTransactionUuid());
            service.addParams(params);

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch(Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Sends the auto-recharge flag under autorefill and the amount under refillamountincents, both
     * as strings the caller formats.
     */
    public static PResponse updateZoneCashSettings(String zoneCashid, String enableAutoRecharge, String rechargeAmount) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "updatezonecashsettings");
            service.addParam("zonecashid", zoneCashid);
            service.addParam(JSONKeys.AUTOREFILL, enableAutoRecharge);
            service.addParam(JSONKeys.REFILL_AMT_IN_CENTS, rechargeAmount);

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch(Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * zoneCashId is sent as zonecashid.
     */
    public static void getZoneCashHistory(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getzonecashdebitcredithistory", new HashMap<String, String>() {{
            put("zonecashid", params.get("zoneCashId"));
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Sends the caller's cached strings version. On 200 it stores the reply's "data" object under
     * the AppData key "SERVER_STRINGS" and remaps Strings before onSuccess runs. 204 goes to
     * onNoChange when one is given, and anything else goes to onFailure.
     */
    public static void getStrings(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onNoChange, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getstrings", new HashMap<String, String>() {{
            put("version", params.get("version"));
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    // Stored before the remap and before onSuccess, so the callback already sees
                    // the refreshed strings. A missing data object throws before anything is
                    // stored.
                    AppData.setString("SERVER_STRINGS", response.getJSONObject(PRestService.JSONKeys.DATA).toString());
                    Strings.mapFromAppData(true);
                    onSuccess.call(response);
                }
                else if(status == PRestService.StatusCodes.NO_CHANGE && onNoChange != null) {
                    onNoChange.call(response);
                    Strings.mapFromAppData(true);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Sends isoCode as iso_code. A 404 goes to onNoChange when one is given; otherwise it is a
     * failure like any non-200.
     */
    public static void getStates(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onNoChange, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getstates", new HashMap<String, String>() {{
            put(JSONKeys.ISO_CODE, params.get("isoCode"));
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else if (status == PRestService.StatusCodes.NOT_FOUND && onNoChange != null) {
                    onNoChange.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Sends no parameters and applies the plain split on status 200.
     */
    public static void getCountries(final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "getcountries", response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Generic blocking call: functionName is appended directly to API_BASE_URL and params are
     * forwarded as is.
     */
    public static PResponse callApiFunction(String functionName, HashMap<String, String> params) {
        return callApiFunction(functionName, params, API_BASE_URL);
    }

    /**
     * Shared body of the generic call, with the base passed in so a different base can be used.
     */
    private static PResponse callApiFunction(String functionName, HashMap<String, String> params, String apibase) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(apibase + functionName);
            service.addParams(params);
            service.execute();

            presponse.status = PResponse.RequestStatus.SUCCESS;
            presponse.response = new JSONObject(service.getResponse());
        }
        catch (Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Sends the plate and the zone number; the state is added only when stateAbbreviation is
     * present.
     */
    public static void checkDuplicateVehicleSession(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(API_BASE_URL, "lpnexists", new HashMap<String, String>() {{
            put(JSONKeys.LPN, params.get(JSONKeys.LPN));
            if(params.containsKey("stateAbbreviation")) {
                put(JSONKeys.STATE_ABBREVIATION, params.get("stateAbbreviation"));
            }
            put(JSONKeys.ZONENUMBER, params.get("zoneNumber"));

        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Blocking call with no parameters; the reply body says whether deactivation happened.
     */
    public static PResponse deactivatePaypal() {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "deactivatepaypaluser");
            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch (Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Blocking call with no parameters to authorizepaypaluser; the result is only in the reply
     * body.
     */
    public static PResponse addPaypal() {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "authorizepaypaluser");
            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch (Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Blocking fetch with no parameters; the same SUCCESS-means-parsed rule applies.
     */
    public static PResponse getAllAvailableDeals() {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getallavailabledeals");
            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch (Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Blocking fetch with no parameters.
     */
    public static PResponse getIdentifiers() {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getidentifiers");
            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch (Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Sends verificationTypeId and identifier as verification_type_id and eligibility_identifier.
     */
    public static PResponse getAssociates(String identifier, String verificationTypeId) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "getassociates");
            service.addParam("verification_type_id", verificationTypeId);
            service.addParam("eligibility_identifier", identifier);

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch (Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Sends the chosen identifier under the key identifier.
     */
    public static PResponse setDefaultDeal(String identifier) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "setdefaultdeal");
            service.addParam("identifier", identifier);

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch (Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Sends the message text as msg to emailsupport.
     */
    public static PResponse sendEmailForChatSupport(String message) {
        PResponse presponse = new PResponse();
        try {
            RestService service = new RestService(API_BASE_URL + "emailsupport");
            service.addParam("msg", message);

            service.execute();
            presponse.status = PResponse.RequestStatus.SUCCESS;

            presponse.response = new JSONObject(service.getResponse());
        }
        catch (Exception e) {
            e.printStackTrace();
            presponse.status = PResponse.RequestStatus.FAILURE;
            presponse.response = null;
        }

        return presponse;
    }

    /**
     * Goes to the citation base plus the violation index, unencrypted and with secure false, and
     * always includes the white-label operator id. One violation number is sent under three keys:
     * ticketnumber, violationid and violationnumber. vin is optional.
     */
    public static void searchForViolations(final HashMap<String, String> params, final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(PAY_CITATION_BASE_URL + RMCPAY_VIOLATION_INDEX + "/", "searchviolation", false, false, new HashMap<String, String>() {{
            put("operatorid", String.valueOf(Whitelabel.getId()));

            if(params.containsKey("violationNumber")) {
                put("ticketnumber", params.get("violationNumber"));
                put("violationid", params.get("violationNumber"));
                put("violationnumber", params.get("violationNumber"));
            }
            // The plate is sent only together with its state id; either one alone sends neither.
            if(params.containsKey("lpn") && params.containsKey("stateId")) {
                put("lpn", params.get("lpn"));
                put("stateid", params.get("stateId"));
            }
            if(params.containsKey("vin")) {
                put("vin", params.get("vin"));
            }
        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Sends the operator id and the current locale's toString form. On 200 it stores the reply's
     * "data" object under the AppData key "RMC_PAY_STRINGS" before calling onSuccess. A missing
     * data object throws and gives onFailure(null).
     */
    public static void getRmcPayStrings(final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(PAY_CITATION_BASE_URL + RMCPAY_BASE_INDEX + "/", "getstrings", false, false, new HashMap<String, String>() {{
            put("operatorid", String.valueOf(Whitelabel.getId()));
            put("locale", LocaleUtils.getLocale().toString());

        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    AppData.setString("RMC_PAY_STRINGS", response.getJSONObject(PRestService.JSONKeys.DATA).toString());
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }

    /**
     * Same citation base and flags as getRmcPayStrings, sending only the operator id; the states
     * list is not stored here.
     */
    public static void getRmcPayStates(final JSONCallback onSuccess, final JSONCallback onFailure) {
        getJSONWithPath(PAY_CITATION_BASE_URL + RMCPAY_BASE_INDEX + "/", "getstates", false, false, new HashMap<String, String>() {{
            put("operatorid", String.valueOf(Whitelabel.getId()));

        }}, response -> {
            try {
                int status = response.getInt(PRestService.JSONKeys.STATUS);
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onSuccess.call(response);
                }
                else {
                    onFailure.call(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure.call(null);
            }
        }, onFailure);
    }


}
