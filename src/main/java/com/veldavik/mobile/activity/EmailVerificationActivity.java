/*
 * Collects an email address, checks that it is non-empty and matches Android's email pattern, and
 * asks the user to confirm it in a yes/no dialog. On yes, it requests a verification code of type
 * EMAIL and, through one of three callbacks, either routes to CodeVerificationActivity or shows an
 * error. Each failed check and the no answer return focus to the email box with the keyboard open.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

public class EmailVerificationActivity extends PActivity {

    private EditText emailTextBox;

    // ------------------------------
    // Activity life cycle methods
    // ------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    // ------------------------------
    // Initialization methods
    // ------------------------------

    private void initComponents() {
        emailTextBox = findViewById(R.id.emailTextBox);
    }

    // ------------------------------
    // View event handling methods
    // ------------------------------

    public void onSendButtonClick(View v) {
        // The empty case is checked first so it gets its own message instead of the format error.
        if (emailTextBox.getText().length() == 0) {
            ViewUtils.alert(
                    this,
                    Strings.get(R.string.evw_empty_email_title),
                    Strings.get(R.string.evw_empty_email),
                    () -> setFocusShowKeyboard(emailTextBox)
            );
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(emailTextBox.getText()).matches()) {
            ViewUtils.alert(
                    this,
                    Strings.get(R.string.evw_invalid_format_title),
                    Strings.get(R.string.evw_invalid_format),
                    () -> setFocusShowKeyboard(emailTextBox)
            );
            return;
        }

        confirmEmail();
    }

    // ------------------------------
    // Utility methods
    // ------------------------------

    private void confirmEmail() {
        final String emailAddress = emailTextBox.getText().toString();
        // The confirmation text is laid out as the prompt, a blank line, the address, a blank line
        // and then the question.
        final String lineBreak = System.getProperty("line.separator");
        String message = Strings.get(R.string.evw_confirmation_message);
        message += (lineBreak + lineBreak);
        message += emailAddress;
        message += (lineBreak + lineBreak);
        message += Strings.get(R.string.evw_confirmation_message_is_correct);
        // Yes starts verification with the captured address; no returns focus to the box.
        PDialog alert = new PDialog(
                this,
                Strings.get(R.string.evw_confirmation_title),
                message,
                () -> startVerification(emailAddress),
                () -> setFocusShowKeyboard(emailTextBox)
        );
        alert.setPositiveButtonText(Strings.get(R.string.yes));
        alert.setNegativeButtonText(Strings.get(R.string.no));
        alert.show();
    }

    /**
     * The three callbacks all hide the spinner first: the first opens the code screen, the second
     * shows the fleet-membership message, and the third shows the server error.
     */
    private void startVerification(final String emailAddress) {
        showSpinner(Strings.get(R.string.mvw_progress_message, Strings.get(R.string.company_name)));
        PRestService.requestVerificationCode(
                new HashMap<String, String>() {{
                    put("email", emailAddress);
                    put("type", "EMAIL");
                }},
                (response) -> {
                    hideSpinner();
                    // Passes the address and the method "EMAIL" on to the code-entry screen.
                    Router.go(CodeVerificationActivity.class, new HashMap<String, Object>() {{
                                put("emailAddress", emailAddress);
                                put("verificationMethod", "EMAIL");
                            }});
                },
                (response) -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response, Strings.get(R.string.fleet_membership_required_dialog_title), Strings.get(R.string.fleet_membership_required_dialog_message));
                },
                (response) -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                }
        );
    }

}
