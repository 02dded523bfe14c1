/*
 * Runs the PIN login screen: it takes a four-character PIN, sends it through LoginUtils, and keeps
 * a failed-attempt count in AppData under LOGIN_ATTEMPTS so that a lockout outlasts the activity.
 * onCreate clears the logged-in flag and calls initComponents, which loads that count.
 * onSignInButtonClick reads the count, and handleFailure raises it. After three failures the
 * screen sends a LOCK PIN update to the server and shows only the locked message. A successful
 * login stores or drops the PIN for automatic login according to the toggle. The reset flow sends
 * the user to one of two screens, chosen from the server response and the app type.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends PActivity {

    /**
     * The first failure gives a plain error. With this value at 1, only the second failure passes
     * the greater-than check and shows the remaining-attempts warning.
     */
    private static final int MIN_LOGIN_ATTMEPTS = 1;

    private static final int MAX_LOGIN_ATTEMPTS = 3;

    private EditText pinTextBox;

    private ToggleSwitch autoLoginToggleSwitch;

    /**
     * In-memory copy of the persisted failure count, loaded in initComponents and incremented in
     * handleFailure.
     */
    private int loginAttempts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupUI(findViewById(R.id.parent));

        // Drops the stored logged-in flag before the screen is built, so showing this screen
        // leaves no logged-in state behind.
        AppData.remove("USER_IS_LOGGED_IN");
        this.initComponents();
    }

    @Override
    public void navigateBack() {
        // The same informational_flow_enabled setting also turns on the menu in initComponents.
        if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled") ) {
            MobileApp.restart();
        } else {
            this.finish();
        }
    }

    private void initComponents() {
        this.setMenuEnabled(Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"));
        this.setViewVisibility(findViewById(R.id.menuImageView), this.menuEnabled);

        this.pinTextBox = findViewById(R.id.pinTextBox);
        this.pinTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Hiding the keyboard at four characters matches the exact length that
                // onSignInButtonClick accepts.
                if (editable.length() == 4) {
                    hideKeyboard();
                }
            }
        });

        this.autoLoginToggleSwitch = ((ToggleSetting) this.findViewById(R.id.autoLoginToggleSetting)).getField();

        // Reading the count from storage keeps an earlier lockout in force when the activity is
        // recreated.
        this.loginAttempts = AppData.getInt("LOGIN_ATTEMPTS");
        PLog.i(this.getTag(), "current login attempts = " + this.loginAttempts);

        PPTextView trademarkLabel = findViewById(R.id.trademarkLabel);
        trademarkLabel.setVisibility(View.VISIBLE);
        trademarkLabel.setText("Smart Street Parking\u2122");

        // The privacy prompt appears on every visit for this whitelabel until
        // PRIVACY_ACCEPTED_WHEN_UPDATE is set to true.
        if (Whitelabel.getId() == Whitelabel.ParkMontreal.getId() && !AppData.getBoolean("PRIVACY_ACCEPTED_WHEN_UPDATE")) {
            LoginUtils.promptUpdatedPrivacyPolicy(Strings.get(R.string.ln_privacy_alert_title), Strings.get(R.string.ln_privacy_alert_message), Strings.get(R.string.ln_privacy_alert_view));
        }
    }

    public void onSignInButtonClick(View v) {
        // The lock check comes before the length checks, so once three attempts have failed no PIN
        // is sent, whatever was typed.
        if (this.loginAttempts >= LoginActivity.MAX_LOGIN_ATTEMPTS) {
            ViewUtils.alert(
                    this,
                    Strings.get(R.string.lw_locked_title),
                    Strings.get(R.string.lw_locked_message),
                    () -> this.pinTextBox.setText(""));
        } else if (this.pinTextBox.getText().length() == 4) {
            // Only a length of exactly four is sent. Other non-empty lengths get the
            // invalid-length alert, and an empty box gets the empty-PIN alert.
            this.logInWithPin(this.pinTextBox.getText().toString());
        } else if (this.pinTextBox.getText().length() > 0) {
            ViewUtils.alert(
                    this,
                    Strings.get(R.string.lw_invalid_pin_header),
                    Strings.get(R.string.lw_invalid_pin_length),
                    this::clearInput);
        } else {
            ViewUtils.alert(
                    this,
                    Strings.get(R.string.lw_invalid_pin_header),
                    Strings.get(R.string.lw_empty_pin),
                    this::clearInput);
        }
    }

    public void beginPinResetProcess(View v) {
        this.showSpinner(Strings.get(R.string.loading));
        PRestService.beginPinReset(jsonObject -> {
            this.hideSpinner();
            try {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null) {
                    ViewUtils.showApiErrorMessage();
                    return;
                }

                // A bypassid goes into the CreatePinActivity intent. The route then waits for the
                // user to confirm the dialog, which is shown on the UI thread.
                if (data.has("bypassid")) {
                    Intent intent = Router.newIntent(CreatePinActivity.class, new HashMap<String, Object>() {{
                        this.put("isPinResetFlow", true);
                        this.put("pinResetBypassId", data.getString("bypassid"));
                    }});
                    runOnUiThread(() -> {
                        PDialog dialog = new PDialog(
                                LoginActivity.this,
                                Strings.get(R.string.pin_reset_bypass_title),
                                Strings.get(R.string.pin_reset_bypass_message),
                                () -> Router.goFromRoot(intent));
                        dialog.setPositiveButtonText(Strings.get(R.string.continueword));
                        dialog.show();
                    });
                } else if (Whitelabel.isFleetApp()) {
                    // Fleet apps go straight to PIN creation with no confirmation dialog and no
                    // card data.
                    Router.goFromRoot(CreatePinActivity.class, new HashMap<String, Object>() {{
                        put("isPinResetFlow", true);
                    }});
                } else {
                    Intent intent = Router.newIntent(CardUpdateActivity.class, new HashMap<String, Object>() {{
                        put("isPinResetFlow", true);
                        // An absent key gives false. A value that is present but not a boolean
                        // throws JSONException, which the catch below turns into the generic API
                        // error.
                        put("newCardOK", data.has("newCardOk") && data.getBoolean("newCardOk"));
                        if (data.has("cardDetails")) {
                            // optString returns an empty string when cardDetails has no tail.
                            put("confirmCardTail", data.getJSONObject("cardDetails").optString("tail"));
                        }
                    }});

                    ViewUtils.alertOkCancel(
                            this,
                            Strings.get(R.string.lw_reset_pin_title),
                            Strings.get(R.string.lw_reset_pin_message),
                            () -> Router.go(intent),
                            null);
                }
            } catch (JSONException e) {
                // Any JSON error in the branches above, such as a non-string bypassid, ends in the
                // generic API error message.
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        },
        jsonObject -> {
            this.hideSpinner();
            ViewUtils.showApiErrorMessage(jsonObject);
        });
    }

    private void logInWithPin(String pin) {
        this.showSpinner(Strings.get(R.string.lw_progress_message));

        // The third callback only hides the spinner. Unlike the second, it does not call
        // handleFailure, so that outcome does not count as a failed attempt.
        LoginUtils.logInWithPin(
                pin,
                () -> {
                    this.hideSpinner();
                    loginComplete();
                },
                () -> {
                    this.hideSpinner();
                    handleFailure();
                },
                this::hideSpinner);
    }

    private void loginComplete() {
        AppData.remove("LOGIN_ATTEMPTS");
        // The PIN is saved only when automatic login is on. Otherwise any PIN saved earlier is
        // removed, so storage never holds a PIN without the flag.
        AppData.setBoolean("LOGIN_AUTOMATICALLY", this.autoLoginToggleSwitch.isEnabled());
        if (this.autoLoginToggleSwitch.isEnabled()) {
            AppData.setString("PIN", this.pinTextBox.getText().toString());
        } else {
            AppData.remove("PIN");
        }

        LoginUtils.loginComplete();
    }

    private void handleFailure() {
        // The pre-increment writes the new count. For example, the second failure turns 1 into 2
        // in both memory and storage.
        AppData.setInt("LOGIN_ATTEMPTS", ++this.loginAttempts);
        // Any failure turns automatic login off: it clears the stored flag and PIN and switches
        // the toggle off on the UI thread.
        AppData.remove("LOGIN_AUTOMATICALLY", "PIN");
        this.runOnUiThread(() -> autoLoginToggleSwitch.toggle(false));

        if (this.loginAttempts >= LoginActivity.MAX_LOGIN_ATTEMPTS) {
            // On the third failure this sends pinCode LOCK to the server. Both response callbacks
            // are empty, so the result is not checked.
            PRestService.updateParkerPin(new HashMap<String, String>() {{
                    put("pinCode", "LOCK");
            }}, jsonObject -> {}, jsonObject -> {});

            ViewUtils.alert(
                    this,
                    Strings.get(R.string.lw_locked_title),
                    Strings.get(R.string.lw_locked_message),
                    () -> pinTextBox.setText(""));
        } else if (this.loginAttempts > LoginActivity.MIN_LOGIN_ATTMEPTS && this.loginAttempts <= LoginActivity.MAX_LOGIN_ATTEMPTS) {
            // With a maximum of 3 this branch is reached only at 2 attempts, and the message shows
            // 3 - 2 = 1 attempt left.
            ViewUtils.alert(
                    this,
                    Strings.get(R.string.lw_warning_title),
                    Strings.get(R.string.lw_warning_message, LoginActivity.MAX_LOGIN_ATTEMPTS - this.loginAttempts),
                    this::clearInput);
        } else {
            ViewUtils.alert(
                    this,
                    Strings.get(R.string.lw_error_title),
                    Strings.get(R.string.lw_error_message),
                    this::clearInput);
        }
    }

    private void clearInput() {
        // Clears the box and moves focus back with the keyboard shown, so the user can retype
        // right after an alert closes.
        this.pinTextBox.setText("");
        this.setFocusShowKeyboard(this.pinTextBox);
    }
}
