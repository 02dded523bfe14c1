/*
 * Fetches rate shortcuts for either a new parking start or an extension of an existing session,
 * and stores them in Session's shortcut list. It then applies one shortcut directly or opens the
 * shortcut picker. selectShortcut clears the entry time, exit time and log-off length, then
 * branches on the shortcut type: type 2 opens the duration picker, type 1 sets a log-off length,
 * and other types set an exit time. Finally it prices the extension or starts payment method
 * selection. The predicate helpers read the same shortcut list and operator settings, so their
 * answers reflect the last successful load.
 */
package com.veldavik.mobile.utils;

import com.github.underscore.$;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.DurationActivity;
import com.veldavik.mobile.activity.DurationShortcutActivity;
import com.veldavik.mobile.server.PRestService;

import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RateShortcutUtils {
    public static void getRateShortcuts() {
        getRateShortcuts(null);
    }

    /**
     * A null currentSession means starting new parking. A non-null one means extending that
     * session and sends its entry and zone ids, except during a renewal attempt, which is treated
     * like a new start.
     */
    public static void getRateShortcuts(final PSession currentSession) {
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.loading));
        PRestService.getRateShortcuts(new HashMap<String, String>() {{
            if (currentSession != null && !Session.isRenewParkingAttempt()) {
                put("parkerEntryId", Integer.toString(currentSession.getEntryId()));
                put("zoneId", Integer.toString(currentSession.getZoneId()));
            } else {
                // When no zone is selected, an empty zoneId is sent instead.
                put("zoneId", Session.getZone() != null ? Session.getZone().getZoneId() : "");
            }
            put("licensePlateNumber", Session.getLicensePlateNumber());
            put("spaceNumber", Session.getSpaceNumber());
            put("stateAbbreviation", Session.getLicensePlateState());
        }}, (JSONObject obj) -> {
            ViewUtils.hideCurrentActivitySpinner();
            // Clearing first stops shortcuts from an earlier request from surviving. If parsing
            // throws partway, the list keeps only the shortcuts added before the error.
            Session.getShortcuts().clear();
            try {
                // After the loop this holds the last array element, which the renewal check tests.
                // It stays null when the array is empty.
                PShortcut shortcut = null;
                JSONArray arr = obj.getJSONArray("data");
                for (int i = 0; i < arr.length(); i++) {
                    shortcut = new PShortcut(arr.optJSONObject(i));
                    Session.getShortcuts().add(shortcut);
                }

                // On renewal only the last shortcut is tested for type 2. Passing a null session
                // makes selectShortcut treat it as a new start and parse the quoted local time.
                if (Session.isRenewParkingAttempt() && shortcut != null && shortcut.getType() == 2) {
                    selectShortcut(shortcut, null);
                } else if (Session.getShortcuts().size() == 1
                        && ParkingSessionUtils.getOperatorSettings().getSingleRateForwardEnabled() == 1
                        && !shouldShowPermitShorcut(currentSession != null)) {
                    // Reached with exactly one shortcut, single-rate forwarding set to 1 and no
                    // permit option to offer. For example, one type 1 shortcut on a new start
                    // skips the picker and goes straight to payment method selection.
                    selectShortcut($.first(Session.getShortcuts()), currentSession);
                } else {
                    // The picker becomes the new root screen and receives parkerentryid only when
                    // extending.
                    Router.goFromRoot(DurationShortcutActivity.class, new HashMap<String, Object>() {{
                        if (currentSession != null)
                            put("parkerentryid", currentSession.getEntryId());
                        put("paymentFlow", true);
                    }});
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, obj -> {
            // This failure callback shows the extend-parking time error title and message.
            ViewUtils.hideCurrentActivitySpinner();
            ViewUtils.showApiErrorMessage(obj, Strings.get(R.string.sw_extend_parking_time_error_message_title), Strings.get(R.string.sw_extend_parking_max_time_error_message));
        }, obj -> {
            ViewUtils.hideCurrentActivitySpinner();
            // The no-shortcuts message differs between extending a session and starting new
            // parking.
            if (currentSession != null)
                ViewUtils.showApiErrorMessage(obj, Strings.get(R.string.spw_no_shortcuts_title), Strings.get(R.string.spw_no_shortcuts_message));
            else
                ViewUtils.showApiErrorMessage(obj, Strings.get(R.string.spw_start_parking_no_shortcuts_title), Strings.get(R.string.spw_start_parking_no_shortcuts_message));
        });
    }

    public static void selectShortcut(PShortcut shortcut, PSession session) {
        // All three are reset so that values from an earlier selection cannot leak. Only the one
        // matching the chosen type is set again below.
        Session.setEntryTime(null);
        Session.setExitTime(null);
        Session.setLogOffTimeInSeconds(0);

        // A new session starts at the shortcut's quoted local time.
        if (session == null) {
            try {
                Session.setEntryTime(Utils.parseDateTime(shortcut.getQuotedlocaltime()));
            } catch (ParseException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
                return;
            }
        }

        // Type 2 only hands the shortcut's default, step and min/max limits to the duration
        // picker. Pricing and payment are not reached from this branch.
        if (shortcut.getType() == 2) {
            logChicagoEvent("v1_choose_duration");

            HashMap<String, Object> params = new HashMap<>();
            params.put("defaultTimeInMinutes", shortcut.getDefaultTimeInMinutes());
            params.put("incrementalMinutes", shortcut.getIncrementalMinutes());
            params.put("maximumSeconds", shortcut.getMaxtimeInSeconds());
            params.put("minimumSeconds", shortcut.getMintimeInSeconds());

            if (session != null) {
                params.put("parkerentryid", session.getEntryId());
            }
            params.put("paymentFlow", true);
            // During renewal the picker is pushed onto the current stack. Otherwise the task is
            // cleared and the picker becomes the new root.
            if (Session.isRenewParkingAttempt()) {
                Router.go(DurationActivity.class, params);
            } else {
                Router.goFromRoot(DurationActivity.class, params);
            }
            return;
        } else if (shortcut.getType() == 1) {
            // The value is read as a count of seconds, converted from a string.
            Session.setLogOffTimeInSeconds(Utils.stringToInt(shortcut.getValueInSeconds()));
        } else {
            logChicagoEvent("v1_max_purchase");
            try {
                // For these types the value is a date-time string that becomes the exit time. A
                // parse failure aborts before any pricing or payment.
                Session.setExitTime(Utils.parseDateTime(shortcut.getValue()));
            } catch (ParseException e)
            {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
                return;
            }

        }
        // Extensions are priced from the log-off seconds for type 1, or from the exit time for
        // other types. A new start instead goes to payment with the shortcut itself.
        if (session != null) {
            if (shortcut.getType() == 1) {
                SessionHelper sessionHelper = new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext());
                sessionHelper.calculateExtensionRate(Session.getLogOffTimeInSeconds(), session);
            } else {

                new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext()).calculateExtensionRateByDateTime(Session.getExitTime(), session);
            }
        } else {
            ParkingSessionUtils.beginPaymentMethodSelection(shortcut);
        }
    }

    public static void logChicagoEvent(String event) {
        FirebaseAnalyticsHelper.logEvent(event);
    }

    public static boolean shouldShowPermitShorcut(boolean isSessionExtensionAttempt) {
        // A permit option is offered only when the zone has permit options enabled in the app and
        // the call is not extending a session.
        return Session.getZone() != null
                && Session.getZone().getPermitOptions() != null
                && Session.getZone().getPermitOptions().isEnabledInApp()
                && !isSessionExtensionAttempt;
    }

    public static boolean shouldSkipShortcuts(boolean isSessionExtensionAttempt) {
        // Uses <= 1, so an empty list also counts as skippable, unlike the exact size check in
        // getRateShortcuts.
        return Session.getShortcuts().size() <= 1 && ParkingSessionUtils.getOperatorSettings().getSingleRateForwardEnabled() == 1 && !shouldShowPermitShorcut(isSessionExtensionAttempt);
    }

    static boolean shouldSkipShortcutsAndGoToDurationPicker(boolean isSessionExtensionAttempt) {
        // Narrower than shouldSkipShortcuts: it needs exactly one shortcut of type 2. With an
        // empty list the other method returns true but this one returns false.
        return shouldSkipShortcuts(isSessionExtensionAttempt) && Session.getShortcuts().size() == 1 && $.first(Session.getShortcuts()).getType() == 2;
    }

    public static boolean shouldConvenienceFeeWaiveOnThreshold() {
        // True when at least one loaded shortcut reports a threshold-based convenience fee break.
        return $.size($.filter(Session.getShortcuts(), PShortcut::isConvFeeBreakBasedOnThreshold)) > 0;
    }
}
