/*
 * Builds the flat list of slide-menu entries for the current user and operator settings.
 * createMenuItems walks the section-to-items order from SlideMenuUtils. For each section it runs a
 * section builder and then one builder per item, looking both up in two maps of lambdas. Every
 * builder appends zero or more SlideMenuItem objects to the shared menu list, tagging each with
 * the section's 1-based index. Login state and the informational-flow setting are read once in the
 * constructor, so the result reflects their values at construction time. Static helpers fill in
 * four kinds of entry: activity items, callback items, link items and section headers.
 */
package com.veldavik.mobile.slidemenu;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.res.ResourcesCompat;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.CardListActivity;
import com.veldavik.mobile.activity.CardPreviewActivity;
import com.veldavik.mobile.activity.ChatActivity;
import com.veldavik.mobile.activity.FAQActivity;
import com.veldavik.mobile.activity.FamilyAccountSelectActivity;
import com.veldavik.mobile.activity.FamilyAccountStartActivity;
import com.veldavik.mobile.activity.FastPassActivity;
import com.veldavik.mobile.activity.GatedParkingEntryActivity;
import com.veldavik.mobile.activity.GatedScanTicketActivity;
import com.veldavik.mobile.activity.HelpActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.OptionsActivity;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.PayCitationActivity;
import com.veldavik.mobile.activity.PermitActivity;
import com.veldavik.mobile.activity.PrivacyActivity;
import com.veldavik.mobile.activity.ProfilePreviewActivity;
import com.veldavik.mobile.activity.SendLogReportActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.TermsActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.activity.ZoneCashDetailActivity;
import com.veldavik.mobile.interfaces.Interfaces;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSlideMenuItems {

    /*
     * Used to group click events. Example being parkingSession might be a field for a certain type of clicks so that we may
     * go to the correct Activity.
     */
    public enum ClickType {
        /**
         * Among the items built in this class, only the parker-history item is given this click
         * type.
         */
        PARKING,
    }

    /**
     * Output list shared by every builder, so entries appear in the order the builders run;
     * createMenuItems returns this same list, not a copy.
     */
    private List<MenuHelper.SlideMenuItem> menu = new ArrayList<>();

    /**
     * Snapshot of the logged-in flag taken in the constructor; most account-related builders check
     * it and add nothing when it is false.
     */
    private boolean isLoggedIn;
    private boolean infoFlowEnabled;
    /**
     * Starts false and is set after the first login or logout entry is added, so a configuration
     * listing both Login and Logout still yields only one such entry with its two placeholders.
     */
    private boolean hasLoginOrLogout;

    /**
     * Package-private; reads the logged-in flag and the informational-flow setting once, so later
     * changes to either are not seen until a new instance is created.
     */
    PSlideMenuItems(){
        isLoggedIn = AppData.getBoolean("USER_IS_LOGGED_IN");
        infoFlowEnabled = Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled");
    }

    /**
     * Section builders keyed by MenuSection; createMenuItems calls get(section).accept(index), so
     * a section with no entry here gives null and a NullPointerException there. Field initializers
     * run before the constructor body, but the lambdas read isLoggedIn only when invoked, by which
     * time it is set.
     */
    private Map<MenuSection, Interfaces.FunctionalMapper> sectionToBuildingFunctionMapping =
            new HashMap<MenuSection, Interfaces.FunctionalMapper>() {{
                put(MenuSection.Parking, (Interfaces.FunctionalMapper) parentIdIndex -> setupParkingSection(parentIdIndex));
                put(MenuSection.Help, (Interfaces.FunctionalMapper) parentIdIndex -> setupHelpSection(parentIdIndex));
                put(MenuSection.Settings, (Interfaces.FunctionalMapper) parentIdIndex -> setupSettingsSection(parentIdIndex));
                put(MenuSection.Links, (Interfaces.FunctionalMapper) parentIdIndex -> setupLinksSection(parentIdIndex));
                put(MenuSection.TransitLink, (Interfaces.FunctionalMapper) parentIdIndex -> setupTransitDeepLinkSection(parentIdIndex));
            }};

    /**
     * Item builders keyed by MenuItem; Login and Logout share one builder, which picks what to
     * show from isLoggedIn. As with sections, an item with no entry here makes get return null and
     * createMenuItems throw.
     */
    private Map<MenuItem, Interfaces.FunctionalMapper> itemToBuildingFunctionMapping =
            new HashMap<MenuItem, Interfaces.FunctionalMapper>() {{
                put(MenuItem.BugReport, (Interfaces.FunctionalMapper) parentIdIndex -> buildBugReportItem(parentIdIndex));
                put(MenuItem.Chat, (Interfaces.FunctionalMapper) parentIdIndex -> buildChatItem(parentIdIndex));
                put(MenuItem.CitationPayment, (Interfaces.FunctionalMapper) parentIdIndex -> buildCitationItem(parentIdIndex));
                put(MenuItem.FAQ, (Interfaces.FunctionalMapper) parentIdIndex -> buildFaqItem(parentIdIndex));
                put(MenuItem.FamilyAccountStart, (Interfaces.FunctionalMapper) parentIdIndex -> buildFamilyAccountItem(parentIdIndex));
                put(MenuItem.FastPass, (Interfaces.FunctionalMapper) parentIdIndex -> buildFastPassItem(parentIdIndex));
                put(MenuItem.Gated, (Interfaces.FunctionalMapper) parentIdIndex -> buildGatedItem(parentIdIndex));
                put(MenuItem.Help, (Interfaces.FunctionalMapper) parentIdIndex -> buildHelpItem(parentIdIndex));
                put(MenuItem.InfoMap, (Interfaces.FunctionalMapper) parentIdIndex -> buildInfoMapItem(parentIdIndex));
                put(MenuItem.Login, (Interfaces.FunctionalMapper) parentIdIndex -> buildLoginOrLogout(parentIdIndex));
                put(MenuItem.Logout, (Interfaces.FunctionalMapper) parentIdIndex -> buildLoginOrLogout(parentIdIndex));
                put(MenuItem.Options, (Interfaces.FunctionalMapper) parentIdIndex -> buildOptionsItem(parentIdIndex));
                put(MenuItem.ParkerHistory, (Interfaces.FunctionalMapper) parentIdIndex -> buildHistoryItem(parentIdIndex));
                put(MenuItem.PaymentInfo, (Interfaces.FunctionalMapper) parentIdIndex -> buildPaymentItem(parentIdIndex));
                put(MenuItem.Permits, (Interfaces.FunctionalMapper) parentIdIndex -> buildPermitsItem(parentIdIndex));
                put(MenuItem.PrivacyView, (Interfaces.FunctionalMapper) parentIdIndex -> buildPrivacyItem(parentIdIndex));
                put(MenuItem.ProfilePreview, (Interfaces.FunctionalMapper) parentIdIndex -> buildProfilePreviewItem(parentIdIndex));
                put(MenuItem.SessionView, (Interfaces.FunctionalMapper) parentIdIndex -> buildActiveParkingSessions(parentIdIndex));
                put(MenuItem.Terms, (Interfaces.FunctionalMapper) parentIdIndex -> buildTermsItem(parentIdIndex));
                put(MenuItem.VehicleManagement, (Interfaces.FunctionalMapper) parentIdIndex -> buildVehicleManagementItem(parentIdIndex));
                put(MenuItem.Zone, (Interfaces.FunctionalMapper) parentIdIndex -> buildNewSessionItem(parentIdIndex));
                put(MenuItem.ZoneCash, (Interfaces.FunctionalMapper) parentIdIndex -> buildZoneCashItem(parentIdIndex));
            }};

    /**
     * The index starts at 0 and is incremented before each section, so sections number from 1:
     * with the default order, Parking is 1, Settings 2, Links 3, TransitLink 4 and Help 5. The
     * index still rises when a section builder adds no header, such as Settings when logged out,
     * so items keep that section's number. A second call on the same instance appends to the same
     * list again.
     */
    public List<MenuHelper.SlideMenuItem> createMenuItems() {
        Map<MenuSection, MenuItem[]> sectionToItemsMappings = SlideMenuUtils.getSideMenuItemsAndSections();
        int parentIdIndex = 0;

        for (Map.Entry<MenuSection, MenuItem[]> sectionToMenuMappings : sectionToItemsMappings.entrySet()) {
            parentIdIndex++;
            MenuSection section = sectionToMenuMappings.getKey();
            MenuItem[] activities = sectionToMenuMappings.getValue();

            // The section builder runs before the item builders, so any header it adds precedes
            // that section's items in the list.
            sectionToBuildingFunctionMapping.get(section).accept(parentIdIndex);

            for (MenuItem item : activities) {
                itemToBuildingFunctionMapping.get(item).accept(parentIdIndex);
            }
        }
        return menu;
    }

    private void setupParkingSection(int parentIdIndex) {
        menu.add(buildSectionHeader(parentIdIndex, R.string.sm_header_parking_android));
    }

    private void setupHelpSection(int parentIdIndex) {
        menu.add(buildSectionHeader(parentIdIndex, R.string.sm_header_help_android));
    }

    /**
     * isChatEnabled returns a number that is compared with 1, not a boolean.
     */
    private void buildChatItem(int parentIdIndex) {
        if (MobileApp.getOperatorSettings().isChatEnabled() == 1) {
            menu.add(buildItem(ChatActivity.class, R.drawable.sm_chat_icon, R.string.sm_chat_support, parentIdIndex));
        }
    }

    private void buildHelpItem(int parentIdIndex) {
        if (Whitelabel.getOperatorSettings().isEnabled("side_menu_item_help_enabled")) {
            menu.add(buildItem(HelpActivity.class, R.drawable.sm_help_icon, R.string.help, parentIdIndex));
        }
    }

    private void buildBugReportItem(int parentIdIndex) {
        menu.add(buildItem(SendLogReportActivity.class, R.drawable.sm_bug_report_icon, R.string.sm_send_report, parentIdIndex));
    }

    private void buildFaqItem(int parentIdIndex) {
        menu.add(buildItem(FAQActivity.class, R.drawable.sm_faq_icon, R.string.sm_faq, parentIdIndex));
    }

    private void buildTermsItem(int parentIdIndex) {
        menu.add(buildItem(TermsActivity.class, R.drawable.sm_terms_icon, R.string.sm_terms, parentIdIndex));
    }

    private void buildPrivacyItem(int parentIdIndex) {
        menu.add(buildItem(PrivacyActivity.class, R.drawable.sm_privacy_icon, R.string.sm_privacy_policy, parentIdIndex));
    }

    private void buildProfilePreviewItem(int parentIdIndex) {
        if (isLoggedIn) {
            menu.add(buildItem(ProfilePreviewActivity.class, R.drawable.sm_profile_icon, R.string.sm_profile, parentIdIndex));
        }
    }

    /**
     * When logged in, adds a Logout callback. Otherwise it adds a Login entry, which opens
     * LoginActivity when a non-Facebook account is valid and WelcomeActivity if not. Either way
     * two blank callback entries follow, and the guard turns any later call into a no-op.
     */
    private void buildLoginOrLogout(int parentIdIndex) {
        if (hasLoginOrLogout) {
            return;
        } else {
            if (isLoggedIn) {
                menu.add(buildCallbackItem(R.drawable.sm_logout_icon, R.string.sm_logout, parentIdIndex, LoginUtils::logout));
            } else {
                Class activityToLaunch;
                if (LoginUtils.isNonFacebookAccountValid()) {
                    activityToLaunch = LoginActivity.class;
                } else {
                    activityToLaunch = WelcomeActivity.class;
                }

                menu.add(buildItem(activityToLaunch, R.drawable.sm_logout_icon, R.string.sm_login, parentIdIndex));
            }

            //Weird, but this is the way. We just needed to place the FB menu item here, so just add some empty placeholders
            menu.add(buildCallbackItem(0, "", parentIdIndex, () -> {}));
            menu.add(buildCallbackItem(0, "", parentIdIndex, () -> {}));

            // Set only after the entries are added, so whichever of Login or Logout comes first in
            // the configuration decides where these entries sit.
            hasLoginOrLogout = true;
        }
    }

    /**
     * True when the transit_deeplink_alias setting is non-empty and Strings.isPresent accepts it;
     * the same alias also supplies the transit item's label.
     */
    private boolean isTransitDeepLinkEnabled() {
        String transitAlias = Whitelabel.getOperatorSettings().getString("transit_deeplink_alias");
        return(!transitAlias.isEmpty() && Strings.isPresent(transitAlias));
    }

    private void buildNewSessionItem(int parentIdIndex) {
        // For the ParkRight operator the new-session item shows even to logged-out users.
        Boolean isParkRightEnabled = Whitelabel.getId() == Whitelabel.ParkRight.getId();

        // The additionalParams map carries paymentFlow=true and is stored on the item unchanged;
        // the target class comes from ViewUtils.getZoneEntryClass().
        if (isLoggedIn || isParkRightEnabled) {
            HashMap additionalParams = new HashMap<String, Object>() {{
                put("paymentFlow", true);
            }};
            menu.add(buildItem(ViewUtils.getZoneEntryClass(), R.drawable.sm_new_parking_session_icon,
                    R.string.sm_new_session, parentIdIndex, additionalParams));
        }
    }

    /**
     * Adds one item per parked session, in list order, and passes the index i to the label
     * numbering in getParkingSessionItem. Nothing is added when logged out or when
     * getParkedSessions returns null.
     */
    private void buildActiveParkingSessions(int parentIdIndex) {
        if (isLoggedIn && Session.getParkedSessions() != null) {
            for (int i = 0; i < Session.getParkedSessions().size(); i++) {
                PSession session = Session.getParkedSessions().get(i);
                menu.add(getParkingSessionItem(i, session, parentIdIndex));
            }
        }
    }

    private void buildInfoMapItem(int parentIdIndex) {
        Boolean isFindParkingEnabled = MobileApp.getOperatorSettings().isFindParkingEnabled();
        Boolean isNonRegisteredMapEnabled = infoFlowEnabled;
        Boolean isMultiVehicleNonRegisteredMapEnabled = Whitelabel.getId() == Whitelabel.ParkRight.getId();

        // The map item is added when find-parking is enabled and the user is either logged in or
        // the informational flow is enabled.
        if (isFindParkingEnabled && (isLoggedIn || isNonRegisteredMapEnabled || (isLoggedIn && isNonRegisteredMapEnabled && isMultiVehicleNonRegisteredMapEnabled))) {
            menu.add(buildItem(ParkingMapActivity.class, R.drawable.sm_map_icon, R.string.sm_wayfinding, parentIdIndex));
        }
    }

    private void buildGatedItem(int parentIdIndex) {
        // Both checks below are substring tests on the gated_parking setting, so one value can add
        // both entries, ticket scanning first. An empty value adds neither.
        String gatedParking = Whitelabel.getOperatorSettings().getString("gated_parking");

        if (!gatedParking.isEmpty()) {
            if (gatedParking.contains("ticket")) {
                menu.add(buildItem(GatedScanTicketActivity.class, R.drawable.sm_gated_scan_ticket, R.string.sm_gated_scan_ticket, parentIdIndex));
            }
            if (gatedParking.contains("qrCode")) {
                menu.add(buildItem(GatedParkingEntryActivity.class, R.drawable.sm_gated, R.string.sm_gated_parking, parentIdIndex));
            }
        }
    }

    private void buildFastPassItem(int parentIdIndex) {
        if (MobileApp.getOperatorSettings().isFastPassEnabled()) {
            menu.add(buildItem(FastPassActivity.class, R.drawable.sm_spark_icon, R.string.sm_fast_pass, parentIdIndex));
        }
    }

    private void buildCitationItem(int parentIdIndex) {
        if (MobileApp.getOperatorSettings().isParkingAppCitationPaymentsEnabled()) {
            menu.add(buildItem(PayCitationActivity.class, R.drawable.sm_citation_icon, R.string.sm_citation_payment, parentIdIndex));
        }
    }

    private void buildPermitsItem(int parentIdIndex) {
        if (AppData.getBoolean("PERMITS_ENABLED")) {
            menu.add(buildItem(PermitActivity.class, R.drawable.sm_permit_icon, R.string.sm_permits, parentIdIndex));
        }
    }

    /**
     * Uses the gated icon when the entry/exit type is "qrgated" and the active-session icon
     * otherwise. The label is the sm_active_session string alone for i=0; for later sessions a
     * space and i+1 are appended, so i=1 gives that string followed by " 2". The item id is then
     * set to the session's entry id instead of the section index.
     */
    private MenuHelper.SlideMenuItem getParkingSessionItem(int i, PSession session, int parentIdIndex) {
        int icon = session.getEntryExitType().equals("qrgated") ? R.drawable.sm_gated : R.drawable.sm_active_parking_session_icon;
        String itemName = Strings.get(R.string.sm_active_session) + (i > 0 ? (" " + String.valueOf(i + 1)) : "");
        MenuHelper.SlideMenuItem parkingItem = buildItem(SessionActivity.class, icon, itemName, parentIdIndex);
        parkingItem.id = session.getEntryId();
        return parkingItem;
    }

    private void buildHistoryItem(int parentIdIndex) {
        if (isLoggedIn) {
            MenuHelper.SlideMenuItem item = buildItem(ParkerHistoryActivity.class, R.drawable.sm_history_icon, R.string.sm_parker_history, parentIdIndex);
            item.clickType = ClickType.PARKING;
            menu.add(item);
        }
    }

    /**
     * When the deep-link alias is set, adds its own header followed by a single callback item. The
     * callback reads the package name and store URL settings at click time, not at build time. It
     * launches the installed app through its launch intent. When getLaunchIntentForPackage returns
     * null, it opens the store URL with an ACTION_VIEW intent instead.
     */
    private void setupTransitDeepLinkSection(int parentIdIndex) {
        if (isTransitDeepLinkEnabled()) {
            menu.add(buildSectionHeader(parentIdIndex, R.string.transit_sm_header_transit_android));
            menu.add(buildCallbackItem(R.drawable.sm_link_globe_icon, Strings.get(Whitelabel.getOperatorSettings().getString("transit_deeplink_alias")), parentIdIndex, () -> {
                String packageName = Whitelabel.getOperatorSettings().getString("transit_deeplink_android");
                Intent launchIntent = MobileApp.getActivityContext().getPackageManager().getLaunchIntentForPackage(packageName);
                Intent transitIntent;

                if (launchIntent != null) {
                    transitIntent = launchIntent;
                } else {
                    transitIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Whitelabel.getOperatorSettings().getString("transit_deeplink_android_playstore_url")));
                }

                MobileApp.getActivityContext().startActivity(transitIntent);
            }));
        }
    }

    /**
     * The header appears only when logged in; each default Settings item also checks isLoggedIn
     * itself.
     */
    private void setupSettingsSection(int parentIdIndex) {
        if (isLoggedIn) {
            menu.add(buildSectionHeader(parentIdIndex, R.string.sm_header_settings_android));
        }
    }

    /**
     * Added only when ZoneCash is not the sole payment method (setting value 0). It opens
     * CardPreviewActivity when PayPal or PayPal wallet funding is enabled and CardListActivity
     * otherwise; buildZoneCashItem handles the value-1 case.
     */
    private void buildPaymentItem(int parentIdIndex) {
        if (isLoggedIn) {
            if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 0) {
                Class activityName;

                if (MobileApp.getOperatorSettings().getPaypalEnabled() == 1 || MobileApp.getOperatorSettings().isWalletFundingPaypalEnabled()) {
                    activityName = CardPreviewActivity.class;
                } else {
                    activityName = CardListActivity.class;
                }

                menu.add(buildItem(activityName, R.drawable.sm_payment_icon, R.string.sm_payment, parentIdIndex));
            }
        }
    }

    /**
     * Requires ZoneCash to be enabled and the app not to be the fleet app. A ZoneCash-only
     * operator (value 1) goes straight to ZoneCashDetailActivity; all others go to the account
     * list.
     */
    private void buildZoneCashItem(int parentIdIndex) {
        if (isLoggedIn) {
            if (MobileApp.getOperatorSettings().getZonecashEnabled() == 1 && !Whitelabel.isFleetApp()) {
                Class activityToLaunch;

                if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                    activityToLaunch = ZoneCashDetailActivity.class;
                } else {
                    activityToLaunch = ZoneCashAccountListActivity.class;
                }

                menu.add(buildItem(activityToLaunch, R.drawable.sm_wallet_icon, R.string.sm_zonecash, parentIdIndex));
            }
        }
    }

    private void buildVehicleManagementItem(int parentIdIndex) {
        if (isLoggedIn && MobileApp.getOperatorSettings().getVehiclesEnabled()) {
            menu.add(buildItem(VehicleListActivity.class, R.drawable.sm_vehicle_icon, R.string.sm_vehicles, parentIdIndex));
        }
    }

    private void buildOptionsItem(int parentIdIndex) {
        if (isLoggedIn) {
            menu.add(buildItem(OptionsActivity.class, R.drawable.sm_options_icon, R.string.sm_options, parentIdIndex));
        }
    }

    /**
     * Opens the family selection screen when Session reports a family count above 0, otherwise the
     * start screen.
     */
    private void buildFamilyAccountItem(int parentIdIndex) {
        if (isLoggedIn && MobileApp.getOperatorSettings().getFamilyAccountEnabled() == 1) {
            menu.add(buildItem(Session.getCurrentFamilyCount() > 0 ? FamilyAccountSelectActivity.class : FamilyAccountStartActivity.class,
                    R.drawable.sm_family_icon, R.string.sm_family_account, parentIdIndex));
        }
    }

    /**
     * Reads a JSON array from the SIDEMENU_LINKS app data, and each element must provide icon,
     * title and link strings. An empty string or an empty array adds no header. A JSONException is
     * printed and stops the loop, leaving any header and links already added in the menu.
     */
    private void setupLinksSection(int parentIdIndex) {
        if (isLoggedIn) {
            try {
                String links = AppData.getString("SIDEMENU_LINKS");

                if (!links.equals("")) {
                    JSONArray linkArray = new JSONArray(links);

                    if (linkArray.length() > 0) {
                        menu.add(buildSectionHeader(parentIdIndex, R.string.sm_header_links_android));
                        for (int i = 0; i < linkArray.length(); i++) {
                            JSONObject linkObj = linkArray.getJSONObject(i);
                            menu.add(buildLinkItem(getResourceIdForFile(linkObj.getString("icon")), linkObj.getString("title"), linkObj.getString("link"), parentIdIndex));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the three known icon file names to bundled drawables; any other name falls back to the
     * globe icon.
     */
    private static int getResourceIdForFile(String iconName) {
        switch (iconName){
            case "pay_icon.png":
                return R.drawable.sm_link_pay_icon;
            case "renew_icon.png":
                return R.drawable.sm_link_renew_icon;
            case "gotransit_icon.png":
                return R.drawable.sm_link_gotransit_icon;
            default:
                return R.drawable.sm_link_globe_icon;
        }
    }

    private static MenuHelper.SlideMenuItem buildSectionHeader(int parentIdIndex, int stringResId) {
        return buildSectionHeader(parentIdIndex, Strings.get(stringResId));
    }

    /**
     * Headers take the section index as their id and 0 as parentId. In this class they are the
     * only entries with parentId 0, and every item's parentId equals its section header's id.
     */
    private static MenuHelper.SlideMenuItem buildSectionHeader(int parentIdIndex, String text) {
        MenuHelper.SlideMenuItem item = new MenuHelper.SlideMenuItem();
        item.id = parentIdIndex;
        item.label = text;
        item.menuType = MenuHelper.MenuTypes.HEADER;
        item.parentId = 0;
        return item;
    }

    /**
     * These buildItem overloads differ only in whether the label comes from a string resource,
     * whether forceNavigation is passed and whether additionalParams is passed. When not passed,
     * those default to false and null. All of them funnel into the six-argument version.
     */
    private static MenuHelper.SlideMenuItem buildItem(Class<?> activityToStart, int iconResId, int stringResId, int parentIdIndex, HashMap<String, Object> additionalParams) {
        return buildItem(activityToStart, iconResId, Strings.get(stringResId), parentIdIndex, false, additionalParams);
    }

    private static MenuHelper.SlideMenuItem buildItem(Class<?> activityToStart, int iconResId, int stringResId, int parentIdIndex) {
        return buildItem(activityToStart, iconResId, Strings.get(stringResId), parentIdIndex, false, null);
    }

    private static MenuHelper.SlideMenuItem buildItem(Class<?> activityToStart, int iconResId, int stringResId, int parentIdIndex, boolean forceNavigation) {
        return buildItem(activityToStart, iconResId, Strings.get(stringResId), parentIdIndex, forceNavigation, null);
    }

    private static MenuHelper.SlideMenuItem buildItem(Class<?> activityToStart, int iconResId, String text, int parentIdIndex) {
        return buildItem(activityToStart, iconResId, text, parentIdIndex, false, null);
    }

    /**
     * The icon is resolved eagerly from the app context's resources with no theme, and callback
     * and url are left unset.
     */
    private static MenuHelper.SlideMenuItem buildItem(Class<?> activityToStart, int iconResId, String text, int parentIdIndex, boolean forceNavigation, HashMap<String, Object> additionalParams) {
        MenuHelper.SlideMenuItem item = new MenuHelper.SlideMenuItem();

        item.activityToOpen = activityToStart;
        item.icon = ResourcesCompat.getDrawable(MobileApp.getCustomAppContext().getResources(), iconResId, null);
        item.label = text;
        item.menuType = MenuHelper.MenuTypes.ITEM;
        item.parentId = parentIdIndex;
        item.forceNavigation = forceNavigation;
        item.additionalParams = additionalParams;

        return item;
    }

    private static MenuHelper.SlideMenuItem buildCallbackItem(int iconResId, int stringResId, int parentIdIndex, Runnable callback) {
        return buildCallbackItem(iconResId, Strings.get(stringResId), parentIdIndex, callback);
    }

    /**
     * An iconResId of 0 skips the drawable lookup and leaves the icon unset, which the blank login
     * placeholders rely on; activityToOpen is left unset.
     */
    private static MenuHelper.SlideMenuItem buildCallbackItem(int iconResId, String text, int parentIdIndex, Runnable callback) {
        MenuHelper.SlideMenuItem item = new MenuHelper.SlideMenuItem();

        item.callback = callback;

        if (iconResId != 0) {
            item.icon = ResourcesCompat.getDrawable(MobileApp.getCustomAppContext().getResources(), iconResId, null);
        }

        item.label = text;
        item.menuType = MenuHelper.MenuTypes.ITEM;
        item.parentId = parentIdIndex;

        return item;
    }

    /**
     * LINK entries carry the target url and leave activityToOpen and callback unset.
     */
    private static MenuHelper.SlideMenuItem buildLinkItem(int iconResId, String text, String url, int parentIdIndex) {
        MenuHelper.SlideMenuItem item = new MenuHelper.SlideMenuItem();

        item.icon = ResourcesCompat.getDrawable(MobileApp.getCustomAppContext().getResources(), iconResId, null);
        item.label = text;
        item.menuType = MenuHelper.MenuTypes.LINK;
        item.parentId = parentIdIndex;
        item.url = url;

        return item;
    }

}
