/*
 * Collects a four-character PIN twice, then creates a parker account or, in the reset flow,
 * updates the PIN, and finally logs in with it. onCreatePinButtonClick checks length and equality,
 * and saveOrUpdateParker shows the spinner and branches to saveParker or updateParker. Both
 * branches record HAS_PIN and call logInWithPin, whose LoginUtils callbacks end in loginComplete,
 * an error message or LoginActivity. The isPinResetFlow flag in activityParams is read each time
 * to choose labels, request and success dialog.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePinActivity extends PActivity {

    private EditText pinTextBox;
    private EditText confirmPinTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pin);
        hideComponents();
        setupUI(findViewById(R.id.parent));

        initComponents();

        showComponents();
    }

    private void initComponents() {
        pinTextBox = findViewById(R.id.pinTextBox);
        // Moves focus to the confirmation box once four characters are typed. The watcher reads
        // confirmPinTextBox only when text changes, and that field is assigned a few lines below.
        pinTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4)
                    confirmPinTextBox.requestFocus();
            }
        });

        confirmPinTextBox = findViewById(R.id.confirmPinTextBox);
        // Hides the keyboard once the confirmation reaches four characters.
        confirmPinTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4)
                    hideKeyboard();
            }
        });

        setViewText(findViewById(R.id.createPinPromptLabel), Strings.get(R.string.cpw_create_label));

        // In the reset flow the button, explanation and header take reset wording instead of the
        // creation texts.
        if (activityParams.getBoolean("isPinResetFlow", false)) {
            setViewText(findViewById(R.id.createPinButton), Strings.get(R.string.cpw_reset_pin));
            setViewText(findViewById(R.id.pinExplanation), Strings.get(R.string.cpw_why_reset));
            setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.rpna_title));
        }
    }

    public void onCreatePinButtonClick(View view) {
        String pin = pinTextBox.getText().toString();
        String confirmPin = confirmPinTextBox.getText().toString();

        // Both entries must be exactly four characters and equal. For example, "123"/"123" gets
        // the no-PIN alert and "1234"/"1243" gets the try-again alert. Both alerts are given
        // clearInput as their callback.
        if (pin.length() == 4 && confirmPin.length() == 4) {
            if (pin.equals(confirmPin))
                saveOrUpdateParker();
            else {
                ViewUtils.alert(this, Strings.get(R.string.cpw_try_again_title), Strings.get(R.string.cpw_try_again_message), this::clearInput);
            }
        } else {
            ViewUtils.alert(this, Strings.get(R.string.cpw_no_pin_title), Strings.get(R.string.cpw_no_pin_message), this::clearInput);
        }
    }

    /**
     * Empties both boxes and returns focus, with the keyboard, to the first box so entry can
     * restart.
     */
    private void clearInput() {
        pinTextBox.setText("");
        confirmPinTextBox.setText("");

        setFocusShowKeyboard(pinTextBox);
    }

    /**
     * The spinner shown here is hidden by the request's error callback or by one of logInWithPin's
     * callbacks.
     */
    private void saveOrUpdateParker() {
        showSpinner(Strings.get(R.string.cpw_saving_pin));

        if (activityParams.getBoolean("isPinResetFlow", false))
            updateParker();
        else
            saveParker();
    }

    private void saveParker() {
        // The PIN is read from the box when the request is built. An emailAddress param selects
        // email sign-up; otherwise the phone prefix from params (default empty) and PHONE_NUMBER
        // from AppData are sent.
        PRestService.saveParker(new HashMap<String, String>() {{
            put("pinCode", pinTextBox.getText().toString());
            if (activityParams.containsKey("emailAddress")) {
                put("emailAddress", activityParams.getString("emailAddress"));
            } else {
                put("prefix", activityParams.getString("phonePrefix", ""));
                put("phone", AppData.getString("PHONE_NUMBER"));
            }
        }}, result -> {
            try {
                // The new parker id from data.parkerid is stored and HAS_PIN set before logging
                // in, so the login step runs with them already saved.
                JSONObject data = result.getJSONObject("data");
                AppData.setString("PARKER_ID", data.getString("parkerid"));
                AppData.setBoolean("HAS_PIN", true);
                logInWithPin(pinTextBox.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    private void updateParker() {
        PRestService.updateParkerPin(new HashMap<String, String>() {{
            put("pinCode", pinTextBox.getText().toString());
            // The bypass id is sent only when present and non-empty; a missing or empty value
            // leaves the key out.
            if (!"".equals(activityParams.getString("pinResetBypassId", ""))) {
                put("pinResetBypassId", activityParams.getString("pinResetBypassId", ""));
            }
        }}, result -> {
            // A successful reset clears the stored login attempt count and marks that a PIN
            // exists.
            AppData.remove("LOGIN_ATTEMPTS");
            AppData.setBoolean("HAS_PIN", true);
            logInWithPin(pinTextBox.getText().toString());
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    private void logInWithPin(String pinCode) {
        // When the zonecash-only setting equals 1 outside the reset flow, the success and third
        // callbacks skip the dialog. Otherwise the dialog runs first and its callback does the
        // same step. The second callback only hides the spinner and shows an error.
        LoginUtils.logInWithPin(pinCode, () -> {
            hideSpinner();
            if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1 && !activityParams.getBoolean("isPinResetFlow", false)) {
                LoginUtils.loginComplete();
            } else {
                showSuccessDialog(LoginUtils::loginComplete);
            }
        }, () -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage();
        }, () -> {
            hideSpinner();
            if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1 && !activityParams.getBoolean("isPinResetFlow", false)) {
                Router.goFromRoot(LoginActivity.class);
            } else {
                showSuccessDialog(() -> Router.goFromRoot(LoginActivity.class));
            }
        });
    }

    /**
     * Defaults to account-created texts; the reset flow swaps in the PIN-changed success texts.
     */
    private void showSuccessDialog(Runnable finish) {
        String title = Strings.get(R.string.cpw_account_created_title);
        String message = Strings.get(R.string.cpw_account_created_message);

        if (activityParams.getBoolean("isPinResetFlow", false)) {
            title = Strings.get(R.string.cpw_success_title);
            message = Strings.get(R.string.cpw_success_message);
        }

        ViewUtils.alert(this, title, message, finish);
    }
}
