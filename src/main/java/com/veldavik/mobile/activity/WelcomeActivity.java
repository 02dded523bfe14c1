/*
 * Sets up the first screen a signed-out user sees: welcome texts whose views are shown only when
 * their strings are present, a sign-up button, and links to terms and privacy. Sign-up first
 * requires terms acceptance, which is saved in AppData, then routes straight to phone or email
 * verification when that is the only enabled login method, and otherwise to the method chooser. A
 * hidden spinner, revealed by two long presses on the screen, switches the server mode. Picking a
 * mode clears the session and all stored data, saves the new mode together with a staging build
 * number or box URL, and restarts the app. A flag shared by the reset routine and the selection
 * listener makes a programmatic revert skip the listener once.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.classes.CustomSpinnerItem;
import com.veldavik.mobile.i18n.NoDefaultSpinner;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.widget.TextFieldDialog;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class WelcomeActivity extends PActivity {

    /**
     * Holds the three server modes as display name plus numeric mode id, so spinner positions map
     * to the ids stored under SERVER_MODE.
     */
    private final ArrayList<CustomSpinnerItem<String, Integer>> serverModes = new ArrayList<>();
    /**
     * Set when the spinner is moved back in code so the next selection callback is ignored instead
     * of opening a dialog again.
     */
    private boolean blockServerModeChange;
    private int activityLongClicks = 0;
    private NoDefaultSpinner serverModeSpinner;

    // INITIALIZATION

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen returns, the picker is hidden again and the long-press count
        // restarts, so it needs two fresh long presses.
        setViewVisibility(serverModeSpinner, false);
        activityLongClicks = 0;
    }

    private void initComponents() {
        setMenuEnabled(Whitelabel.isWelcomeActivityMenuEnabled());

        if (menuEnabled) {
            ImageView menuButton = findViewById(R.id.menuButton);

            // Measuring with unspecified specs gives the button's natural height before layout,
            // e.g. a 48px button plus 16px padding gives 64px top padding so content clears the
            // button.
            menuButton.measure(0, 0);

            int padding = getResources().getDimensionPixelSize(R.dimen.form_padding);
            int topMargin = menuButton.getMeasuredHeightAndState() + padding;

            findViewById(R.id.mainContainer).setPadding(padding, topMargin, padding, padding);

            menuButton.setVisibility(View.VISIBLE);
        }

        TextView welcomeTitle = findViewById(R.id.welcomeTitle);

        if (Whitelabel.isFleetApp()) {
            setViewVisibility(welcomeTitle, Strings.isPresent(R.string.ws_welcome_title_fleet));
            welcomeTitle.setText(Strings.get(R.string.ws_welcome_title_fleet));
        } else {
            setViewVisibility(welcomeTitle, Strings.isPresent(R.string.ws_welcome_title));
            welcomeTitle.setText(Strings.get(R.string.ws_welcome_title));
        }

        setViewVisibility(findViewById(R.id.welcomeMessage2), Strings.isPresent(R.string.ws_welcome_message2));
        setViewVisibility(findViewById(R.id.welcomeMessage), Strings.isPresent(R.string.ws_welcome_message));
        setViewVisibility(findViewById(R.id.point1), Strings.isPresent(R.string.ws_point1));
        setViewVisibility(findViewById(R.id.point2), Strings.isPresent(R.string.ws_point2));
        setViewVisibility(findViewById(R.id.point3), Strings.isPresent(R.string.ws_point3));
        setViewVisibility(findViewById(R.id.point4), Strings.isPresent(R.string.ws_point4));
        setViewVisibility(findViewById(R.id.legalMessage), Strings.isPresent(R.string.ws_legal_message));
        // Policy links appear only for the whitelabel ids in this two-entry list.
        setViewVisibility(findViewById(R.id.policyLinks), ArrayUtils.contains(new int[]{64, Whitelabel.ParkRight.getId()}, Whitelabel.getId()));

        // A whitelabel id of 0 never shows the powered-by logo, whatever the operator setting
        // says.
        setViewVisibility(findViewById(R.id.poweredByLogo), (Whitelabel.getId() != 0 && MobileApp.getOperatorSettings().showPoweredByPassportLogo()));

        buildServerModeSpinner();
    }

    public void onSignUpLogInClick(View view) {
        // The acceptance flag persists in AppData, so the terms prompt appears only until it is
        // accepted once.
        if (!AppData.getBoolean("TERMS_ACCEPTED")) {
            openTCDialog();
        } else {
            goToLoginMethod();
        }
    }

    private void goToLoginMethod() {
        // Both conditions must hold, so a single valid method that is neither phone nor email
        // falls through to the method chooser.
        if (MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod() && MobileApp.getOperatorSettings().isPhoneLoginEnabled()) {
            Router.go(MobileVerificationActivity.class);
        } else if (MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod() && MobileApp.getOperatorSettings().isEmailLoginEnabled()) {
            Router.go(EmailVerificationActivity.class);
        } else {
            Router.go(LoginMethodActivity.class);
        }
    }

    private void openTCDialog() {
        final String tosUrl = MobileApp.getOperatorSettings().getTermsURL();
        final String privacyUrl = MobileApp.getOperatorSettings().getPrivacyURL();

        // Accepting stores the flag before continuing to login; declining leaves the user on this
        // screen.
        LoginUtils.promptNewTerms(Strings.get(R.string.ws_terms), Strings.get(R.string.ta_decline_alert), tosUrl, privacyUrl, () -> {
            AppData.setBoolean("TERMS_ACCEPTED", true);
            goToLoginMethod();
        }, () -> {
            //Do nothing
        });
    }

    public void onTermsButtonClick(View view) {
        Router.go(TermsActivity.class);
    }

    public void onPrivacyButtonClick(View view) {
        Router.go(PrivacyActivity.class);
    }

    // SERVER MODE

    private void buildServerModeSpinner() {
        serverModes.add(new CustomSpinnerItem<>(getString(R.string.production), 1));
        serverModes.add(new CustomSpinnerItem<>(getString(R.string.staging), 2));
        serverModes.add(new CustomSpinnerItem<>(getString(R.string.virtual_box), 3));

        serverModeSpinner = findViewById(R.id.serverModeSpinner);
        serverModeSpinner.setAdapter(new CustomArrayAdapter<CustomSpinnerItem<String, Integer>>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, serverModes, CustomSpinnerItem::getName, CustomSpinnerItem::getName));

        // The spinner starts on the stored mode, with no block set.
        resetServerModeSpinner(false);

        serverModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (blockServerModeChange) {
                    blockServerModeChange = false;
                } else {
                    // Production switches only if it differs from the stored mode, while staging
                    // and virtual box always ask for input first.
                    switch (serverModes.get(position).getValue()) {
                        case 1:
                            if (AppData.getInt("SERVER_MODE", PRestService.getServerMode()) != 1) {
                                changeServerMode(1, null, null);
                            }

                            break;

                        case 2:
                            showStagingBuildDialog();
                            break;

                        case 3:
                            showVirtualBoxDialog();
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A second long press on the screen reveals the hidden server mode picker
        findViewById(R.id.parent).setOnLongClickListener(view -> {
            // The counter is pre-incremented, so the second long press reveals the picker and
            // resets the count; returning false leaves the event unconsumed.
            if (++activityLongClicks > 1) {
                setViewVisibility(serverModeSpinner, true);
                activityLongClicks = 0;
            }

            return false;
        });
    }

    private void resetServerModeSpinner(boolean blockServerModeChange) {
        for (int i = 0; i < serverModes.size(); i++) {
            // The stored mode defaults to the REST service's current mode, and the matching
            // position is selected without animation; the block flag is set only when a match is
            // found.
            if (serverModes.get(i).getValue() == AppData.getInt("SERVER_MODE", PRestService.getServerMode())) {
                this.blockServerModeChange = blockServerModeChange;
                serverModeSpinner.setSelection(i, false);
            }
        }
    }

    private void changeServerMode(int serverModeId, String stagingBuildNumber, String virtualBoxUrl) {
        // Everything is cleared before the new values are written, because AppData.clear would
        // otherwise wipe the mode, build number and URL; the restart then makes them take effect.
        LoginManager.getInstance().logOut();
        Session.clear();
        AppData.clear();
        AppData.setInt("SERVER_MODE", serverModeId);
        AppData.setString("STAGING_BUILD_NUMBER", stagingBuildNumber);
        AppData.setString("VIRTUAL_BOX_URL", virtualBoxUrl);

        MobileApp.restart();
    }

    private void showStagingBuildDialog() {
        // Confirming switches to staging with the entered build number, while cancelling puts the
        // spinner back on the stored mode and blocks the resulting selection event.
        new TextFieldDialog(getString(R.string.staging_dialog_title), getString(R.string.staging_dialog_message), buildNumber -> {
            changeServerMode(2, buildNumber, null);
        }, () -> resetServerModeSpinner(true)).show();
    }

    private void showVirtualBoxDialog() {
        // Same flow as staging, except the entered text is kept as the virtual box URL and there
        // is no build number.
        new TextFieldDialog(getString(R.string.virtual_box_dialog_title), getString(R.string.virtual_box_dialog_message), url -> {
            changeServerMode(3, null, url);
        }, () -> resetServerModeSpinner(true)).show();
    }
}
