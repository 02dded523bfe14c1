/*
 * Shows the rate shortcuts held in Session as buttons for starting or extending a parking session.
 * initComponents builds a header from the zone display setting and the vehicle plate or space,
 * then displayShortcuts inflates one button per shortcut. Each button hands its shortcut and the
 * current session to RateShortcutUtils.selectShortcut, asking for confirmation above 14400
 * seconds. A permit button, shown when allowed, opens PermitActivity, and going back cancels the
 * quote.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PShortcut;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

public class DurationShortcutActivity extends PActivity
{
    private PSession currentSession;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duration_shortcut);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void navigateBack() {
        // currentSession is null for a new session and the existing session when extending.
        ParkingSessionUtils.cancelQuote(currentSession);
    }

    private void initComponents()
    {
        int sessionId = activityParams.getInt("parkerentryid", 0);
        currentSession = ParkingSessionUtils.getSessionById(sessionId);

        TextView headerTV = findViewById(R.id.viewHeader);
        TextView durationHeaderTV = findViewById(R.id.durationHeader);
        // Zone warning
        TextView zoneWarningText = findViewById(R.id.zoneWarningText);
        zoneWarningText.setText(Utils.getZoneWarningText());

        String headerStr;
        if (currentSession != null) {
            headerStr = Strings.get(R.string.dsw_select_duration_label_extend);
            headerTV.setText(Strings.get(R.string.dsw_selection_duration_extend_title));
        } else {
            headerTV.setText(Strings.get(R.string.dsw_selection_duration_title));
            // Prefers the parent zone over the zone and is empty when neither exists. A display
            // field of "name" shows just the name; any other value gives "number, name", e.g.
            // "104, Harbour".
            String parkingZoneLabel = (Session.getParentZone() != null) ? (ParkingSessionUtils.getOperatorSettings().getZoneDisplayField().equals("name") ? Session.getParentZone().getName() : Session.getParentZone().getZoneNumber() + ", " + Session.getParentZone().getName())
                                    : (Session.getZone() != null)       ? (ParkingSessionUtils.getOperatorSettings().getZoneDisplayField().equals("name") ? Session.getZone().getName()       : Session.getZone().getZoneNumber()       + ", " + Session.getZone().getName())
                                                                        :                                            "";
            // Zone type ids "2" and "6" label the space number; every other case, including no
            // zone, labels the plate state and number.
            headerStr = Strings.get(R.string.dsw_select_duration_label_display,
                                    parkingZoneLabel,
                                    (Session.getZone() != null && (Session.getZone().getZoneTypeId().equals("2") || Session.getZone().getZoneTypeId().equals("6"))) ?
                                            Strings.get(R.string.dsw_space) + " " + Session.getSpaceNumber()
                                                    :
                                                    Strings.get(R.string.dsw_plate) + " " + Session.getLicensePlateState() + " " + Session.getLicensePlateNumber()
            );
        }
        durationHeaderTV.setText(headerStr);

        displayShortcuts();
    }

    private void displayShortcuts()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout rateShortcutsView = findViewById(R.id.rateShortcutsView);

        if (rateShortcutsView != null)
        {
            // Clearing first keeps a repeated call from adding duplicate buttons.
            rateShortcutsView.removeAllViews();

            for (final PShortcut shortcut : Session.getShortcuts())
            {
                final PShortcut finalShortcut = shortcut;

                View shortcutView = inflater.inflate(R.layout.shortcut_zone_item, null);
                Button shortcutButton = shortcutView.findViewById(R.id.shortcutButton);
                shortcutButton.setOnClickListener(v -> {
                    // The seconds value is a string converted with stringToInt. Only values
                    // strictly above 14400 ask for confirmation, so exactly four hours goes
                    // straight through.
                    if (Utils.stringToInt(finalShortcut.getValueInSeconds()) > 14400) {
                        ViewUtils.alertYesNo(this, Strings.get(R.string.max_purchase_alert_title), Strings.get(R.string.max_purchase_alert_message), () -> RateShortcutUtils.selectShortcut(finalShortcut, currentSession), () -> {});
                    } else {
                        RateShortcutUtils.selectShortcut(finalShortcut, currentSession);
                    }
                });

                shortcutButton.setText(shortcut.getFullName());
                rateShortcutsView.addView(shortcutView);
            }
        }

        TextView convFeeWaiveText = findViewById(R.id.convFeeWaiverText);
        // The waiver note needs both a zone and RateShortcutUtils' approval, and is hidden
        // otherwise.
        if (Session.getZone() != null && RateShortcutUtils.shouldConvenienceFeeWaiveOnThreshold()) {
            convFeeWaiveText.setText(Strings.get(R.string.dpa_conv_fee_waive, ViewUtils.toWords(Session.getZone().getConvinenceFeeThresholdMinutes())));
            convFeeWaiveText.setVisibility(View.VISIBLE);
        } else {
            convFeeWaiveText.setVisibility(View.GONE);
        }

        // The permit button is only ever made visible here; otherwise it keeps the layout's
        // visibility.
        if (RateShortcutUtils.shouldShowPermitShorcut(currentSession != null)) {
            View permitButton = findViewById(R.id.permitButton);
            permitButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes fromParkingFlow and, when the zone has permit options, their subdomain. Finishing
     * removes this screen from the back stack.
     */
    public void openPermits(View view) {
        Intent intent = new Intent(this, PermitActivity.class);
        intent.putExtra("fromParkingFlow", true);
        if (Session.getZone() != null && Session.getZone().getPermitOptions() != null)
            intent.putExtra("subdomain", Session.getZone().getPermitOptions().getSubdomain());
        startActivity(intent);
        this.finish();
    }
}
