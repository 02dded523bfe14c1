/*
 * Lets the user choose a parking duration for a new session, or for extending the session named by
 * parkerentryid. The activityParams limits in seconds and the default and increment in minutes
 * configure the DurationPicker. durationChanged turns the picker's minute value into logOffSeconds
 * and warns at the limits. onNextButtonClick validates and clamps that value, asks for
 * confirmation at four hours or more, and proceedToPayment stores it in Session. From there it
 * either prices the extension or starts payment method selection.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.widget.DurationPicker;

public class DurationActivity extends PActivity
{
    private TextView durationText;
    private DurationPicker durationPicker;
    private PSession currentSession;
    /**
     * Minimum duration in seconds. Like maxTime it comes from activityParams, and a maxTime of 0
     * is treated as no upper limit.
     */
    private int minTime;
    private int maxTime;
    /**
     * Selected duration in seconds, starting at the default minutes times 60 and rewritten on
     * every picker change.
     */
    private int logOffSeconds;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duration);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents()
    {
        // A missing id reads as 0. A non-null session puts the screen in extend mode with the
        // extend header, description and button text.
        int sessionId = activityParams.getInt("parkerentryid", 0);
        currentSession = ParkingSessionUtils.getSessionById(sessionId);

        TextView headerTV = findViewById(R.id.viewHeader);
        TextView descriptionTV = findViewById(R.id.durationDescriptionTextView);

        if (currentSession != null) {
            headerTV.setText(Strings.get(R.string.dpa_extend_title));
            descriptionTV.setText(Strings.get(R.string.dpa_extend_info));
            Button nextBtn = findViewById(R.id.duration_next_btn);
            nextBtn.setText(Strings.get(R.string.dpa_extend_button));
        } else {
            headerTV.setText(Strings.get(R.string.dpa_duration_title));
            descriptionTV.setText(Strings.get(R.string.dpa_duration_info));
        }

        // Zone warning
        TextView zoneWarningText = findViewById(R.id.zoneWarningText);
        zoneWarningText.setText(Utils.getZoneWarningText());

        durationText = findViewById(R.id.durationText);
        TextView convFeeWaiveText = findViewById(R.id.convFeeWaiverText);


        int defaultTimeInMinutes, increment;

        durationPicker = findViewById(R.id.duration_picker);

        // Each value defaults to 0 when the caller did not pass it.
        maxTime = activityParams.getInt("maximumSeconds", 0);
        minTime = activityParams.getInt("minimumSeconds", 0);
        defaultTimeInMinutes = activityParams.getInt("defaultTimeInMinutes", 0);
        logOffSeconds = defaultTimeInMinutes * 60;
        increment = activityParams.getInt("incrementalMinutes", 0);

        durationPicker.setDurationDefaults(minTime, maxTime, increment, defaultTimeInMinutes);
        durationPicker.addDurationChangeListener(this::durationChanged);

        // The initial label comes from the default, so a 90-minute default gives logOffSeconds
        // 5400 and toWords(90).
        String text = ViewUtils.toWords(logOffSeconds / 60);
        durationText.setText(text);

        // The waiver note is shown only for a zone with a positive threshold. Without a zone, the
        // note's visibility is left as the layout sets it.
        if (Session.getZone() != null) {
            PZone zone = Session.getZone();
            if (zone.getConvinenceFeeThresholdMinutes() > 0) {
                convFeeWaiveText.setText(Strings.get(R.string.dpa_conv_fee_waive, ViewUtils.toWords(zone.getConvinenceFeeThresholdMinutes())));
                convFeeWaiveText.setVisibility(View.VISIBLE);
            } else
                convFeeWaiveText.setVisibility(View.GONE);
        }
    }

    public void onNextButtonClick(View view)
    {
        // Rejects zero or negative values and values below minTime. With a non-zero maxTime it
        // also rejects values past maxTime, with 60 seconds of slack when maxTime is not whole
        // minutes. For maxTime 5430, 5460 passes and is clamped to 5430, while for maxTime 5400,
        // 5460 is rejected.
        if (logOffSeconds <= 0 ||
                logOffSeconds < minTime ||
                (logOffSeconds > maxTime && maxTime != 0 && logOffSeconds > maxTime + (maxTime % 60 != 0 ? 60 : 0))) {

            // Duration out of bounds
            if (logOffSeconds == 0) {
                ViewUtils.toast(this, Strings.get(R.string.dpa_no_duration_set), Toast.LENGTH_SHORT);
            } else {
                ViewUtils.toast(this, Strings.get(R.string.dpa_duration_error), Toast.LENGTH_SHORT);
            }
        }
        else {
            if (logOffSeconds >= maxTime && maxTime != 0) {
                logOffSeconds = maxTime;
            }

            // 14400 seconds is four hours. Choosing no in the confirmation does nothing and leaves
            // the user on this screen.
            if (logOffSeconds >= 14400) {
                ViewUtils.alertYesNo(this, Strings.get(R.string.max_purchase_alert_title), Strings.get(R.string.max_purchase_alert_message), this::proceedToPayment, () -> {});
            } else {
                proceedToPayment();
            }
        }
    }

    /**
     * Stores the duration and clears any exit time before pricing. An existing session goes to
     * extension rate calculation; otherwise payment method selection begins.
     */
    private void proceedToPayment() {
        // Set logOffSeconds in the session
        Session.setLogOffTimeInSeconds(logOffSeconds);
        // Clear exit time in the session
        Session.setExitTime(null);

        if (currentSession != null) {
            SessionHelper sessionHelper = new SessionHelper(this, this);
            sessionHelper.calculateExtensionRate(logOffSeconds, currentSession);
        } else
            ParkingSessionUtils.beginPaymentMethodSelection();
    }

    private int getDuration()
    {
        return durationPicker.getValue();
    }

    /**
     * The zone label comes from the current session first, then the parent zone, then the zone,
     * and stays empty if none exist.
     */
    private void durationChanged(int newDuration)
    {
        PLog.i("durationchanged: " + newDuration);
        int currentDuration;
        String zone = "";
        if (currentSession != null) {
            zone = currentSession.getZoneNumber();
        } else if (Session.getParentZone() != null) {
            zone = Session.getParentZone().getZoneNumber();
        } else if (Session.getZone() != null) {
            zone = Session.getZone().getZoneNumber();
        }
        currentDuration = getDuration();
        // The comparison uses whole minutes from integer division, e.g. minTime 1800 gives 30, so
        // picking 30 or less warns. With minTime 0 the zero-duration message is used instead.
        if (currentDuration <= minTime / 60) {
            PLog.i("currentDuration <= minTime / 60 : " + currentDuration);
            logOffSeconds = minTime;
            if (minTime != 0) {
                showDurationToast(Strings.get(R.string.dpa_min_time_error, zone, ViewUtils.toWords((int) Math.ceil(minTime / 60))));
            } else {
                showZeroMinDuration(zone);
            }
        } else if (currentDuration >= maxTime / 60 && maxTime != 0) {
            PLog.i("currentDuration >= maxTime / 60 && maxTime != 0 : " + currentDuration);
            // When maxTime is not whole minutes, e.g. 5430, maxTime/60 is 90. Picking 90 or 91
            // then warns with 91 minutes; otherwise the warning names maxTime/60.
            if (maxTime % 60 != 0 && currentDuration <= maxTime / 60 + 1) {
                PLog.i("maxTime % 60 != 0 && currentDuration <= maxTime / 60 + 1 : " + currentDuration + " Maxtime" + maxTime);
                logOffSeconds = maxTime;
                showDurationToast(Strings.get(R.string.dpa_max_time_error, zone, ViewUtils.toWords((int) Math.ceil(maxTime / 60) + 1)));
            } else {
                PLog.i("else : " + currentDuration);
                logOffSeconds = maxTime;
                showDurationToast(Strings.get(R.string.dpa_max_time_error, zone, ViewUtils.toWords((int) Math.ceil(maxTime / 60))));
            }
        } else {
            logOffSeconds = currentDuration * 60;
        }

        // The stored value is always the picker's minutes times 60, e.g. 45 becomes 2700, and
        // onNextButtonClick validates and clamps it later.
        logOffSeconds = currentDuration * 60;

        // The label uses the listener's argument rather than re-reading the picker.
        String text = ViewUtils.toWords(newDuration);
        durationText.setText(text);
    }

    /**
     * The unit word follows the finest unit the picker allows, checked as minutes, then hours,
     * then days. It falls back to a bare "0 ".
     */
    private void showZeroMinDuration(String zone) {
        String duration = "0 ";
        if (durationPicker.minutesEnabled()) {
            duration = "0 " + Strings.get(R.string.duration_minutes);
        } else if (durationPicker.hoursEnabled()) {
            duration = "0 " + Strings.get(R.string.duration_hours);
        } else if (durationPicker.daysEnabled()) {
            duration = "0 " + Strings.get(R.string.days);
        }
        showDurationToast(Strings.get(R.string.dpa_min_time_error, zone, duration));
    }

    private void showDurationToast(CharSequence message) {
        ViewUtils.toast(this, message.toString(), Toast.LENGTH_LONG);
    }

    @Override
    public void navigateBack() {
        // A renew attempt clears both renew flags and just closes. Otherwise the quote is
        // cancelled when shortcuts are skipped, or the rate shortcuts are requested again.
        if (Session.isRenewParkingAttempt()) {
            Session.setRenewParkingAttempt(false);
            Session.setRenewParkingEntryId(null);
            finish();
        } else {
            if (RateShortcutUtils.shouldSkipShortcuts(currentSession != null))
                ParkingSessionUtils.cancelQuote(currentSession);
             else {
                RateShortcutUtils.getRateShortcuts(currentSession);
            }
        }
    }

}
