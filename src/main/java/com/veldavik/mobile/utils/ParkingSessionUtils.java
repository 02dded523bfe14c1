/*
 * Drives the parking purchase from choosing a zone to starting payment, storing each choice in the
 * static Session and moving between screens through Router. Zone selection first shows any
 * lockout, gated help, nonstandard-zone message or notification dialog, then records the zone and
 * runs the caller's continuation. navigateForwardAfterSelectZone then branches on the zone type id
 * to login, ticket scan, space entry, the vehicle list or a space check. Space and vehicle choices
 * are checked against the server for lockouts, notifications, violations and duplicate sessions,
 * and then checkAdditionalInfoThenGetQuote sends the user to additional info or rate shortcuts. A
 * step that waits on a dialog runs only from that dialog's callback.
 */
package com.veldavik.mobile.utils;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.AdditionalInfoActivity;
import com.veldavik.mobile.activity.GatedScanTicketActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.SpaceActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.VehicleUpdateActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.server.PRestService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.Range;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no fields of its own, so all state passed between flow steps
 * lives in Session, SessionHelper, AppData and the controller singletons.
 */
public final class ParkingSessionUtils {

    /**
     * Picks which dialog to show before selection, in a fixed order: the zone's first lockout,
     * else gated help for zone type "1", else the nonstandard-zone message, else the first
     * notification. Only the first lockout or notification in each list is shown. Gated help and
     * the nonstandard message are skipped for zone ids listed in the comma-separated AppData value
     * DISABLED_ZONE_SELECT_MESSAGE_IDS. Every branch ends in selectZoneSequence, so
     * afterSelectZone runs only once the dialogs shown reach their continuation.
     */
    public static void selectZone(final PZone zone, final Runnable afterSelectZone) {
        // Commits the selection. It sets the zone, clears any parent zone and keeps a space number
        // only for zone type "6". It also clears the licence plate and issues a fresh transaction
        // UUID, so each zone selection starts with its own transaction id.
        final Runnable selectZoneSequence = new Runnable() {
            @Override
            public void run() {
                Session.setZone(zone);
                Session.setParentZone(null);

                // For zone type "6" the space number is taken from the zone itself;
                // navigateForwardAfterSelectZone later passes this stored number to checkSpace.
                if (Session.getZone() == null || Session.getZone().getZoneTypeId().equals("6")) {
                    Session.setSpaceNumber(zone.getSingleSpaceNumber());
                } else {
                    Session.setSpaceNumber(null);
                }

                Session.setLicensePlateNumber(null);
                SessionHelper.setTransactionUuid(UUID.randomUUID().toString());

                afterSelectZone.run();
            }
        };

        if (!zone.getLockouts().isEmpty()) {
            // The lockout alert gets selectZoneSequence as its continuation, so here selection
            // still goes on once the alert is closed, unlike selectZoneFromParent.
            ParkingSessionUtils.showLockout(zone.getLockouts().get(0), selectZoneSequence);
        } else if (zone.getZoneTypeId().equals("1") &&
                !Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")).contains(zone.getZoneId())) {
            // On the ticket scan screen the help dialog is not shown again; only a notification,
            // if the zone has one, comes before the selection.
            if (!(MobileApp.getActivityContext() instanceof GatedScanTicketActivity)) {
                // A gated zone shows the help dialog first, then the zone's first notification,
                // then the selection, so a notification is queued behind the help dialog rather
                // than replacing it.
                showGatedHelpDialog(zone, new Runnable() {
                    @Override
                    public void run() {
                        if (!zone.getNotifications().isEmpty()) {
                            ParkingSessionUtils.showNotification(zone.getNotifications().get(0), selectZoneSequence);
                        } else {
                            selectZoneSequence.run();
                        }
                    }
                });
            } else if (!zone.getNotifications().isEmpty()) {
                ParkingSessionUtils.showNotification(zone.getNotifications().get(0), selectZoneSequence);
            } else {
                selectZoneSequence.run();
            }
        } else if (zone.getNonstandardAttributes() != null &&
                !zone.getNonstandardAttributes().getMessage().isEmpty() &&
                !Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")).contains(zone.getZoneId())) {
            // Uses the same chaining as the gated case: the message dialog, then the first
            // notification, then selectZoneSequence.
            showNonstandardZoneSelectDialog(zone, new Runnable() {
                @Override
                public void run() {
                    if (!zone.getNotifications().isEmpty()) {
                        ParkingSessionUtils.showNotification(zone.getNotifications().get(0), selectZoneSequence);
                    } else {
                        selectZoneSequence.run();
                    }
                }
            });
        } else if (!zone.getNotifications().isEmpty()) {
            ParkingSessionUtils.showNotification(zone.getNotifications().get(0), selectZoneSequence);
        } else {
            selectZoneSequence.run();
        }
    }

    // Similar but slightly different version of ZoneSelect method, used when selecting a zone within a parent zone.
    public static void selectZoneFromParent(final PZone parent, final PZone zone, final Runnable afterSelectZone) {
        // A lockout here ends the selection: the alert gets a no-op continuation, so
        // afterSelectZone never runs.
        if (!zone.getLockouts().isEmpty()) {
            ParkingSessionUtils.showLockout(zone.getLockouts().get(0));
        } else {
            // Unlike selectZone, this sets the parent along with the zone and leaves the space
            // number, licence plate and transaction UUID as they were.
            final Runnable continueSelectingZone = new Runnable() {
                @Override
                public void run() {
                    Session.setParentZone(parent);
                    Session.setZone(zone);

                    afterSelectZone.run();
                }
            };

            if (!zone.getNotifications().isEmpty()) {
                ParkingSessionUtils.showNotification(zone.getNotifications().get(0), continueSelectingZone);
            } else {
                continueSelectingZone.run();
            }
        }
    }

    /**
     * Shows a lockout alert whose dismissal does nothing further; this is how a lockout stops a
     * flow.
     */
    private static void showLockout(final PLockout lockout) {
        ParkingSessionUtils.showLockout(lockout, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Falls back to the default lockout title and description strings when the lockout's own
     * values are empty strings, and hands the continuation to ViewUtils.alert.
     */
    private static void showLockout(final PLockout lockout, final Runnable selectZoneSequence) {
        String title = "";
        if (!"".equals(lockout.getTitle())) {
            title = lockout.getTitle();
        } else {
            title = Strings.get(R.string.zw_lockout_title);
        }

        String message = "";
        if (!"".equals(lockout.getDescription())) {
            message = lockout.getDescription();
        } else {
            message = Strings.get(R.string.zw_lockout_description);
        }

        ViewUtils.alert(MobileApp.getActivityContext(), title, message, selectZoneSequence);
    }

    /**
     * Shows gated help outside zone selection. With no zone, the suppress choice sets
     * DISABLE_NON_ZONE_GATED_HELP_DIALOG instead of recording a zone id, and there is no
     * continuation to run.
     */
    public static void showGatedHelpDialog() {
        showGatedHelpDialog(null, null);
    }

    /**
     * Builds the message from up to four optional step strings, each appended only if all earlier
     * steps are present. For example, with steps 1, 2 and 4 present but step 3 absent, the message
     * is two newlines, step 1, a newline and step 2, and step 4 is dropped.
     */
    private static void showGatedHelpDialog(final PZone zone, final Runnable afterDialogShown) {
        StringBuilder helpDialogMessage = new StringBuilder("");
        if (Strings.isPresent(R.string.gated_help_dialog_message_step_1)) {
            helpDialogMessage.append('\n');
            helpDialogMessage.append('\n');
            helpDialogMessage.append(Strings.get(R.string.gated_help_dialog_message_step_1));
            if (Strings.isPresent(R.string.gated_help_dialog_message_step_2)) {
                helpDialogMessage.append('\n');
                helpDialogMessage.append(Strings.get(R.string.gated_help_dialog_message_step_2));
                if (Strings.isPresent(R.string.gated_help_dialog_message_step_3)) {
                    helpDialogMessage.append('\n');
                    helpDialogMessage.append(Strings.get(R.string.gated_help_dialog_message_step_3));
                    if (Strings.isPresent(R.string.gated_help_dialog_message_step_4)) {
                        helpDialogMessage.append('\n');
                        helpDialogMessage.append(Strings.get(R.string.gated_help_dialog_message_step_4));
                    }
                }
            }
        }
        // The callbacks given after the message are, in order: the plain continuation; one that
        // records suppression and then continues; and one that leaves the ticket scan screen when
        // the dialog is shown there.
        PDialog helpDialog = new PDialog(
            MobileApp.getActivityContext(),
            Strings.get(R.string.gated_help_dialog_title),
            helpDialogMessage.toString(),
            afterDialogShown,
            new Runnable() {
                @Override
                public void run() {
                    if (zone != null) {
                        // Copies into an ArrayList because Arrays.asList returns a fixed-size list
                        // that would throw on add.
                        List<String> disabledMessageIds = new ArrayList<>(Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")));
                        // Appending the zone id makes selectZone skip the gated help dialog for
                        // this zone on later selections.
                        disabledMessageIds.add(zone.getZoneId());
                        AppData.setString("DISABLED_ZONE_SELECT_MESSAGE_IDS", TextUtils.join(",", disabledMessageIds));
                    } else {
                        AppData.setBoolean("DISABLE_NON_ZONE_GATED_HELP_DIALOG", true);
                    }

                    if (afterDialogShown != null) {
                        afterDialogShown.run();
                    }
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    if (MobileApp.getActivityContext() instanceof GatedScanTicketActivity) {
                        ((GatedScanTicketActivity)(MobileApp.getActivityContext())).navigateBack();
                    }
                }
            }
        );
        helpDialog.setPositiveButtonText(Strings.get(R.string.gated_help_dialog_button_positive));
        helpDialog.setNegativeButtonText(Strings.get(R.string.gated_help_dialog_button_positive_suppress));
        helpDialog.setNeutralButtonText(Strings.get(R.string.gated_help_dialog_button_negative));

        Resources res = MobileApp.getActivityContext().getResources();
        // getIdentifier looks up the drawable by name and returns 0 when the package has no such
        // resource.
        int imageResourceId = res.getIdentifier("gated_help_dialog_image", "drawable", MobileApp.getActivityContext().getPackageName());
        helpDialog.setImageResourceId(imageResourceId);
        helpDialog.show();
    }

    /**
     * Shows the zone's nonstandard category name and message, posted to the UI thread. The first
     * callback is null and the second continues selection. The third adds the zone id to
     * DISABLED_ZONE_SELECT_MESSAGE_IDS before continuing, so selectZone no longer shows this
     * message for the zone.
     */
    private static void showNonstandardZoneSelectDialog(final PZone zone, final Runnable postMessageCallback) {
        MobileApp.getActivityContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PDialog dialog = new PDialog(MobileApp.getActivityContext(),
                        zone.getNonstandardAttributes().getCategoryName(),
                        zone.getNonstandardAttributes().getMessage(),
                        null,
                        postMessageCallback,
                        new Runnable() {
                            @Override
                            public void run() {
                                List<String> dismissedMessages = new ArrayList<String>(Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")));
                                dismissedMessages.add(zone.getZoneId());
                                AppData.setString("DISABLED_ZONE_SELECT_MESSAGE_IDS", TextUtils.join(",", dismissedMessages));

                                postMessageCallback.run();
                            }
                        });

                dialog.setPositiveButtonText(Strings.get(R.string.cancel));
                dialog.setNegativeButtonText(Strings.get(R.string.continueword));
                dialog.setNeutralButtonText(Strings.get(R.string.zone_select_dialog_button_accept_dimiss));

                // An override colour of 0 leaves the dialog's default title and button colours in
                // place.
                if (zone.getNonstandardAttributes().getOverrideColor() != 0) {
                    dialog.setTitleTextColor(zone.getNonstandardAttributes().getOverrideColor());
                    dialog.setButtonColor(zone.getNonstandardAttributes().getOverrideColor());
                }

                dialog.show();
            }
        });
    }

    /**
     * Shows a notification as a Continue/Cancel dialog on the UI thread, passing the continuation
     * as the first callback and null as the second. An empty title or description falls back to
     * the same default strings a lockout uses.
     */
    private static void showNotification(final PLockout notification, final Runnable selectZoneSequence) {
        MobileApp.getActivityContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = "";
                if (!"".equals(notification.getTitle())) {
                    title = notification.getTitle();
                } else {
                    title = Strings.get(R.string.zw_lockout_title);
                }

                String message = "";
                if (!"".equals(notification.getDescription())) {
                    message = notification.getDescription();
                } else {
                    message = Strings.get(R.string.zw_lockout_description);
                }

                PDialog notificationDialog = new PDialog(
                    MobileApp.getActivityContext(),
                    title,
                    message,
                    selectZoneSequence,
                    null
                );
                notificationDialog.setPositiveButtonText(Strings.get(R.string.continueword));
                notificationDialog.setNegativeButtonText(Strings.get(R.string.cancel));
                notificationDialog.show();
            }
        });
    }

    // from zoneselect to payment method/vehicle/space select
    public static void navigateForwardAfterSelectZone() {
        // Built up front because both the after-login intent for zone type "3" and the logged-in
        // branch for that type use this vehicle list intent with paymentFlow set.
        final Intent vehicleActivityIntent = Router.newIntent(VehicleListActivity.class, new HashMap<String, Object>() {
            {
                put("paymentFlow", true);
            }
        });

        // A logged-out user is sent to login when a non-Facebook account is valid, or to welcome
        // otherwise. Only zone types "2" and "3" store an after-login intent here; for other types
        // none is set.
        if (!AppData.getBoolean("USER_IS_LOGGED_IN")) {
            if (Session.getZone() != null && Session.getZone().getZoneTypeId().equals("2")) {
                Session.setAfterLoginIntent(Router.newIntent(SpaceActivity.class));
            } else if (Session.getZone() != null && Session.getZone().getZoneTypeId().equals("3")) {
                Session.setAfterLoginIntent(vehicleActivityIntent);
            }

            if (LoginUtils.isNonFacebookAccountValid()) {
                Router.go(LoginActivity.class);
            } else {
                Router.go(WelcomeActivity.class);
            }
        } else {
            // When logged in, the zone type id picks the next screen. A type other than "1", "2",
            // "3" and "6", or no zone at all, leads to no navigation.
            if (Session.getZone() != null && Session.getZone().getZoneTypeId().equals("1")) {
                // Gated zones need a scanned ticket first; when a ticket is already held, payment
                // selection starts directly.
                final boolean needToScanQRCode = !GatedSessionController.getInstance().hasTicket();
                if (needToScanQRCode) {
                    Router.go(GatedScanTicketActivity.class, new HashMap<String, Object>() {
                        {
                            put("isZoneSelectFlow", true);
                        }
                    });
                } else {
                    ParkingSessionUtils.beginPaymentMethodSelection();
                }
            } else if (Session.getZone() != null && Session.getZone().getZoneTypeId().equals("2")) {
                Router.go(SpaceActivity.class);
            } else if (Session.getZone() != null && Session.getZone().getZoneTypeId().equals("3")) {
                Router.go(vehicleActivityIntent);
            } else if (Session.getZone() != null && Session.getZone().getZoneTypeId().equals("6")) {
                // Uses the space number that selectZoneSequence stored for type "6".
                checkSpace(Session.getSpaceNumber());
            }
        }
    }

    /**
     * Asks the server whether the space exists in the current zone while a spinner is shown,
     * sending an empty zone number when no zone is set. A lockout in the reply shows only the
     * lockout alert and ends the flow. Otherwise the first notification, if any, is shown before
     * confirmSelectSpace, which asks about a duplicate session when duplicatesession is "1".
     */
    public static void checkSpace(final String spaceNumber)
    {
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.spw_verifying_space));
        PRestService.spaceExists(new HashMap<String, String>() {
            {
                put("zoneNumber", Session.getZone() != null ? Session.getZone().getZoneNumber() : "");
                put("spaceNumber", spaceNumber);
            }
        },
        response -> {
            ViewUtils.hideCurrentActivitySpinner();
            try {
                JSONObject data = response.getJSONObject("data");
                JSONArray lockoutsInfo = data.getJSONArray("currentlockouts");
                if (lockoutsInfo.length() > 0 && Session.getZone() != null) {
                    ParkingSessionUtils.showLockout(new PLockout(lockoutsInfo.getJSONObject(0)));
                }
                else {
                    final boolean isDurationSession = "1".equals(data.getString("duplicatesession"));
                    JSONArray notifications = data.getJSONArray("currentnotifications");
                    if (notifications.length() > 0) {
                        PLockout notification = new PLockout(notifications.getJSONObject(0));
                        final String spaceNumberCopy = spaceNumber;
                        showNotification(notification, new Runnable() {
                            @Override
                            public void run() {
                                confirmSelectSpace(spaceNumberCopy, isDurationSession);
                            }
                        });
                    } else {
                        confirmSelectSpace(spaceNumber, isDurationSession);
                    }
                }
            } catch (JSONException exception) {
                // A reply missing data, currentlockouts, duplicatesession or currentnotifications
                // ends here with the generic API error.
                exception.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        },
        error -> {
            try {
                ViewUtils.hideCurrentActivitySpinner();

                // A retry dialog is offered only when the whitelabel enables it and the status
                // falls between 500 and 600. Its retry repeats the whole check for the same space;
                // its other callback resets the retry click count.
                if (Whitelabel.getShowRetryButton() && null != error && isApiFailure(error.getInt("status"))) {
                    ViewUtils.showRetryDialogue(MobileApp.getActivityContext(),
                        new Runnable() {
                            @Override
                            public void run() {
                                checkSpace(spaceNumber);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                ViewUtils.resetRetryButtonClickCount();
                            }
                        });
                } else {
                    ViewUtils.showApiErrorMessage(error, Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_error_message));
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Range.between builds an inclusive range, so 500 and 600 both count: 503 gives true, while
     * 404 and 601 give false.
     */
    public static boolean isApiFailure(int statusCode) {
        Range<Integer> apiRange = Range.between(500, 600);
        return apiRange.contains(statusCode);
    }

    /**
     * With confirm true, a yes/no duplicate-session dialog asks first, and only yes stores the
     * space. With false, the space is stored at once.
     */
    public static void confirmSelectSpace(final String spaceNumber, boolean confirm) {
        if (confirm) {
            MobileApp.getActivityContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PDialog confirmSpaceSelectionDialog = new PDialog(MobileApp.getActivityContext(),
                            Strings.get(R.string.spw_duplicate_session),
                            Strings.get(R.string.spw_duplicate_session_message),
                            new Runnable() {
                                @Override
                                public void run() {
                                    confirmSpaceSelection(spaceNumber);
                                }
                            }, null);

                    confirmSpaceSelectionDialog.setPositiveButtonText(Strings.get(R.string.yes));
                    confirmSpaceSelectionDialog.setNegativeButtonText(Strings.get(R.string.no));
                    confirmSpaceSelectionDialog.show();
                }
            });
        } else {
            confirmSpaceSelection(spaceNumber);
        }
    }

    /**
     * Stores the chosen space number in Session, then continues to additional info or rate
     * shortcuts.
     */
    private static void confirmSpaceSelection(String spaceNumber) {
        Session.setSpaceNumber(spaceNumber);
        checkAdditionalInfoThenGetQuote();
    }

    // from vehicle list to additional info or rate shortcuts
    public static void selectVehicle(final PVehicle vehicle) {
        // When the operator requires a vehicle type and this vehicle's type is 0, the user is sent
        // to update the vehicle (request code 121) and the duplicate check is not made on this
        // call.
        final boolean saveVehicleTypeRequired = Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required");
        if (saveVehicleTypeRequired && (vehicle.getType() == 0)) {
            Router.goForResult(VehicleUpdateActivity.class, 121, new HashMap<String, Object>() {
                {
                    put("vehicleTypeRequired", true);
                    put("vehicleJsonData", vehicle.getJsonData());
                }
            });
            return;
        }

        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.loading));
        // The state abbreviation is sent only when the vehicle has one; the zone number is empty
        // when no zone is set.
        PRestService.checkDuplicateVehicleSession(new HashMap<String, String>() {
            {
                put("lpn", vehicle.getLpn());
                if (vehicle.getStateAbbreviation() != null) {
                    put("stateAbbreviation", vehicle.getStateAbbreviation());
                }
                put("zoneNumber", Session.getZone() != null ? Session.getZone().getZoneNumber() : "");
            }
        },
        response -> {
            ViewUtils.hideCurrentActivitySpinner();

            try {
                JSONObject data = response.getJSONObject("data");
                // Pending violations show a notice first, and its OK runs the duplicate session
                // check, so the flow continues either way.
                if (data.has("violations") && data.getJSONArray("violations").length() > 0) {
                    MobileApp.getActivityContext().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String title = Strings.get(R.string.violations_notification_title);
                            String message = Strings.get(R.string.violations_notification_text);
                            // The server's pendingViolationMessage replaces the default text; if
                            // that key is missing, the default text is kept.
                            try {
                                message = data.getString("pendingViolationMessage");
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }
                            PDialog pDialog = new PDialog(MobileApp.getActivityContext(),
                                    title,
                                    message,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            checkDuplicateSession(response, vehicle);
                                        }
                                    }, null);

                            pDialog.setPositiveButtonText(Strings.get(R.string.ok));
                            pDialog.show();
                        }
                    });
                } else {
                    checkDuplicateSession(response, vehicle);
                }
            } catch (JSONException jsonException) {
                // A reply whose data cannot be read for violations still goes on to the duplicate
                // check, which reads data again itself.
                checkDuplicateSession(response, vehicle);
            }
        },
        error -> {
            ViewUtils.hideCurrentActivitySpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    /**
     * Reads duplicatesession from the same reply as an integer. A value of 1 shows a yes/no
     * dialog, and only yes selects the vehicle; any other value selects it directly. If the field
     * cannot be read, the exception is printed and no vehicle is selected.
     */
    private static void checkDuplicateSession(JSONObject response, final PVehicle vehicle) {
        try {
            JSONObject data = response.getJSONObject("data");
            boolean isDurationSession = (data.getInt("duplicatesession") == 1);
            if (isDurationSession) {
                MobileApp.getActivityContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PDialog pDialog = new PDialog(MobileApp.getActivityContext(),
                                Strings.get(R.string.spw_duplicate_session),
                                Strings.get(R.string.spw_duplicate_session_lpn_message),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        confirmVehicleSelection(vehicle);
                                    }
                                }, null);
                        pDialog.setPositiveButtonText(Strings.get(R.string.yes));
                        pDialog.setNegativeButtonText(Strings.get(R.string.no));
                        pDialog.show();
                    }
                });

            } else {
                confirmVehicleSelection(vehicle);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Copies the plate number, state id and state abbreviation into Session;
     * validateAdditionalInfo later sends the plate number and state id as lpn and state_id.
     */
    private static void confirmVehicleSelection(PVehicle vehicle) {
        Session.setLicensePlateNumber(vehicle.getLpn());
        Session.setLicensePlateStateId(vehicle.getStateId());
        Session.setLicensePlateState(vehicle.getStateAbbreviation());

        checkAdditionalInfoThenGetQuote();
    }

    // after space or vehicle selection: to additional info, or to rate shortcuts
    private static void checkAdditionalInfoThenGetQuote() {
        // The zone's additional info items are handed to AdditionalInfoItemController before
        // AdditionalInfoActivity opens. With no items, rate shortcuts are fetched straight away.
        if (Session.getZone() != null && Session.getZone().getAdditionalInfoItems().size() > 0) {
            AdditionalInfoItemController.getInstance().setAdditionalInfoItems(Session.getZone().getAdditionalInfoItems());
            Router.go(AdditionalInfoActivity.class, new HashMap<String, Object>() {
                {
                    put("paymentFlow", true);
                }
            });
        } else {
            RateShortcutUtils.getRateShortcuts();
        }
    }

    // validates the additional info responses, then runs the callback
    public static void validateAdditionalInfo(final JSONArray additionalInfoResponses, final Runnable postValidationCallback) {
        // Sends the responses with the zone id, plate state id and plate number from Session,
        // using an empty string for any value that is unset.
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.loading));
        PRestService.validateAdditionalInfoItem(new HashMap<String, String>() {
            {
                put("additionalinforesponses", additionalInfoResponses.toString());
                put("zoneId", Session.getZone() != null ? Session.getZone().getZoneId() : "");
                put("state_id", Session.getLicensePlateStateId() != null ? Session.getLicensePlateStateId() : "");
                put("lpn", Session.getLicensePlateNumber() != null ? Session.getLicensePlateNumber() : "");
            }
        },
                response -> {
                    ViewUtils.hideCurrentActivitySpinner();

                    String displayMessage = null;
                    try {
                        if (response.has("display_message")) {
                            JSONObject displayMessageObject = response.getJSONObject("display_message");

                            // The reply's display_message maps locale strings to text: the current
                            // locale's key is preferred, then en_US. For example, with locale
                            // fr_CA and only en_US present, the English text is used; with neither
                            // key there is no message.
                            String locale = LocaleUtils
                                    .getLocale().toString();
                            if (displayMessageObject.has(locale)) {
                                displayMessage = displayMessageObject
                                        .getString(locale);
                            } else if (displayMessageObject.has("en_US")) {
                                displayMessage = displayMessageObject
                                        .getString("en_US");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {

                        // The finally block runs even after a parse error, so the flow still
                        // continues. A message is shown as a notice that is given the callback;
                        // with no message, the callback runs at once.
                        if (!TextUtils.isEmpty(displayMessage)) {
                            ViewUtils.alert(MobileApp.getActivityContext(),
                                    Strings.get(R.string.notice),
                                    displayMessage, postValidationCallback);
                        } else {
                            postValidationCallback.run();
                        }
                    }
                },
                error -> {
                    ViewUtils.hideCurrentActivitySpinner();

                    String displayMessage = null;
                    try {
                        if (error.has("display_message")) {
                            JSONObject displayMessageObject = error.getJSONObject("display_message");

                            String locale = LocaleUtils
                                    .getLocale().toString();
                            if (displayMessageObject.has(locale)) {
                                displayMessage = displayMessageObject
                                        .getString(locale);
                            } else if (displayMessageObject.has("en_US")) {
                                displayMessage = displayMessageObject
                                        .getString("en_US");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // On failure the callback is not run. A localized message is shown as an
                        // error; otherwise the generic API error for the reply is shown.
                        if (!TextUtils.isEmpty(displayMessage)) {
                            ViewUtils.alert(MobileApp.getActivityContext(),
                                    Strings.get(R.string.error),
                                    displayMessage);
                        } else {
                            ViewUtils.showApiErrorMessage(error);
                        }
                    }
                });
    }

    // Retrieve model objects / stuff
    public static POperatorSettings getOperatorSettings() {
        // Zone-level operator settings take precedence; with no zone, or a zone without its own
        // settings, the app-wide settings are returned.
        if (Session.getZone() != null && Session.getZone().getOperatorSettings() != null) {
            return Session.getZone().getOperatorSettings();
        } else {
            return MobileApp.getOperatorSettings();
        }
    }

    /**
     * Scans the parked sessions in order and returns the first whose entry id matches, or null
     * when none does.
     */
    public static PSession getSessionById(int sessionId) {
        for (PSession pSession : Session.getParkedSessions()) {
            if (pSession.getEntryId() == sessionId) {
                return pSession;
            }
        }

        return null;
    }

    /**
     * Returns the first parked session whose entry/exit type is "fastpass", or null when there is
     * none.
     */
    public static PSession getSparkSession() {
        for (PSession pSession : Session.getParkedSessions()) {
            if (pSession.getEntryExitType().equals("fastpass")) {
                return pSession;
            }
        }

        return null;
    }

    /**
     * Restarts from the root screen at space entry for zone type "2" or at the vehicle list for
     * type "3"; any other type, or no zone, goes back to zone entry.
     */
    public static void goToSpaceOrVehicleActivity() {
        if (Session.getZone() != null && Session.getZone().getZoneTypeId().equals("2")) {
            Router.goFromRoot(SpaceActivity.class);
        } else if (Session.getZone() != null && Session.getZone().getZoneTypeId().equals("3")) {
            Router.goFromRoot(Router.newIntent(VehicleListActivity.class, new HashMap<String, Object>() {
                {
                    put("paymentFlow", true);
                }
            }));
        } else {
            Utils.goToZoneEntry();
        }
    }

    /**
     * Starts payment with no rate shortcut, so the free-shortcut branch cannot apply.
     */
    public static void beginPaymentMethodSelection() {
        beginPaymentMethodSelection(null);
    }

    /**
     * Picks a payment path in order. It uses the zone cash account when the operator allows only
     * that, then a shortcut totalling 0 cents (billing type "1", no card), then the default card
     * when use_default_card is on. Otherwise it opens the payment method screen. The first three
     * paths start parking directly through a new SessionHelper.
     */
    static void beginPaymentMethodSelection(final PShortcut shortcut) {
        PCard defaultCard = Utils.getDefaultCard();
        String defaultCardId = null;

        if (null != defaultCard) {
            defaultCardId = defaultCard.getId();
        }

        // The family id is cleared first, so only the fleet zone cash branch sets one for this
        // purchase.
        Session.clearCurrentFamilyId();
        // These settings come from the zone when it has its own, while the default card check
        // below reads the whitelabel settings instead.
        final POperatorSettings operatorSettings = getOperatorSettings();

        // If whitelabel is zonecash only,
        // pay with the whitelabel's zone cash account
        if (operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() == 1) {
            final SessionHelper sessionHelper = new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext());
            Session.setBillingTypeId("2");
            Session.setValidationCode(null);
            if (Whitelabel.isFleetApp()) {
                // A fleet app without a family zone cash account logs out and never starts
                // parking.
                if (Session.getFamilyZoneCashAccount() == null) {
                    LoginUtils.logout();
                    return;
                }
                Session.setCurrentFamilyId(Session.getFamilyZoneCashAccount().getFamilyId());
            } else {
                // Sets the zone cash billing type to "1" when the account has an offer card, or to
                // "5" when it has a PayPal id; with neither, the existing value is left unchanged.
                if (Session.getWhitelabelZoneCashAccount().getOfferCard() != null) {
                    Session.setZCBillingType("1");
                } else if (Session.getWhitelabelZoneCashAccount().getPaypalId() != null) {
                    Session.setZCBillingType("5");
                }
                SessionHelper.setPickedOffer(Session.getWhitelabelZoneCashAccount());
                sessionHelper.setOfferId(Session.getWhitelabelZoneCashAccount().getOfferId());
            }

            // Takes the zone cash id from the same account used above: the family account for
            // fleet apps, the whitelabel account otherwise.
            sessionHelper.setZoneCashId(
                Whitelabel.isFleetApp()
                    ? Session.getFamilyZoneCashAccount().getZoneCashId()
                    : Session.getWhitelabelZoneCashAccount().getId());
            sessionHelper.startParking();
        } else if (shortcut != null && shortcut.getTotalRateInCents() == 0) {
            final SessionHelper sessionHelper = new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext());
            Session.setBillingTypeId("1");
            sessionHelper.startParking();
        } else if (defaultCardId != null && Whitelabel.getOperatorSettings().isEnabled("use_default_card")) {
            final SessionHelper sessionHelper = new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext());
            Session.setBillingTypeId("1");
            sessionHelper.setCardId(defaultCardId);
            sessionHelper.setUsingDefaultCard(true);
            sessionHelper.startParking();
        } else {
            Router.go(PaymentMethodActivity.class);
        }
    }

    // steps back from rate selection: to the rate shortcuts, or out of the quote
    public static void cancelTransaction(final PSession session) {
        // Returns to rate shortcuts when shortcuts are not skipped or when skipping leads to the
        // duration picker; only when shortcuts are skipped outright does it leave the quote.
        // Whether a session exists is passed as the flag to both checks.
        if (!RateShortcutUtils.shouldSkipShortcuts(session != null) ||
            RateShortcutUtils.shouldSkipShortcutsAndGoToDurationPicker(session != null)) {
            RateShortcutUtils.getRateShortcuts(session);
        } else {
            ParkingSessionUtils.cancelQuote(session);
        }
    }

    // leaves the quote: back to the session, to space or vehicle select, or to zone entry
    public static void cancelQuote(final PSession currentSession) {
        // With an existing session, the user returns to it from the root, keyed by its entry id.
        if (currentSession != null) {
            Router.goFromRoot(SessionActivity.class, new HashMap<String, Object>() {
                {
                    put("parkerentryid", currentSession.getEntryId());
                }
            });
        } else if (Session.getZone() != null && Session.getZone().getAdditionalInfoItems().isEmpty()) {
            ParkingSessionUtils.goToSpaceOrVehicleActivity();
        } else {
            // A zone with additional info items, or no zone at all, goes back to zone entry rather
            // than to space or vehicle selection.
            Utils.goToZoneEntry();
        }
    }

    /**
     * Quotes a gated session using the stored payment options and the scanned ticket id. The
     * reply's confirmationitems are stored in GatedSessionController before afterQuote runs, so
     * the continuation can read them. A reply without that array shows the generic API error, and
     * afterQuote is not run.
     */
    static void quoteGatedParking(final Runnable afterQuote) {
        PRestService.quoteGatedParking(new HashMap<String, String>() {
            {
                put("paymentOptions", Session.getPaymentOptions());
                put("ticketId", GatedSessionController.getInstance().getTicketId());
            }
        },
            response -> {
                try {
                    GatedSessionController.getInstance().setConfirmationItems(response.getJSONArray("confirmationitems"));
                    afterQuote.run();
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    ViewUtils.showApiErrorMessage();
                }
            },
            error -> {
                ViewUtils.hideCurrentActivitySpinner();
                ViewUtils.showApiErrorMessage(error);
            });
    }
}
