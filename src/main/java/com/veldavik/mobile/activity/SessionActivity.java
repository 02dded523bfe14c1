/*
 * Shows one parking session and runs the actions on it: starting or renewing a session, reloading
 * it, showing its details and timer, and extending, validating, stopping, renewing, showing zone
 * info, exiting a garage and editing additional info. onCreate either calls startParking, whose
 * worker thread sends the start request and hands the PResponse to parseResponse, or calls
 * loadCurrentParkingSession. That load refreshes the parker status, chooses selectedParkerSession,
 * reschedules reminders and calls updateUI. updateUI rebuilds the detail rows and panel buttons
 * and fetches the server time, so startTimer measures remaining or elapsed time against the server
 * clock. Shared state lives in the static Session, SessionHelper and AppData flags and in
 * selectedParkerSession. A local "EXTEND_EVENT" broadcast for the shown entry id triggers a
 * reload.
 */
package com.veldavik.mobile.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.underscore.$;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPButton;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.services.ReminderUtils;
import com.veldavik.mobile.slidemenu.SlidingUpPanelLayout;
import com.veldavik.mobile.utils.AdditionalInfoItemController;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.GatedSessionController;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.NotificationUtils;
import com.veldavik.mobile.utils.PConfirmationItem;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PValidation;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionActivity extends PActivity {

    /**
     * Set once updateUI opens the rate-the-app dialog, so later updateUI calls from onResume or
     * reloads in this activity instance don't open it again.
     */
    private boolean rateAppDialogShown;
    /**
     * Set in onDestroy and read by the countdown's onFinish, so an expiry that fires after the
     * activity is gone posts no notification and opens no dialog.
     */
    private boolean activityDestroyed = false;

    /**
     * The session on screen. It comes from the "parkerentryid" param in onCreate and is replaced
     * on every successful getParkerStatus. Most helpers check it for null because it stays null
     * until a load picks a session.
     */
    private PSession selectedParkerSession;

    //side menu Session Options
    private SlidingUpPanelLayout mSlidingUpPanelLayout;

    /**
     * Emptied and refilled with one label/value row per confirmation item on every updateUI.
     */
    private LinearLayout sessionDetails;

    /**
     * Countdown for sessions with a fixed exit time. initCountDownTimer cancels the old one before
     * assigning a new one, so at most one of these ticks at a time.
     */
    private CountDownTimer durationTimer;
    /**
     * Digit views that updateCountTimerDuration fills with zero-padded two-digit strings.
     */
    private TextView durationTimerDaysString, durationTimerHoursString, durationTimerMinutesString, durationTimerSecondsString;
    /**
     * durationCountFlipDaysOrSeconds shows the day section or the seconds section, never both.
     */
    private LinearLayout timeSectionSecondView, timeSectionDayView, timeSectionViewDayHourPadding, timeSectionViewMinuteSecondPadding;

    private final int MILLISECONDS_IN_SECOND = 1000;
    /**
     * Milliseconds from server "now" to exit time, set by startTimer. It starts at 0.
     */
    private Long remainingTime = Long.parseLong("0");
    /**
     * Milliseconds from entry time to server "now", set by startTimer and used as the start value
     * of the count-up timer.
     */
    private Long elapsedTime = Long.parseLong("0");
    /**
     * Built in code in onCreate, not taken from the layout. Only its base is used:
     * initCountUpTimer sets it and the display Timer reads it back each second.
     */
    private Chronometer countUpTimer;
    /**
     * Background java.util.Timer that drives the count-up display. It is cancelled before each
     * replacement and in onDestroy.
     */
    private Timer countUpDisplayTimer;

    private TextView locationText;
    private TextView zoneText;

    /**
     * Found and loaded only by setupWebview for QR-gated sessions, so it stays null for other
     * sessions. That is why onResume and onPause check it.
     */
    private WebView zoneInfoWebView;

    /**
     * Request code for ValidationActivity. onActivityResult reloads the session only when a result
     * comes back with this code.
     */
    private static final int VALIDATION_REQUEST_CODE = 1;

    /**
     * Action name the local receiver is registered for in onCreate.
     */
    private static final String EXTEND_EVENT = "EXTEND_EVENT";

    /**
     * Request code for the notification-permission request in configureReminders.
     * onRequestPermissionsResult matches on it.
     */
    private final int POST_NOTIFICATIONS_REQUEST_CODE = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, using the base context, so the field exists before any
        // load callback can reach initCountUpTimer.
        countUpTimer = new Chronometer(getBaseContext());
        super.onCreate(savedInstanceState);
        // On Android 10 and later the content is laid out behind the navigation bar with stable
        // insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        setContentView(R.layout.activity_session);
        setupUI(findViewById(R.id.parent));
        // Must run before any load, because the load callback calls updateUI, which uses the views
        // and the sliding panel looked up here.
        initComponents();
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(EXTEND_EVENT));
        // An explicit entry id shows that session unless a renewal is pending. A fastpass launch
        // reloads. A requested start or renewal sends a new start, unless
        // Session.isStartParkingAttempt shows that an earlier start request has not been answered
        // yet. That stops a recreated activity from sending a second start. Every other case
        // reloads.
        if (!Session.isRenewParkingAttempt() && activityParams.containsKey("parkerentryid")) {
            selectedParkerSession = ParkingSessionUtils.getSessionById(activityParams.getInt("parkerentryid"));
            setSessionTitle();
            // Shows the refresh spinner while the status request runs.
            loadCurrentParkingSession(true);
        } else {
            if (activityParams.getBoolean("show_fastpass_session", false)) {
                loadCurrentParkingSession(true);
            } else if ((Session.isStartParking() || Session.isRenewParkingAttempt()) && !Session.isStartParkingAttempt()) {
                startParking();
            } else {
                loadCurrentParkingSession(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PLog.i("session activity started");
    }

    @Override
    public void onStop() {
        super.onStop();
        PLog.i("session activity stopped");
    }

    @Override
    public void onResume() {
        super.onResume();
        PLog.i("**** session activity resumed updating UI ****");
        // Each resume re-fetches the server time and restarts the timers, and re-checks the rating
        // and SMS-offer prompts.
        updateUI();
        if (zoneInfoWebView != null) {
            zoneInfoWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (zoneInfoWebView != null) {
            zoneInfoWebView.onPause();
        }
        super.onPause();
        // Hides the spinner so one started by a pending request doesn't stay visible over the next
        // screen.
        hideSpinner();
        PLog.i("session activity paused");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the timer cleanup so a countdown finishing from now on skips its UI work.
        activityDestroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // The display Timer runs on its own thread and would keep posting updates unless it is
        // cancelled here.
        if (countUpDisplayTimer != null) {
            countUpDisplayTimer.cancel();
        }
        PLog.i("session activity destroyed");
    }

    /**
     * indexOf returns -1 when the session isn't in the parked list, and the +1 turns that into 0.
     * A number is added only from position 2 on. The second parked session gets the title plus "
     * 2"; the first session, or a session missing from the list, gets the plain title.
     */
    private void setSessionTitle() {
        // set the correct number in the title if in split screen mode
        int currentSessionNum = (Session.getParkedSessions().indexOf(selectedParkerSession) +1);
        setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.sm_active_session) +
                                                   (currentSessionNum > 1 ? " " + currentSessionNum : ""));
    }

    /**
     * Opens CardUpdateActivity flagged as missing a card on file. Request code 0 doesn't match
     * VALIDATION_REQUEST_CODE, so returning from it doesn't reload the session.
     */
    private void openPaymentActivity() {
        // Payment screen is not accessible in fleet apps
        if (Whitelabel.isFleetApp()) {
            return;
        }
        Intent intent = new Intent(this, CardUpdateActivity.class);
        boolean missingCardOnFile = true;
        intent.putExtra("missingCardOnFile", missingCardOnFile);
        startActivityForResult(intent, 0);
    }

    /**
     * Same as openPaymentActivity, but also sets declinedCardTransaction. parseResponse uses it
     * only for the DECLINED status code.
     */
    private void openPaymentActivityOnDeclinedCardTransaction() {
        // Payment screen is not accessible in fleet apps
        if (Whitelabel.isFleetApp()) {
            return;
        }
        Intent intent = new Intent(this, CardUpdateActivity.class);
        boolean missingCardOnFile = true;
        intent.putExtra("missingCardOnFile", missingCardOnFile);
        boolean declinedCardTransaction = true;
        intent.putExtra("declinedCardTransaction", declinedCardTransaction);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(final int request_code, final int result_code, final Intent intent) {
        PLog.i(getTag(), "on activity result called");
        // Results with any other request code, including card updates (code 0), are ignored.
        if (request_code == VALIDATION_REQUEST_CODE) {
            loadCurrentParkingSession();
        }
    }

    private void stopParking() {
        PLog.i("call to stopParking()");
        showSpinner(Strings.get(R.string.sw_stop_parking));
        // The stop request blocks, so it runs on a new thread. parseStopParkingResponse then runs
        // on that worker thread, not on the UI thread.
        new Thread(() -> parseStopParkingResponse(PRestService.stopParking(Integer.toString(selectedParkerSession.getEntryId())))
        ).start();
    }

    /**
     * A null response body shows the generic API error. On success, the "command" in data picks
     * the texts: "STOP" uses the stopped title and message, with any confirmation items added
     * after a blank line; any other command keeps the canceled texts. The alert's callback cancels
     * this entry's reminder and reloads with sessionDeleted true, so the load picks another
     * session instead of fetching the same id again.
     */
    private void parseStopParkingResponse(PResponse pResponse) {
        JSONObject result = pResponse.response;
        hideSpinner();
        if (result == null) {
            ViewUtils.showApiErrorMessage();
            return;
        }
        try {
            String sessionStopFailureTitle = Strings.get(R.string.rate_calculation_failure_title);
            String sessionStopFailure = Strings.get(R.string.rate_calculation_failure);
            if (result.getInt("status") == PRestService.StatusCodes.SUCCESS) {
                String command = result.getJSONObject("data").getString("command");
                String parkingSessionCanceledTitle = Strings.get(R.string.parking_session_canceled_title);
                String parkingSessionCanceled = Strings.get(R.string.parking_session_canceled);
                if (command.equals("STOP")) {
                    parkingSessionCanceledTitle = Strings.get(R.string.parking_session_stopped_title);
                    parkingSessionCanceled = Strings.get(R.string.parking_session_stopped);
                    // An empty string from messageBuilder means nothing gets appended.
                    String confirmationItemsMsg = PConfirmationItem.messageBuilder(result.getJSONObject("data").optJSONArray("confirmationitems"));
                    if (!"".equals(confirmationItemsMsg)) {
                        parkingSessionCanceled = parkingSessionCanceled + "\n\n" + confirmationItemsMsg;
                    }
                }
                ViewUtils.alert(
                        this,
                        parkingSessionCanceledTitle,
                        parkingSessionCanceled,
                        new Thread(() -> {
                            // cancel the reminder
                            ReminderUtils.cancelReminder(SessionActivity.this, selectedParkerSession.getEntryId());
                            // sessionDeleted true makes loadCurrentParkingSession ignore the
                            // current entry id and choose a new session.
                            loadCurrentParkingSession(true, true);
                        })
                );
            } else {
                // Error code 854 switches to the stop-denied texts. Every other code keeps the
                // rate-calculation-failure texts set above.
                PLog.i("error code received: " + Integer.parseInt(result.get("errorcode").toString()));
                if((Integer)result.get("errorcode") == 854) {
                    sessionStopFailureTitle = Strings.get(R.string.stop_parking_denied_title);
                    sessionStopFailure = Strings.get(R.string.stop_parking_denied);
                }
                ViewUtils.showApiErrorMessage(
                        result,
                        sessionStopFailureTitle,
                        sessionStopFailure
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }
    }

    /**
     * Returns without any change when no zone is selected. Otherwise it hides the content, shows
     * the start spinner and builds the request from Session on a worker thread.
     */
    private void startParking() {
        PLog.i("call to startParking()");
        if (Session.getZone() == null) {
            return;
        }
        hideComponents();
        showSpinner(Strings.get(R.string.sw_start_parking));
        new Thread(() -> {
            PZone currentZone = Session.getZone();
            String duration = null;
            Date exitTimeDate = Session.getExitTime();
            Date entryTimeDate = Session.getEntryTime();
            // A duration is sent only when no exit time was chosen, and negative values become
            // "0". For example, 3600 gives "3600" and -5 gives "0".
            if (exitTimeDate == null) {
                int durationInSecs = Session.getDurationInSeconds();
                duration = durationInSecs <= 0 ? Integer.toString(0) : Integer.toString(durationInSecs);
            }
            // Set before the request and cleared in parseResponse. onCreate reads it to avoid
            // starting the same session twice.
            Session.setStartParkingAttempt(true);
            String entryId = null;
            // For a renewal, the entry being renewed is sent as entryId. A new session sends null.
            if (Session.isRenewParkingAttempt()) {
                entryId = String.valueOf(Session.getRenewParkingEntryId());
            }
            PResponse pResponse;
            // Gated zones send only the payment options and the ticket id held by
            // GatedSessionController, with no duration, times or plate.
            if (currentZone.getZoneTypeId().equals("1")) { // gated zone
                pResponse = PRestService.startGatedParking(Session.getPaymentOptions(), GatedSessionController.getInstance().getTicketId());
            } else if (Session.getSpaceNumber() == null) {
                if (exitTimeDate == null) {
                    pResponse = PRestService.startParking(currentZone.getZoneNumber(),
                            currentZone.getZoneId(), null, entryId, Session.getLicensePlateState(),
                            Session.getLicensePlateNumber(), entryTimeDate, duration,
                            Session.getPaymentOptions(), ViewUtils.getPhoneDetails());
                } else {
                    pResponse = PRestService.startParkingByDateTime(currentZone.getZoneNumber(),
                            currentZone.getZoneId(), null, entryId, Session.getLicensePlateState(),
                            Session.getLicensePlateNumber(), entryTimeDate, exitTimeDate,
                            Session.getPaymentOptions(), ViewUtils.getPhoneDetails());
                }
            } else {
                if (exitTimeDate == null) {
                    pResponse = PRestService.startParking(currentZone.getZoneNumber(),
                            currentZone.getZoneId(), Session.getSpaceNumber(), entryId, null, null,
                            entryTimeDate, duration, Session.getPaymentOptions(),
                            ViewUtils.getPhoneDetails());
                } else {
                    PLog.i("parking by date time" + exitTimeDate);
                    pResponse = PRestService.startParkingByDateTime(currentZone.getZoneNumber(),
                            currentZone.getZoneId(), Session.getSpaceNumber(), entryId, null, null,
                            entryTimeDate, exitTimeDate, Session.getPaymentOptions(),
                            ViewUtils.getPhoneDetails());
                }
            }
            // Runs on the worker thread, like the request.
            parseResponse(pResponse);
        }).start();
    }

    private void parseResponse(PResponse pResponse) {
        JSONObject result = pResponse.response;
        // Both attempt flags are cleared before the null check, so a failed or empty reply still
        // allows a later start and doesn't leave a renewal pending.
        Session.setStartParkingAttempt(false);
        Session.setRenewParkingAttempt(false);

        // show error if result is null
        if (result == null) {
            ViewUtils.showApiErrorMessage();
            return;
        }
        try {
            // equals(200) compares with a boxed Integer, so only a numeric status of 200 counts as
            // success. Any other value takes the error branch.
            if (result.get("status").equals(200)) {
                // Clearing the start flag stops onCreate from starting again. The park count
                // drives the rating prompt and the profile prompt. The transaction UUID set by an
                // extend click is cleared. The reload runs without its own spinner, and the start
                // spinner stays until the load callback hides it.
                Session.setStartParking(false);
                AppData.setInt("NUMBER_OF_TIMES_PARKED", AppData.getInt("NUMBER_OF_TIMES_PARKED") + 1);
                SessionHelper.setTransactionUuid(null);
                showComponents();
                loadCurrentParkingSession();
            } else {
                hideSpinner();
                PLog.i("error code received: " + Integer.parseInt(result.get("errorcode").toString()));
                // The errorcode must be a JSON integer. Any other type throws here and ends in the
                // catch at the bottom.
                int errorcode = (int) result.get("errorcode");
                String defaultDesc;
                // Only the payment-error group below uses this default description.
                if (Whitelabel.isFleetApp()) {
                    defaultDesc = Strings.get(R.string.csa_sp_auth_error_fleet);
                } else {
                    defaultDesc = Strings.get(R.string.csa_sp_auth_error);
                }
                // Each case shows an error dialog. Its dismiss action sends the user on: to the
                // payment screens, to ZoneCash, to zone entry, to logout, or to a transaction
                // cancel.
                switch (errorcode) {
                    // Status 100 is grouped with the DECLINED and CARD_NOT_ACCEPTED codes. After
                    // dismissal, fleet apps do nothing. Other apps open ZoneCash when the
                    // operator's ZoneCash-only setting is 1, otherwise the card screen, with the
                    // declined flag only for DECLINED.
                    case 100:
                    case PRestService.StatusCodes.DECLINED:
                    case PRestService.StatusCodes.CARD_NOT_ACCEPTED:
                        PLog.i("Error code transaction error: " + errorcode);
                        ViewUtils.showApiErrorMessage(result, Strings.get(R.string.csa_sp_auth_error_title), defaultDesc, () -> {
                            if (!Whitelabel.isFleetApp()) {
                                if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                                    openZoneCashDetailActivity();
                                } else {
                                    if (errorcode == PRestService.StatusCodes.DECLINED) {
                                        openPaymentActivityOnDeclinedCardTransaction();
                                    } else {
                                        openPaymentActivity();
                                    }
                                }
                            }
                        });
                        break;

                    // Code 101 has no fleet check of its own. openZoneCashDetailActivity and
                    // openPaymentActivity each return early in fleet apps.
                    case 101:
                        PLog.i("Error code no payment card: " + errorcode);
                        ViewUtils.showApiErrorMessage(
                                result,
                                Strings.get(R.string.csa_no_card_error_title),
                                Strings.get(R.string.csa_sp_card_error),
                                () -> {
                                    if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                                        openZoneCashDetailActivity();
                                    } else {
                                        openPaymentActivity();
                                    }
                                }
                        );
                        break;

                    // Code 106 shows the family-funding texts and returns to zone entry.
                    case 106:
                        PLog.i("Error code invalid family wallet funding: " + errorcode);
                        ViewUtils.showApiErrorMessage(
                                result,
                                Strings.get(R.string.csa_sp_family_funding_error_title),
                                Strings.get(R.string.csa_sp_family_funding_error),
                                Utils::goToZoneEntry
                        );
                        break;

                    // Codes 217 and 507 show the same no-recharge message. 217 returns to zone
                    // entry and 507 opens the ZoneCash screen.
                    case 217:
                        ViewUtils.showApiErrorMessage(result, Strings.get(R.string.error), Strings.get(R.string.zc_insufficient_balance_no_recharge), Utils::goToZoneEntry);
                        break;

                    case 507:
                        ViewUtils.showApiErrorMessage(result, Strings.get(R.string.zc_insufficient_balance), Strings.get(R.string.zc_insufficient_balance_no_recharge),
                                this::openZoneCashDetailActivity);
                        break;

                    // Code 105 shows the ZoneCash payment texts and opens the ZoneCash screen.
                    case 105:
                        ViewUtils.showApiErrorMessage(
                                result,
                                Strings.get(R.string.sp_zonecash_payment_error_title),
                                Strings.get(R.string.sp_zonecash_payment_error_message),
                                this::openZoneCashDetailActivity
                        );
                        break;

                    case PRestService.StatusCodes.MIN_PARK_TIME_ERROR:
                        PLog.i("Error code min park time error: " + errorcode);
                        // The dialog appears only when data carries minparkingtimeinmins.
                        // Otherwise nothing is shown, and the spinner is already hidden. The value
                        // is inserted as the server sends it.
                        if (((JSONObject) result.get("data")).has("minparkingtimeinmins")) {
                            String minParkTimeMinutes = ((JSONObject) result.get("data")).get("minparkingtimeinmins").toString();
                            ViewUtils.showApiErrorMessage(
                                    result,
                                    Strings.get(R.string.csa_sp_duration_error_title),
                                    Strings.get(R.string.csa_sp_duration_min_error, minParkTimeMinutes),
                                    Utils::goToZoneEntry
                            );
                        }
                        break;

                    case PRestService.StatusCodes.MAX_PARK_TIME_ERROR:
                        PLog.i("Error code max time error: " + errorcode);
                        if (((JSONObject) result.get("data")).has("maxparkingtimeinsecs")) {
                            String maxParkTimeSeconds = ((JSONObject) result.get("data")).get("maxparkingtimeinsecs").toString();
                            // Integer division, so 7200 seconds gives 120 minutes and 90 seconds
                            // gives 1, before ViewUtils.toWords formats it.
                            int timeInMinutes = Integer.parseInt(maxParkTimeSeconds) / 60;
                            ViewUtils.showApiErrorMessage(
                                    result,
                                    Strings.get(R.string.csa_sp_duration_error_title),
                                    Strings.get(R.string.csa_sp_duration_max_error, ViewUtils.toWords(timeInMinutes)),
                                    Utils::goToZoneEntry
                            );
                        }
                        break;

                    case PRestService.StatusCodes.REPARK_SPACE_TIME:
                        PLog.i("Error code repark space time: " + errorcode);
                        // The repark time arrives in seconds and getTimeInMinutes converts it. The
                        // zone variant below shows the same texts.
                        if(((JSONObject) result.get("data")).has("reparktime")) {
                            String  timeInMins = getTimeInMinutes(((JSONObject) result.get("data")).get("reparktime").toString());
                            ViewUtils.showApiErrorMessage(
                                    result,
                                    Strings.get(R.string.csa_zone_repark_error_title),
                                    Strings.get(R.string.sw_repark_time_error, timeInMins),
                                    Utils::goToZoneEntry
                            );
                        }
                        break;
                    case PRestService.StatusCodes.ZONE_LOCKOUT:
                        PLog.i("Error code zone lockout: " + errorcode);
                        String lockoutMessage;
                        String lockoutTitle;
                            // A server-supplied lockoutmessage comes with lockouttitle, and both
                            // are shown. Without one, local zone-lock texts are used.
                            if(((JSONObject) result.get("data")).has("lockoutmessage")) {
                                lockoutMessage  = ((JSONObject) result.get("data")).getString("lockoutmessage");
                                lockoutTitle = ((JSONObject) result.get("data")).getString("lockouttitle");
                            } else {
                                lockoutMessage = Strings.get(R.string.csa_sp_zone_lock_error);
                                lockoutTitle = Strings.get(R.string.csa_sp_zone_lock_error_title);
                            }
                            ViewUtils.showApiErrorMessage(
                                    result,
                                    lockoutTitle,
                                    lockoutMessage,
                                    Utils::goToZoneEntry
                            );
                        break;
                    case PRestService.StatusCodes.SPACE_LOCKOUT:
                        PLog.i("Error code space lockout: " + errorcode);
                        String spaceLockoutMessage;
                        String lockoutSpaceTitle;
                        // Same pattern as the zone lockout. The fallback message is shared with
                        // it, but the title is the space-specific one.
                        if(((JSONObject) result.get("data")).has("lockoutmessage")) {
                            spaceLockoutMessage  = ((JSONObject) result.get("data")).getString("lockoutmessage");
                            lockoutSpaceTitle = ((JSONObject) result.get("data")).getString("lockouttitle");
                        } else {
                            spaceLockoutMessage = Strings.get(R.string.csa_sp_zone_lock_error);
                            lockoutSpaceTitle = Strings.get(R.string.csa_sp_space_lock_error_title);
                        }
                        ViewUtils.showApiErrorMessage(
                                result,
                                lockoutSpaceTitle,
                                spaceLockoutMessage,
                                Utils::goToZoneEntry
                        );
                        break;
                    case PRestService.StatusCodes.INVALID_SPACE:
                        PLog.i("Error code invalid space: " + errorcode);
                        ViewUtils.showApiErrorMessage(
                                result,
                                Strings.get(R.string.csa_sp_space_error_title),
                                Strings.get(R.string.csa_sp_space_error),
                                Utils::goToZoneEntry
                        );
                        break;

                    case PRestService.StatusCodes.INVALID_PARKING_SESSION:
                        PLog.i("Error code invalid session: " + errorcode);
                        // No dialog here; the current session is simply reloaded from the server.
                        loadCurrentParkingSession();
                        break;

                    case PRestService.StatusCodes.BLACKLISTED_PARKER:
                        // The blacklist message is formatted with the company name.
                        String appName = Strings.get(R.string.company_name);
                        ViewUtils.showApiErrorMessage(
                                result,
                                Strings.get(R.string.blacklist_title),
                                Strings.get(R.string.blacklist_message, appName),
                                Utils::goToZoneEntry
                        );
                        break;

                    case PRestService.StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED:
                        ViewUtils.showApiErrorMessage(
                                result,
                                Strings.get(R.string.fleet_membership_required_dialog_title),
                                Strings.get(R.string.fleet_membership_required_dialog_message),
                                LoginUtils::logout);
                        break;

                    case PRestService.StatusCodes.QUOTED_PRICES_EXPIRED:
                        PLog.i("Error code quoted prices expired: " + errorcode);
                        ViewUtils.showApiErrorMessage(
                                result,
                                Strings.get(R.string.sa_quoted_time_expired_title),
                                Strings.get(R.string.sa_quoted_time_expired_message),
                                ()-> ParkingSessionUtils.cancelTransaction(null)
                        );
                        break;
                    case PRestService.StatusCodes.REPARK_ZONE_TIME:
                        PLog.i("Error code repark zone time: " + errorcode);
                        if(((JSONObject) result.get("data")).has("reparktime")) {
                            String  timeInMins = getTimeInMinutes(((JSONObject) result.get("data")).get("reparktime").toString());
                            ViewUtils.showApiErrorMessage(
                                    result,
                                    Strings.get(R.string.csa_zone_repark_error_title),
                                    Strings.get(R.string.sw_repark_time_error, timeInMins),
                                    Utils::goToZoneEntry
                            );
                        }
                        break;
                    default:
                        PLog.i("Error code default: " + errorcode);
                        ViewUtils.showApiErrorMessage(
                                result, Utils::goToZoneEntry);
                        break;
                }
                PLog.i("Error code processed: " + errorcode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Passes null, so ViewUtils gets no response to read a message from, then returns to
            // zone entry.
            ViewUtils.showApiErrorMessage(null, Utils::goToZoneEntry);
        }
    }

    /**
     * The account id to open comes from the whitelabel ZoneCash account when the ZoneCash-only
     * setting is 1 and that account exists, else from the picked offer. With neither, no id extra
     * is sent. finish() removes this screen, so going back doesn't return to it.
     */
    private void openZoneCashDetailActivity() {
        // ZoneCash screen is not accessible in fleet apps
        if (Whitelabel.isFleetApp()) {
            return;
        }
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1 && Session.getWhitelabelZoneCashAccount() != null) {
            intent.putExtra("zoneCashAccountId", Session.getWhitelabelZoneCashAccount().getId());
        } else if (SessionHelper.getPickedOffer() != null) {
            intent.putExtra("zoneCashAccountId", SessionHelper.getPickedOffer().getId());
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void navigateBack() {
        // Back closes an open options panel first and leaves the screen only when the panel is
        // already collapsed.
        if (mSlidingUpPanelLayout.isExpanded()) {
            mSlidingUpPanelLayout.collapse();
        } else {
            super.navigateBack();
        }
    }

    public void onSessionOptionsClick(View view) {
        if (mSlidingUpPanelLayout.isExpanded()) {
            mSlidingUpPanelLayout.collapse();
        } else {
            mSlidingUpPanelLayout.expand();
        }
    }

    private void showSMSOffersTerms() {
        runOnUiThread(() -> {
            // The "%1$s" placeholder is replaced as literal text, not with String.format.
            String termsLinkText = "the website for full details";
            String message =
                    Strings.get(R.string.ow_sms_offers_terms_message).replace("%1$s", termsLinkText) + "\n\n";
            PDialog dialog =
                    new PDialog(
                            SessionActivity.this,
                            Strings.get(R.string.ow_sms_offers_terms_title),
                            message,
                            () -> {
                                // Continue enables offers at once when a phone number is on
                                // record. Otherwise it asks for one first.
                                if (AppData.getBoolean("HAS_PHONE_NUMBER")) {
                                    updateAccountInfo(true, null);
                                } else {
                                    showPhoneInputDialog();
                                }
                            },
                            null);
            dialog.setPositiveButtonText(Strings.get(R.string.continueword));
            dialog.setNegativeButtonText(Strings.get(R.string.cancel));
            dialog.show();
        });
    }

    /**
     * Yes leads to the terms dialog. No sends the account update with offers turned off.
     */
    private void showSMSOfferPopup() {
        runOnUiThread(() -> {
            PDialog dialog =
                    new PDialog(
                            SessionActivity.this,
                            Strings.get(R.string.zw_sms_offer_prompt_title),
                            Strings.get(R.string.zw_sms_offer_prompt_message),
                            this::showSMSOffersTerms,
                            () -> updateAccountInfo(false, null));
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.show();
        });
    }

    /**
     * The dialog can't be dismissed by back or by touching outside. Update checks the input with
     * checkPhoneNumber. Invalid input shows a toast and opens a fresh dialog, so the prompt comes
     * back until a valid number or Cancel.
     */
    private void showPhoneInputDialog() {
        View promptsView = LayoutInflater.from(this).inflate(R.layout.dialog_enter_phone, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        final EditText textInput = promptsView.findViewById(R.id.userPhoneInput);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(
                        "Update", (dialog, id) -> {
                            String phoneNumber = textInput.getText().toString();
                            if (checkPhoneNumber(phoneNumber)) {
                                updateAccountInfo(true, phoneNumber);
                            } else {
                                runOnUiThread(
                                        () -> {
                                            ViewUtils.toast(this, Strings.get(R.string.zw_phone_error_invalid), Toast.LENGTH_SHORT);
                                            showPhoneInputDialog();
                                        });
                            }
                        })
                .setNegativeButton(
                        "Cancel",
                        (dialog, id) -> dialog.cancel());

        // show it
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * setSMSOffers is sent as "1" or "0", and phoneNumber only when one was entered. On success
     * the choice is also stored locally as SMS_OFFERS_ENABLED, which updateUI reads. Errors go to
     * ViewUtils.showApiErrorMessage.
     */
    private void updateAccountInfo(boolean setSMSOffers, String phoneNumber) {
        PRestService.updateAccountInfo(new HashMap<String, String>() {
            {
                put("setSMSOffers", setSMSOffers ? "1" : "0");
                if (phoneNumber != null) {
                    put("phoneNumber", phoneNumber);
                }
            }
        }, response -> {
                    AppData.setBoolean("SMS_OFFERS_ENABLED", setSMSOffers);
                    ViewUtils.toast(SessionActivity.this, Strings.get(R.string.ow_save_success_message), Toast.LENGTH_SHORT);
                },
                ViewUtils::showApiErrorMessage
        );
    }

    /**
     * Accepts only non-empty strings made of ASCII digits, because Java's \d is 0-9 by default.
     * "5551234567" passes; "555-1234", "+15551234" and "" fail.
     */
    private boolean checkPhoneNumber(String phoneNumber) {
        if (!phoneNumber.isEmpty()) {
            String numberPattern = "\\d+";
            if (phoneNumber.matches(numberPattern)) {
                return true;
            }
        }
        return false;
    }

    public void onStopParkingClick(View view) {
        collapseSessionOptions();
        // Stopping runs only after the user confirms. Cancel passes null as its action.
        ViewUtils.alertOkCancel(
                this,
                Strings.get(R.string.stop_parking_confirmation_title),
                Strings.get(R.string.stop_parking_confirmation),
                () -> {
                    PLog.i(getTag(), "Stop Parking called");
                    // stop the current session
                    stopParking();
                },
                null
        );
    }

    private void initComponents(){
        setMenuEnabled(true);

        // Session Options container
        mSlidingUpPanelLayout = findViewById(R.id.slidinguppanel);
        // The panel is dragged by the session_options view with a handle of panel_height, and its
        // content can take at most 74% of the height.
        mSlidingUpPanelLayout.setInterceptingPanelEvents(true);
        mSlidingUpPanelLayout.setDraggerView(findViewById(R.id.session_options), getResources().getDimensionPixelSize(R.dimen.panel_height));
        mSlidingUpPanelLayout.setMaxContentHeightRatio(0.74f);

        locationText = findViewById(R.id.locationText);
        zoneText = findViewById(R.id.zoneText);
        sessionDetails = findViewById(R.id.sessionDetails);
        timeSectionDayView = findViewById(R.id.timeSectionDayView);
        timeSectionViewDayHourPadding = findViewById(R.id.timeSectionViewDayHourPadding);
        timeSectionViewMinuteSecondPadding = findViewById(R.id.timeSectionViewMinuteSecondPadding);
        timeSectionSecondView = findViewById(R.id.timeSectionSecondView);
        durationTimerDaysString = findViewById(R.id.durationTimerDays);
        durationTimerHoursString = findViewById(R.id.durationTimerHours);
        durationTimerMinutesString = findViewById(R.id.durationTimerMinutes);
        durationTimerSecondsString = findViewById(R.id.durationTimerSeconds);

        // The help-overlay texts use the help typeface.
        Typeface typeface = ViewUtils.getHelpTypeFace(getApplicationContext());
        ((TextView)findViewById(R.id.overlay_header)).setTypeface(typeface);
        ((TextView)findViewById(R.id.overlay_description)).setTypeface(typeface);
        ((TextView)findViewById(R.id.overlay_tap_to_close)).setTypeface(typeface);
        ((TextView)findViewById(R.id.overlay_options)).setTypeface(typeface);
    }

    private void updateUI(){
        // The whole refresh runs on the UI thread, because callers include network callbacks. An
        // exception is only logged, and every step after it is skipped for that call.
        runOnUiThread(() -> {
            try {
                setSessionTitle();
                // The server time arrives asynchronously, and startTimer runs in its callback. So
                // countdowns are measured against the server clock, not the device clock.
                PRestService.getServerTime(
                        response -> {
                            try {
                                startTimer(response.getString("servertime"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ViewUtils.showApiErrorMessage();
                            }
                        }, ViewUtils::showApiErrorMessage
                );
                String zoneName;
                String zoneNumber;

                // Emptied first so that repeated updateUI calls don't duplicate rows.
                sessionDetails.removeAllViews();
                if(selectedParkerSession != null) {
                    if(selectedParkerSession.getConfirmationItems().size() > 0) {
                        LayoutInflater inflater = LayoutInflater.from(this);
                        Typeface fontBold = ViewUtils.getDefaultBoldTypeFace(getApplicationContext());
                        Typeface fontRegular = ViewUtils.getDefaultTypeFace(getApplicationContext());
                        for (PConfirmationItem item : selectedParkerSession.getConfirmationItems()) {
                            View rowView = inflater.inflate(R.layout.session_detail_item, null);
                            TextView labelView = rowView.findViewById(R.id.label);
                            labelView.setTypeface(fontBold);
                            TextView valueView = rowView.findViewById(R.id.value);
                            valueView.setTypeface(fontRegular);
                            labelView.setText(item.getLabel());
                            // We get value containing HTML image link in case of Paypal as payment method
                            // so replacing it with Paypal payment name
                            if (item.getValue().startsWith(("<img src="))) {
                                valueView.setText(Strings.get(R.string.payment_method_paypal));
                            } else {
                                valueView.setText(item.getValue());
                            }
                            sessionDetails.addView(rowView);
                        }
                    }
                }
                // With "no_parent" recent zones, the zone's own name is shown with its parent
                // number. Otherwise the parent name and number are shown, each falling back to the
                // zone's own value when null.
                if (selectedParkerSession == null) {
                    zoneName = "";
                    zoneNumber = "";
                } else if (MobileApp.getOperatorSettings().getRecentZonesType().equals("no_parent")) {
                    zoneName = selectedParkerSession.getZoneName();
                    zoneNumber = selectedParkerSession.getZoneparentnumber();
                } else {
                    zoneName = selectedParkerSession.getZoneparentname() == null
                                       ? selectedParkerSession.getZoneName()
                                       : selectedParkerSession.getZoneparentname();
                    zoneNumber = selectedParkerSession.getZoneparentnumber() == null
                                         ? selectedParkerSession.getZoneNumber()
                                         : selectedParkerSession.getZoneparentnumber();
                }
                if (selectedParkerSession != null) {
                    locationText.setText(Strings.get(R.string.sa_parking_location,
                                                     selectedParkerSession.getCity(),
                                                     selectedParkerSession.getState()));

                    // Whitelabels with a single zone number leave the zone line unchanged.
                    if(!Whitelabel.hasSingleZoneNumber()) {
                        zoneText.setText(Strings.get(R.string.sa_parking_zone, zoneName, zoneNumber));
                    }
                }

                if (!AppData.getBoolean("RATED_THE_APP") && !rateAppDialogShown) {
                    int timesParked = AppData.getInt("NUMBER_OF_TIMES_PARKED");
                    boolean remindMeLater = AppData.getBoolean("REMIND_ME_LATER");
                    // Prompts on exactly the second park, or on every multiple of five when
                    // "remind me later" was chosen. So 2 prompts, 5 and 10 prompt only with
                    // REMIND_ME_LATER, and 3 never prompts.
                    if (timesParked == 2 || ((timesParked > 0) && (timesParked % 5 == 0) && remindMeLater)) {
                        rateAppDialogShown = true;
                        rateThisApp();
                    }
                }

                // The options help text is the extend title, plus the discount title when
                // validation is available and not hidden, plus any numbered additional-info
                // strings.
                String validationOptionTitle = Strings.get(R.string.sh_extend_your_stay).trim();
                if( !Whitelabel.getHideShDiscountParking() && isValidationEnabled()) {
                    validationOptionTitle = validationOptionTitle + " " + Strings.get(R.string.sh_discount_your_parking).trim();
                }
                String helpText = validationOptionTitle + getAdditionalSessionInfo();
                setViewText(findViewById(R.id.overlay_options), helpText);

                // Panel buttons and the help overlay depend on session data, so they are skipped
                // until a session is known.
                if(selectedParkerSession != null) {
                    updateSessionOptionsUI();
                    showHelpOverlay();
                }

                // The SMS-offer popup needs the operator feature, a zone whose SMS-offer status is
                // "1", and offers not yet enabled locally.
                if (MobileApp.getOperatorSettings().isSMSOffersEnabled()
                        && selectedParkerSession != null
                        && selectedParkerSession.getZoneInfo().getSMSOffersStatus().equals("1")
                        && !AppData.getBoolean("SMS_OFFERS_ENABLED")) {
                    showSMSOfferPopup();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Reads sh_additional_info_1, _2 and so on, stopping at the first missing index. Each text is
     * trimmed and added after a blank line. With _1 "A" and _2 "B" present and _3 missing, the
     * result is "\n\nA\n\nB". With none present, it is "".
     */
    private String getAdditionalSessionInfo() {
        StringBuilder additionalSessionInfo = new StringBuilder();
        int i = 1;
        String infoSuffix = "";
        while (Strings.isPresent("sh_additional_info_" + i)) {
            infoSuffix = "\n\n" + Strings.get("sh_additional_info_" + i).trim();
            additionalSessionInfo.append(infoSuffix);
            i++;
        }
        return additionalSessionInfo.toString();
    }

    /**
     * Called only when selectedParkerSession is set. It sets button labels, the layout mode (full
     * panel or compact bar), the QR-gated exit button and the renew button.
     */
    private void updateSessionOptionsUI() {

        // Update option texts as per zone types
        if(selectedParkerSession.getZoneInfo().getZoneTypeId().equals("6")){
            String infoTitle = Strings.get(R.string.sw_space_info_button_title);
            ((PPButton)findViewById(R.id.zoneInfoButton)).setText(infoTitle);
            ((PPButton)findViewById(R.id.btnZoneInfoOnly)).setText(infoTitle);
        }

        // With stop or discount available, the draggable panel shows each option. Otherwise the
        // drag handle is removed and the compact bar is shown.
        if (shutterPanelEnabled()){
            setViewVisibility(findViewById(R.id.session_options), true);
            setViewVisibility(findViewById(R.id.zoneInfoButton), infoOptionEnabled());
            setViewVisibility(findViewById(R.id.btnExtendParking), extendOptionEnabled());
            setViewVisibility(findViewById(R.id.btnValidateParking), discountOptionEnabled());
            setViewVisibility(findViewById(R.id.btnStopParking), stopOptionEnabled());
            setViewVisibility(findViewById(R.id.btnUpdateAdditionalInfo), isUpdateAdditionalInfoOptionEnabled());
        } else {
            mSlidingUpPanelLayout.setDraggerView(null, 0);
            setViewVisibility(findViewById(R.id.panelCompact), true);
            // Because infoOptionEnabled is always true, the info-only button shows when extending
            // isn't possible and the session isn't QR-gated. The compact info button shows only
            // next to the extend button.
            setViewVisibility(findViewById(R.id.btnZoneInfoOnly), infoOptionEnabled() && !extendOptionEnabled() && !isQrGatedSession());
            setViewVisibility(findViewById(R.id.btnZoneInfoCompact), infoOptionEnabled() && extendOptionEnabled());
            setViewVisibility(findViewById(R.id.btnExtendParkingCompact), extendOptionEnabled());
            setViewVisibility(findViewById(R.id.btnUpdateAdditionalInfoCompact), isUpdateAdditionalInfoOptionEnabled());
        }

        // QR-gated sessions get the exit-garage button and the zone-info web content.
        if(isQrGatedSession()){
            String exitGarageButtonTitle = Strings.get(R.string.qrgated_exit_garage_button_title);
            PPButton btnExitGarage = findViewById(R.id.btnExitGarage);
            btnExitGarage.setText(exitGarageButtonTitle);
            btnExitGarage.setVisibility(View.VISIBLE);
            setupWebview();
        }
        // The renew button follows the operator's allow_parking_session_renewal setting.
        setViewVisibility(findViewById(R.id.renewButton), Whitelabel.getOperatorSettings().isEnabled("allow_parking_session_renewal"));
    }

    private void setupWebview() {
        runOnUiThread(() -> {
            // The query carries the session's zone id, its operator id and the current locale.
            String URLString = PRestService.getApiBaseUrl() + "getzoneinfowebviewcontent?zoneid=" + selectedParkerSession.getZoneId() + "&operator_id=" + selectedParkerSession.getOperatorId() +"&locale=" + LocaleUtils.getLocale();
            zoneInfoWebView = findViewById(R.id.zoneInfoWebView);
            // The WebView is shown only once the page has finished loading.
            zoneInfoWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Page loaded, show the WebView
                    view.setVisibility(View.VISIBLE);
                }
            });
            zoneInfoWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    ViewUtils.alert(MobileApp.getActivityContext(),"" , message);
                    result.cancel();
                    return true;
                }
            });
            zoneInfoWebView.getSettings().setJavaScriptEnabled(true);
            zoneInfoWebView.getSettings().setDefaultTextEncodingName("utf-8");
            zoneInfoWebView.loadUrl(URLString);
        });
    }

    private boolean shutterPanelEnabled() {
        // The draggable panel is used only when stop or discount is available and the session
        // isn't QR-gated.
        return (stopOptionEnabled() || discountOptionEnabled()) && !isQrGatedSession();
    }

    private boolean extendOptionEnabled() {
        // Extending needs a session, extensions enabled on the zone, and a session with a fixed
        // end.
        return (selectedParkerSession != null) && selectedParkerSession.getZoneInfo().isExtensionsEnabled() && !isOpenEndedSession();
    }

    private boolean discountOptionEnabled() {
        // Discounting is offered only while nothing has been validated yet (0 cents) and the
        // whitelabel doesn't hide validation.
        return isValidationEnabled() && getValidatedAmount() == 0 && !Whitelabel.hideValidation();
    }

    private boolean infoOptionEnabled() {
        return true;
    }

    private boolean stopOptionEnabled() {
        // Follows the zone's enableStopParking flag; only 1 enables stopping.
        return selectedParkerSession != null && selectedParkerSession.getZoneInfo().getEnableStopParking() == 1;
    }

    private boolean isUpdateAdditionalInfoOptionEnabled() {
        // Fleet apps only, and only when the session has at least one additional-info item.
        return Whitelabel.isFleetApp() && (selectedParkerSession != null) && selectedParkerSession.getAdditionalInfoItems().size() > 0;
    }

    /**
     * Both the operator settings and the zone must enable validation. The null checks make a
     * partly loaded session count as not validatable.
     */
    private boolean isValidationEnabled() {
        return selectedParkerSession != null &&
                selectedParkerSession.getOperatorSettings() != null &&
                selectedParkerSession.getOperatorSettings().isValidationEnabled() &&
                selectedParkerSession.getZoneInfo() != null &&
                selectedParkerSession.getZoneInfo().getEnablevalidation() == 1;
    }

    private boolean isFastPassSession() {
        return selectedParkerSession != null &&
                selectedParkerSession.getEntryExitType().equals("fastpass");
    }

    private boolean isGatedSession() {
        return selectedParkerSession != null &&
                selectedParkerSession.getZoneInfo().getZoneTypeId().equals("1");
    }

    private boolean isQrGatedSession() {
        return selectedParkerSession != null &&
                selectedParkerSession.getEntryExitType().equals("qrgated");
    }

    /**
     * Fastpass, gated (zone type "1") and QR-gated sessions have no fixed end. So startTimer
     * counts up from entry for them, and extending is not offered.
     */
    private boolean isOpenEndedSession() {
        return isFastPassSession() || isGatedSession() || isQrGatedSession();
    }

    /**
     * Yes and No both set RATED_THE_APP, which stops future prompts, and clear REMIND_ME_LATER.
     * Yes also opens the store URL from the session's operator settings when present. Remind-later
     * sets REMIND_ME_LATER, which updateUI uses to prompt again at multiples of five parks.
     */
    private void rateThisApp() {
        ViewUtils.rateTheAppDialog(
                this,
                Strings.get(R.string.ratethisapp_title),
                Strings.get(R.string.ratethisapp_message),
                () -> { // user clicked yes
                    PLog.i("user rating the app");
                    AppData.setBoolean("RATED_THE_APP", true);
                    AppData.remove(("REMIND_ME_LATER"));
                    // Errors while opening the store page are only logged, so the rated flag set
                    // above stays.
                    try {
                        if(selectedParkerSession.getOperatorSettings() != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(selectedParkerSession.getOperatorSettings().getAndroidAppStoreURL()));
                            startActivity(intent);
                        }
                        else{
                            PLog.i("couldn't get operator settings / app store url");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                () -> { // user clicked no
                    PLog.i("user doesn't want to rate the app");
                    AppData.setBoolean("RATED_THE_APP", true);
                    AppData.remove("REMIND_ME_LATER");
                },
                () -> { // user clicked remind later
                    PLog.i("user chose to remind later");
                    AppData.setBoolean("REMIND_ME_LATER", true);
                }
        );
    }

    /**
     * Yes opens ProfileActivity to add an email address. The later choice is only logged.
     */
    private void updateProfile() {
        PDialog dialog =
                new PDialog(
                        this,
                        Strings.get(R.string.sa_update_email_notification_title),
                        Strings.get(R.string.sa_update_email_notification_message),
                        () -> {
                            // user clicked yes take them to the Profile Activity to update their email address
                            Intent intent = new Intent(SessionActivity.this, ProfileActivity.class);
                            startActivity(intent);
                        },
                        () -> PLog.i("user chose to do it later"));
        dialog.setPositiveButtonText(Strings.get(R.string.sa_update_email_yes));
        dialog.setNegativeButtonText(Strings.get(R.string.sa_update_email_no));
        dialog.show();
    }

    /**
     * Reload without a spinner and keeping the current entry.
     */
    private void loadCurrentParkingSession() {
        loadCurrentParkingSession(false, false);
    }

    /**
     * Reload keeping the current entry, with the spinner optional.
     */
    private void loadCurrentParkingSession(boolean showSpinner) {
        loadCurrentParkingSession(showSpinner, false);
    }

    /**
     * getParkerStatus takes three callbacks: success, redirect and display error. On success the
     * current entry is fetched again by id, unless none is selected yet or sessionDeleted is set.
     * In that case the Spark session is preferred, else the last parked session. The chosen id is
     * written into the activity's intent extras. Reminders and the UI are then refreshed.
     */
    private void loadCurrentParkingSession(boolean showSpinner, boolean sessionDeleted) {
        PLog.i("---- Load current parking session----");
        if (showSpinner) {
            showSpinner(Strings.get(R.string.sw_refresh_parking_dialog));
        }
        PRestService.getParkerStatus(
                response -> {
                    hideSpinner();

                    if ((selectedParkerSession != null && !sessionDeleted)) {
                        selectedParkerSession = ParkingSessionUtils.getSessionById(selectedParkerSession.getEntryId());
                    } else {
                        selectedParkerSession = ParkingSessionUtils.getSparkSession();
                        if(selectedParkerSession == null) {
                            // $.last takes the final element of the parked-session list.
                            selectedParkerSession = $.last(Session.getParkedSessions());
                        }
                        getIntent().putExtra("parkerentryid", selectedParkerSession.getEntryId());
                    }
                    configureReminders();
                    updateUI();
                },
                // on redirect we only need to land the user on zone entry
                error -> {
                    hideSpinner();
                    // A redirect only sends the user to zone entry.
                    Utils.goToZoneEntry();
                },
                // on display error show the message and close the screen
                error -> {
                    hideSpinner();
                    // A display error shows the message and closes this screen when dismissed.
                    ViewUtils.showApiErrorMessage(error, this::finish);
                }
        );
    }

    private void configureReminders() {
        // All reminders are cancelled first, so the new set reflects the freshly loaded sessions.
        ReminderUtils.cancelAllReminder(this);

        // Android 13 and later need POST_NOTIFICATIONS. Without it, reminder creation waits for
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.POST_NOTIFICATIONS},
                        POST_NOTIFICATIONS_REQUEST_CODE
                );
            } else {
                ReminderUtils.createReminder(this);
            }
        } else {
            ReminderUtils.createReminder(this);
        }
    }

    public void onExtendParkingClick(View view) {
        // The analytics event carries the tapped view's id as its value.
        sendAnalyticsEvent(new HitBuilders.EventBuilder()
                .setCategory("session_screen")
                .setAction("button_click")
                .setLabel("extend_parking")
                .setValue(view.getId())
                .build());
        // A new transaction UUID marks this extend attempt. parseResponse clears it after a
        // successful start.
        SessionHelper.setTransactionUuid(UUID.randomUUID().toString());
        extendParking();
        collapseSessionOptions();
    }

    /**
     * Works out how many minutes are left under the zone's maximum. A zone maximum of 0 means 99
     * days, or 142560 minutes. For example, entry 10:00 and exit 11:30 give 90 minutes; a
     * 7200-second maximum gives 120, leaving 30, so extending goes ahead. A 5400-second maximum
     * leaves 0 and shows the max-time alert. canExtend is true for any nonzero result.
     */
    private void extendParking() {
        boolean canExtend = false;
        try {
            long parkingDurationInMinutes = (ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getExitTime()).getTime() -
                                             ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getEntryTime()).getTime()) / (60 * 1000);
            int zoneMaxParkingTimeInMins = Integer.parseInt(selectedParkerSession.getZoneMaxParkingTimeInSecs()) / 60;
            int extendableParkingTimeInMins = zoneMaxParkingTimeInMins == 0 ? 99 * 24 * 60 : (int) (zoneMaxParkingTimeInMins - parkingDurationInMinutes);
            // The zone and plate are copied into Session for the rate-shortcut flow.
            Session.setZone(selectedParkerSession.getZoneInfo());
            Session.setLicensePlateNumber(selectedParkerSession.getLicenseNumber());
            PLog.i("current Parking duration in mins = " + parkingDurationInMinutes);
            PLog.i("zone max time in mins = " + zoneMaxParkingTimeInMins);
            canExtend = extendableParkingTimeInMins != 0;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (canExtend) {
            RateShortcutUtils.getRateShortcuts(selectedParkerSession);
        } else {
            ViewUtils.alert(
                    this,
                    Strings.get(R.string.sw_extend_parking_time_error_message_title),
                    Strings.get(R.string.sw_extend_parking_max_time_error_message));
        }
    }

    private int getValidatedAmount() {
        if (selectedParkerSession != null) {
            PValidation validation = selectedParkerSession.getValidation();
            if(validation != null) {
                // The validated amount is stored as a cents string and parsed here.
                return Integer.parseInt(validation.getValidatedAmountInCents());
            }
        }
        return 0;
    }

    public void onValidationClick(View view) {
        collapseSessionOptions();
        sendAnalyticsEvent(new HitBuilders.EventBuilder()
                .setCategory("session_screen")
                .setAction("button_click")
                .setLabel("discount")
                .setValue(view.getId())
                .build());
        Intent intent = new Intent(this, ValidationActivity.class);
        intent.putExtra("parkerentryid", selectedParkerSession.getEntryId());
        intent.putExtra("zoneid", selectedParkerSession.getZoneId());
        // Uses the validation request code so the session reloads when ValidationActivity returns.
        startActivityForResult(intent, VALIDATION_REQUEST_CODE);
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PLog.i("Broadcast received");
            // Only broadcasts for the entry on screen are handled. An "isExtend" extra reloads
            // with the spinner; any other matching broadcast reloads quietly.
            if (intent.hasExtra("parkerentryid") && intent.getIntExtra("parkerentryid", 0) == selectedParkerSession.getEntryId()) {
                PLog.i("parkerentry id matches from broadcast.. refreshing ");
                if(intent.hasExtra("isExtend")) {
                    loadCurrentParkingSession(true);
                } else {
                    loadCurrentParkingSession();
                }
            }
        }
    };

    private void startTimer(String serverTime) {
        // Works on a local copy of the selection and returns when there is none.
        PSession selectedSession = selectedParkerSession;
        if(selectedSession == null) {
            return;
        }
        // Times are parsed from the session's UTC strings and the server time, so the device clock
        // and time zone don't affect the numbers.
        Date exitTime = ViewUtils.getDateFromMysqlDateTime(selectedSession.getExittimeInUTC());
        Date entryTime = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getEntrytimeInUTC());
        Date serverCurrentDataTime = ViewUtils.getDateFromMysqlDateTime(serverTime);

        try {    //get Remaining time
            // The difference is formatted to a string and parsed back unchanged. For exit 12:00:00
            // and server time 11:15:30, remainingTime is 2,670,000 ms. A NumberFormatException
            // leaves the previous values.
            remainingTime = Long.parseLong(String.valueOf(exitTime.getTime() - serverCurrentDataTime.getTime()));
            elapsedTime = Long.parseLong(String.valueOf(serverCurrentDataTime.getTime() - entryTime.getTime()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        runOnUiThread(() -> {
            // Open-ended sessions count up from elapsedTime. Others count down, with zero or
            // negative time clamped to 0.
            if (isOpenEndedSession()) {
                initCountUpTimer(elapsedTime);
            } else {
                if (remainingTime > 0) {
                    initCountDownTimer(remainingTime, MILLISECONDS_IN_SECOND);
                } else {
                    // With 0, CountDownTimer calls onFinish straight away without a tick, so an
                    // expired session goes directly into the expiry flow.
                    initCountDownTimer(0, MILLISECONDS_IN_SECOND);
                }
            }
        });
    }

    /**
     * Replaces any running countdown. onTick redraws the digits every interval, and onFinish runs
     * the expiry flow unless the activity was destroyed.
     */
    private void initCountDownTimer(long durationValue, int durationCountInterval) {
        PLog.i("duration timer value in ms= " + durationValue);
        if (durationTimer != null) {
            durationTimer.cancel();
        }
        durationTimer = new CountDownTimer(durationValue, durationCountInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateCountTimerDuration(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                if(!activityDestroyed) {
                    // post expired session notification to statusbar
                    displayExpiredNotification();

                    // In a fleet app, the additional-info dialog is shown when the session's
                    // additional info is incomplete. Its positive button opens the
                    // end-of-session info flow, and its negative button goes to zone entry.
                    if(Whitelabel.isFleetApp() && (selectedParkerSession != null) && !selectedParkerSession.isAdditionalInfoComplete()) {
                        PDialog dialog = new PDialog(
                                MobileApp.getActivityContext(),
                                Strings.get(R.string.addtl_info_incomplete_session_end_dialog_title),
                                Strings.get(R.string.addtl_info_incomplete_session_end_dialog_message),
                                () -> updateAdditionalInfo(true),
                                Utils::goToZoneEntry);
                        dialog.setPositiveButtonText(Strings.get(R.string.addtl_info_incomplete_session_end_dialog_button_positive));
                        dialog.setNegativeButtonText(Strings.get(R.string.addtl_info_incomplete_session_end_dialog_button_negative));
                        dialog.show();
                    } else {
                        ViewUtils.alert(
                                SessionActivity.this,
                                Strings.get(R.string.sw_expired_session_message_title),
                                Strings.get(R.string.sw_expired_session_message, Strings.get(R.string.company_name)),
                                // on ok refresh the parker status and go to zone entry
                                () -> PRestService.getParkerStatus(Utils::goToZoneEntry)
                        );
                    }
                }
            }
        }.start();
    }

    /**
     * Tapping the notification opens the launcher intent with CLEAR_TOP. Android 12 and later get
     * an immutable PendingIntent; earlier versions use update-current. The title names the space
     * number when there is one, otherwise the zone number.
     */
    private void displayExpiredNotification() {
        Intent intent = MobileApp.getLauncherIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        String title = Strings.get(R.string.ln_expired_session_title,
                                (selectedParkerSession.getSpacenumber() == null ||
                                 selectedParkerSession.getSpacenumber().isEmpty())
                                        ? selectedParkerSession.getZoneNumber()
                                        : selectedParkerSession.getSpacenumber());
        String body = Strings.get(R.string.ln_expired_session_message, ViewUtils.getFormattedTime(selectedParkerSession.getExitTime()));

        NotificationUtils.buildNotification(
                this,
                title,
                body,
                "",
                new NotificationCompat.BigTextStyle().bigText(body),
                null,
                0,
                intent,
                flag,
                true
        );
    }

    /**
     * Splits the milliseconds into days, hours, minutes and seconds and zero-pads each to two
     * digits. 93,784,000 ms is 1 day, 2 h, 3 min, 4 s, shown as "01" "02" "03" "04". Days of 100
     * or more show three digits.
     */
    private void updateCountTimerDuration(long millisUntilFinished) {
        String strDay, strSecond, strMinute, strHour;
        int second = (int) (millisUntilFinished / 1000) % 60;
        int minute = (int) ((millisUntilFinished / (1000 * 60)) % 60);
        int hour = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
        // The long constant keeps the day divisor in long arithmetic.
        int day = (int) ((millisUntilFinished / (1000L * 60 * 60 * 24)));
        strSecond = (second >= 10) ? "" + second : "0" + second;
        strMinute = (minute >= 10) ? "" + minute : "0" + minute;
        strHour = (hour >= 10) ? "" + hour : "0" + hour;
        strDay = (day >= 10) ? "" + day : "0" + day;

        durationTimerDaysString.setText(strDay);
        durationTimerHoursString.setText(strHour);
        durationTimerMinutesString.setText(strMinute);
        durationTimerSecondsString.setText(strSecond);
        durationCountFlipDaysOrSeconds(millisUntilFinished);
    }

    private void durationCountFlipDaysOrSeconds(long millisUntilFinished) {
        int day = (int) ((millisUntilFinished / (1000L * 60 * 60 * 24)));
        // From one day up, days are shown and seconds hidden. In the example above, the screen
        // shows 01 02 03 and hides the seconds.
        if(day >= 1) {
            timeSectionDayView.setVisibility(View.VISIBLE);
            timeSectionViewDayHourPadding.setVisibility(View.VISIBLE);
            timeSectionViewMinuteSecondPadding.setVisibility(View.GONE);
            timeSectionSecondView.setVisibility(View.GONE);
        } else {
            timeSectionDayView.setVisibility(View.GONE);
            timeSectionViewDayHourPadding.setVisibility(View.GONE);
            timeSectionViewMinuteSecondPadding.setVisibility(View.VISIBLE);
            timeSectionSecondView.setVisibility(View.VISIBLE);
        }
    }

    private void initCountUpTimer(long elapsedTime) {
        // Setting the base to now minus the elapsed time makes now minus base equal the elapsed
        // time. The display task reads this each second.
        countUpTimer.setBase(SystemClock.elapsedRealtime() - elapsedTime);
        countUpTimer.start();
        // This java.util.Timer fires once a second on a background thread, so the display update
        // is posted to the UI thread. Each call cancels the earlier Timer before creating a new
        // one.
        if (countUpDisplayTimer != null) {
            countUpDisplayTimer.cancel();
        }
        countUpDisplayTimer = new Timer();
        countUpDisplayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Elapsed time is recomputed from the base each second, so a late tick doesn't add
                // up any drift.
                runOnUiThread(() -> updateCountTimerDuration(SystemClock.elapsedRealtime() - countUpTimer.getBase()));
            }
        }, 0, 1000);
    }

    public void onExitGarageButtonClick(View view) {
        Intent intent = new Intent(this, GatedParkingExitActivity.class);
        // Confirmation items are passed to the exit screen as a Gson JSON string, together with
        // the session's QR token.
        String jsonString = new Gson().toJson(selectedParkerSession.getConfirmationItems());
        selectedParkerSession.getEntryId();
        intent.putExtra("confirmationItems", jsonString);
        intent.putExtra("qrToken", selectedParkerSession.getQrToken());
        startActivity(intent);
    }

    /**
     * Copies the session's zone, plate, state and space into Session and marks a renewal for this
     * entry, then fetches rate shortcuts. When this activity is created again with the renewal
     * flag, onCreate goes to startParking, which sends this entry id.
     */
    public void onRenewButtonClick(View view) {
        Session.setZone(selectedParkerSession.getZoneInfo());
        Session.setLicensePlateNumber(selectedParkerSession.getLicenseNumber());
        Session.setLicensePlateState(selectedParkerSession.getState());
        Session.setSpaceNumber(selectedParkerSession.getSpacenumber());
        Session.setRenewParkingAttempt(true);
        Session.setRenewParkingEntryId(selectedParkerSession.getEntryId());
        PLog.i("Proceeding for session renewal. Refreshing rate shortcut.");
        RateShortcutUtils.getRateShortcuts(selectedParkerSession);
    }

    public void onInfoButtonClick(View view) {
        collapseSessionOptions();
        showSpinner(Strings.get(R.string.loading));
        // Single-space zones are looked up by their single space number; other zones by the
        // session's zone number.
        PRestService.zoneCheck(
                new HashMap<String, String>() {
                    {
                        if (selectedParkerSession.getZoneInfo().isSingleSpaceZone()) {
                            put("zoneNumber", selectedParkerSession.getZoneInfo().getSingleSpaceNumber());
                        } else {
                            put("zoneNumber", selectedParkerSession.getZoneNumber());
                        }
                    }
                },
                response -> {
                    hideSpinner();
                    try {
                        // The zone check result becomes the current Session zone.
                        PZone zone = new PZone(response.getJSONObject("data"));
                        Session.setZone(zone);
                        // An operator setting of 1 opens ZoneInfoActivity with zone selection
                        // disabled. Otherwise the zone's info text is shown in an alert.
                        if (zone.getOperatorSettings().getZoneInfoButtonShouldLaunchActivity() == 1) {
                            Router.go(
                                    ZoneInfoActivity.class,
                                    new HashMap<String, Object>() {
                                        {
                                            put("disableZoneSelect", true);
                                        }
                                    });
                        } else {
                            ViewUtils.alert(SessionActivity.this, Strings.get(R.string.zi_title), zone.getInfo());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                error -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(error, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
                }
        );
    }

    public void onUpdateAdditionalInfoClick(final View view) {
        collapseSessionOptions();
        // false means an edit during the session, so every additional-info item is offered.
        updateAdditionalInfo(false);
    }

    private void updateAdditionalInfo(boolean isSessionEnd) {
        if (selectedParkerSession == null) {
            return;
        }

        AdditionalInfoItemController infoItemController = AdditionalInfoItemController.getInstance();
        // At session end only items that must be answered before the session ends are kept.
        // Otherwise all items are passed on.
        infoItemController.setAdditionalInfoItems(
                $.filter(selectedParkerSession.getAdditionalInfoItems(), item -> !isSessionEnd || item.shouldPromptResponseBeforeSessionEnd())
        );
        Router.go(AdditionalInfoActivity.class, new HashMap<String, Object>() {{
            put("isSessionEnd", isSessionEnd);
            put("isUpdateSessionInfoFlow", true);
            // The entry id is sent as a String.
            put("parkerentryid", String.valueOf(selectedParkerSession.getEntryId()));
        }});
    }

    @Override
    public void onHelpOverlayClicked(View view) {
        super.onHelpOverlayClicked(view);
        PLog.i("onOverlayClickedTimes Parked:" + AppData.getInt("NUMBER_OF_TIMES_PARKED"));
        // The profile prompt is asked once: on the first park or earlier, when no email is stored.
        // The flag is set before showing so it is never asked again.
        if (AppData.getInt("NUMBER_OF_TIMES_PARKED") <= 1 && !AppData.has("EMAIL_ADDRESS") && !AppData.getBoolean("ASKED_TO_UPDATE_PROFILE")) {
            AppData.setBoolean("ASKED_TO_UPDATE_PROFILE", true);
            updateProfile();
        }
    }

    /**
     * Converts seconds to whole minutes as a string: "125" gives "2". A non-numeric input gives
     * "0".
     */
    private static String getTimeInMinutes(String timeInSecs) {
        try {
            return "" + Integer.parseInt(timeInSecs) / 60;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "0";
        }
    }

    private void collapseSessionOptions() {
        // Posted to the UI thread, and skipped when the panel hasn't been looked up yet.
        runOnUiThread(
                () -> {
                    if (mSlidingUpPanelLayout != null) {
                        if (mSlidingUpPanelLayout.isExpanded()) {
                            mSlidingUpPanelLayout.collapse();
                        }
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Reminders are created once the permission request returns; grantResults isn't read.
        if (requestCode == POST_NOTIFICATIONS_REQUEST_CODE) {
            ReminderUtils.createReminder(this);
        }
    }
}
