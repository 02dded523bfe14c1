/*
 * Holds the app's process-wide branding and feature configuration in static fields that other code
 * reads through getters: font asset names, the operator id, on/off flags for screens and zone-info
 * fields, the analytics tracker, the cloud-messaging sender id and the operator settings fetched
 * from the server. Nested classes give known operator ids, two of them chosen at call time from
 * PRestService.SERVER_MODE. loadOperatorSettings is the only path that replaces the operator
 * settings and the subdomain, and getSingleZoneNumber and hasSingleZoneNumber read those settings,
 * so their answers depend on whether a load has succeeded.
 */
package com.veldavik.mobile.utils;

import com.annimon.stream.Optional;
import com.google.android.gms.analytics.Tracker;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;

import org.json.JSONException;
import org.json.JSONObject;

public class Whitelabel {

    /**
     * Font asset file names, each replaceable through a public setter; the matching getters are
     * package-private, so only code in this package reads them.
     */
    private static String defaultFont = "Roboto-Regular.ttf";
    private static String defaultFontBold = "Roboto-Bold.ttf";
    private static String defaultFontHeavy = "Roboto-Bold.ttf";
    private static String defaultFontLight = "Roboto-Light.ttf";
    private static String defaultFontLightCondensed = "Roboto-Light.ttf";
    private static String helpFont = "NothingYouCouldDo.ttf";
    private static String titleFont = "Roboto-Regular.ttf";

    /**
     * Starts as ParkChicago.ID (64) until setId is called; hasSingleZoneNumber compares it against
     * ParkMontreal.getId().
     */
    private static int id = ParkChicago.ID;
    /**
     * Stays empty until loadOperatorSettings finds operator_details.domainname; its setter is
     * private, so no other path changes it.
     */
    private static String rmcSubDomain = "";

    /**
     * Null until setAnalyticsTracker runs; getAnalyticsTracker wraps it in an Optional so callers
     * must handle the empty case.
     */
    private static Tracker analyticsTracker = null;
    private static String cloudMessagingSenderId = null;
    /**
     * Starts as a default-constructed instance and is only ever replaced with a newly built one,
     * so getOperatorSettings never returns null, even before any load.
     */
    private static OperatorSettings operatorSettings = new OperatorSettings();

    private static boolean shouldCheckPermissions = true;
    private static boolean isFleetApp = false;
    private static boolean hasHomeActivity = false;
    private static boolean hasCustomMapMarker = false;
    private static boolean hasRecentZonesArrow = true;
    private static boolean hideZoneInfoNumber = false;
    private static boolean hideZoneInfoName = false;
    private static boolean hideZoneInfoAddress = false;
    private static boolean hideValidation = false;
    private static boolean hideShDiscountParking = false;
    private static boolean showRetryButton = false;
    private static boolean spaceInfoScreenAsRequiredStep = false;
    private static boolean welcomeActivityMenuEnabled = false;

    private static int sessionExpiringSoundResource = R.raw.caralarm;

    private static float mapInfoWindowOffset = 0.5f;

    /**
     * Set only through setHasHomeActivityClass and not tied to hasHomeActivity; the two are set
     * separately, so the flag can be true while this is still null.
     */
    private static Class<?> homeActivityClass = null;

    private static PZone singleZone;

    public static int getId() {
        return id;
    }

    public static void setId(int id) {
        Whitelabel.id = id;
    }

    public static class ParkChicago {
        public static final int ID = 64;
    }

    public static class GoTucson {
        public static final int ID = 237;
    }

    public static class EasyPark {
        public static final int ID = 294;
    }

    public static class ParkWhitePlains {
        public static final int ID = 315;
    }

    public static class GoParkCity {
        public static final int ID = 651;
    }

    public static class NuestroEspacio_SLP {
        public static final int ID = 847;
    }

    /**
     * The id depends on PRestService.SERVER_MODE at the moment of the call: 419 when it equals 2,
     * otherwise 12.
     */
    public static class ParkRight {
        public static int getId() {
            if (PRestService.SERVER_MODE != 2) {
                return 12;
            }
            return 419;
        }
    }

    /**
     * Same rule as ParkRight: 578 when SERVER_MODE is 2, otherwise 306; because it is a method,
     * not a constant, it follows SERVER_MODE changes.
     */
    public static class ParkMontreal {
        public static int getId() {
            if (PRestService.SERVER_MODE != 2) {
                return 306;
            }
            return 578;
        }
    }

    public static class Base {
        public static final int ID = 0;
    }

    public static Optional<Tracker> getAnalyticsTracker() {
        return Optional.ofNullable(analyticsTracker);
    }

    /**
     * The argument is used before it is stored, so passing null throws NullPointerException and
     * leaves the previous tracker in place; a non-null tracker gets automatic activity tracking
     * and two fixed custom fields before it is kept.
     */
    public static void setAnalyticsTracker(Tracker analyticsTracker) {
        analyticsTracker.enableAutoActivityTracking(true);
        analyticsTracker.set("GIT_COMMIT", "f1ddd1501");
        analyticsTracker.set("BUILD_TIME", "10-20-25 12:27:37 PM EDT");
        Whitelabel.analyticsTracker = analyticsTracker;
    }

    public static Optional<String> getCloudMessagingSenderId() {
        return Optional.ofNullable(cloudMessagingSenderId);
    }

    public static void setCloudMessagingSenderId(String cloudMessagingSenderId) {
        Whitelabel.cloudMessagingSenderId = cloudMessagingSenderId;
    }

    public static void setShouldCheckPermissions(boolean shouldCheckPermissions) {
        Whitelabel.shouldCheckPermissions = shouldCheckPermissions;
    }

    public static boolean shouldCheckPermissions() {
        return shouldCheckPermissions;
    }

    public static boolean hasHomeActivity() {
        return hasHomeActivity;
    }

    public static boolean isFleetApp() {
        return isFleetApp;
    }

    /**
     * Returns the value it was given, so a caller can set the flag and test it in one expression.
     */
    public static boolean setIsFleetApp(boolean isFleetApp) {
        Whitelabel.isFleetApp = isFleetApp;
        return isFleetApp;
    }

    public static void setHasHomeActivity(boolean hasHomeActivity) {
        Whitelabel.hasHomeActivity = hasHomeActivity;
    }

    public static Class<?> getHomeActivityClass() {
        return homeActivityClass;
    }

    /**
     * Despite its name, this stores only the class and leaves the hasHomeActivity flag unchanged.
     */
    public static void setHasHomeActivityClass(Class<?> homeActivityClass) {
        Whitelabel.homeActivityClass = homeActivityClass;
    }

    public static boolean isWelcomeActivityMenuEnabled() {
        return welcomeActivityMenuEnabled;
    }

    public static void setWelcomeActivityMenuEnabled(boolean welcomeActivityMenuEnabled) {
        Whitelabel.welcomeActivityMenuEnabled = welcomeActivityMenuEnabled;
    }

    public static void setHasCustomMapMarker(boolean hasCustomMapMarker) {
        Whitelabel.hasCustomMapMarker = hasCustomMapMarker;
    }

    public static boolean hasCustomMapMarker() {
        return hasCustomMapMarker;
    }

    public static void setHasRecentZonesArrow(boolean hasRecentZonesArrow) {
        Whitelabel.hasRecentZonesArrow = hasRecentZonesArrow;
    }

    public static boolean hasRecentZonesArrow() {
        return hasRecentZonesArrow;
    }

    public static void setHideZoneInfoName(boolean hideZoneInfoName) {
        Whitelabel.hideZoneInfoName = hideZoneInfoName;
    }

    public static boolean hideZoneInfoName() {
        return hideZoneInfoName;
    }

    public static void setHideZoneInfoAddress(boolean hideZoneInfoAddress) {
        Whitelabel.hideZoneInfoAddress = hideZoneInfoAddress;
    }

    public static boolean hideZoneInfoAddress() {
        return hideZoneInfoAddress;
    }

    public static void setHideZoneInfoNumber(boolean hideZoneInfoNumber) {
        Whitelabel.hideZoneInfoNumber = hideZoneInfoNumber;
    }

    public static boolean hideZoneInfoNumber() {
        return hideZoneInfoNumber;
    }

    public static void setHideValidation(boolean hideValidation) {
        Whitelabel.hideValidation = hideValidation;
    }

    public static boolean hideValidation() {
        return hideValidation;
    }

    public static boolean getHideShDiscountParking() {
        return hideShDiscountParking;
    }

    public static void setHideShDiscountParking(boolean hideShDiscountParking) {
        Whitelabel.hideShDiscountParking = hideShDiscountParking;
    }

    public static boolean getShowRetryButton() {
        return showRetryButton;
    }

    public static void setShowRetryButton(boolean showRetryButton) {
        Whitelabel.showRetryButton = showRetryButton;
    }

    public static boolean isSpaceInfoScreenAsRequiredStep() {
        return spaceInfoScreenAsRequiredStep;
    }

    public static void setSpaceInfoScreenAsRequiredStep(boolean spaceInfoScreenAsRequiredStep) {
        Whitelabel.spaceInfoScreenAsRequiredStep = spaceInfoScreenAsRequiredStep;
    }

    static String getDefaultFont() {
        return defaultFont;
    }

    public static void setDefaultFont(String defaultFont) {
        Whitelabel.defaultFont = defaultFont;
    }

    static String getDefaultFontBold() {
        return defaultFontBold;
    }

    public static void setDefaultFontBold(String defaultFontBold) {
        Whitelabel.defaultFontBold = defaultFontBold;
    }

    static String getDefaultFontHeavy() {
        return defaultFontHeavy;
    }

    public static void setDefaultFontHeavy(String defaultFontHeavy) {
        Whitelabel.defaultFontHeavy = defaultFontHeavy;
    }

    static String getDefaultFontLight() {
        return defaultFontLight;
    }

    public static void setDefaultFontLight(String defaultFontLight) {
        Whitelabel.defaultFontLight = defaultFontLight;
    }

    static String getDefaultFontLightCondensed() {
        return defaultFontLightCondensed;
    }

    public static void setDefaultFontLightCondensed(String defaultFontLightCondensed) {
        Whitelabel.defaultFontLightCondensed = defaultFontLightCondensed;
    }

    static String getHelpFont() {
        return helpFont;
    }

    public static void setHelpFont(String helpFont) {
        Whitelabel.helpFont = helpFont;
    }

    static String getTitleFont() {
        return titleFont;
    }

    public static void setTitleFont(String titleFont) {
        Whitelabel.titleFont = titleFont;
    }

    public static int getSessionExpiringSoundResource() {
        return sessionExpiringSoundResource;
    }

    public static void setSessionExpiringSoundResource(int sessionExpiringSoundResource) {
        Whitelabel.sessionExpiringSoundResource = sessionExpiringSoundResource;
    }

    public static float getMapInfoWindowOffset() {
        return mapInfoWindowOffset;
    }

    public static void setMapInfoWindowOffset(float mapInfoWindowOffset) {
        Whitelabel.mapInfoWindowOffset = mapInfoWindowOffset;
    }

    public static String getRmcSubDomain() {
        return rmcSubDomain;
    }

    /**
     * Private, so only loadOperatorSettings can change the subdomain.
     */
    private static void setRmcSubDomain(String rmcSubDomain) {
        Whitelabel.rmcSubDomain = rmcSubDomain;
    }

    public static OperatorSettings getOperatorSettings() {
        return operatorSettings;
    }

    private static void setOperatorSettings(OperatorSettings operatorSettings) {
        Whitelabel.operatorSettings = operatorSettings;
    }

    /**
     * Fetches operator settings from the server and, on success, updates state in a fixed order:
     * operator settings, then MobileApp, then the subdomain, then the citation API base, and only
     * then successRunnable. Either runnable may be null and is then skipped. A JSON error or a
     * request failure runs errorRunnable instead.
     */
    public static void loadOperatorSettings(Runnable successRunnable, Runnable errorRunnable) {
        PRestService.getOperatorSettings(result -> {
            try {
                // A missing "data" object throws here and goes to the catch block before any state
                // changes. A failure later, for example when reading domainname, leaves the
                // settings already replaced while errorRunnable runs instead of successRunnable.
                JSONObject data = result.getJSONObject("data");
                setOperatorSettings(new OperatorSettings(data));
                MobileApp.loadOperatorSettings(data);
                // isNull is true for both a missing key and a JSON null, so either case leaves the
                // previous subdomain unchanged.
                if (!data.isNull("operator_details")) {
                    JSONObject operatorDetails = data.getJSONObject("operator_details");
                    if (!operatorDetails.isNull("domainname")) {
                        setRmcSubDomain(operatorDetails.getString("domainname"));
                    }
                }
                // Runs only after the settings and subdomain have been stored, so anything it
                // reads from them sees the new values.
                PRestService.setCitationApiBase();
                if (successRunnable != null) {
                    successRunnable.run();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (errorRunnable != null) {
                    errorRunnable.run();
                }
            }
        }, error -> {
            // A request failure changes no stored state; it only reports through errorRunnable.
            if (errorRunnable != null) {
                errorRunnable.run();
            }
        });
    }

    static PZone getSingleZone() {
        return singleZone;
    }

    public static void setSingleZone(PZone singleZone) {
        Whitelabel.singleZone = singleZone;
    }

    /**
     * Returns "0" when the setting is absent, so "0" doubles as the 'no single zone' value.
     */
    public static String getSingleZoneNumber() {
        return Whitelabel.getOperatorSettings().getString("single_zone_number", "0");
    }

    /**
     * The comparison is an exact string match: with single_zone_number "12" and id 64 this returns
     * true, while "0" returns false. An id equal to ParkMontreal.getId() (306 or 578, depending on
     * SERVER_MODE) returns false whatever the number is.
     */
    public static boolean hasSingleZoneNumber() {
        return !getSingleZoneNumber().equals("0") && getId() != ParkMontreal.getId();
    }
}
