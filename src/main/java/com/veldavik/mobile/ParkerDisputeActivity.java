/*
 * Form screen for disputing one parking entry. It takes the entry id from the "parkerentryid"
 * intent extra and collects a citation number, comments and, when no address is on file, an email,
 * then sends them on a background thread. onSendButtonClick validates the fields, shows the send
 * dialog and starts SendDisputeTask. handleDisputeResponse takes the dialog down, records whether
 * the account now has an email, and shows either a success dialog or an already-submitted dialog.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.veldavik.mobile.d.ApiResponse;
import com.veldavik.mobile.g.AppPrefs;
import com.veldavik.mobile.g.DialogUtils;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkerDisputeActivity extends BaseActivity {

    /**
     * Stays null when the launching intent carries no "parkerentryid" extra.
     */
    String parkerEntryId;
    private EditText citationField;
    private EditText emailField;
    private EditText commentsField;
    private ProgressDialog sendDialog;
    private LinearLayout emailContainer;
    /**
     * Read once in initViews; it decides both whether the email field is visible and whether an
     * empty email passes validation.
     */
    private Boolean hasEmailAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_parker_dispute);
        setupUI(findViewById(ViewIds.parent));
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onClose() {
    }

    public void onBackButtonClick(View v) {
        onBack();
    }

    private void initViews() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("parkerentryid")) {
            parkerEntryId = extras.getString("parkerentryid");
        }

        emailContainer = (LinearLayout) findViewById(ViewIds.emailView);
        emailField = (EditText) findViewById(ViewIds.emailTextBox);
        citationField = (EditText) findViewById(ViewIds.citationNumberTextBox);
        commentsField = (EditText) findViewById(ViewIds.commentsTextBox);

        //Localization
        emailField.setHint(Strings.get(StringIds.pd_email_empty_text));
        citationField.setHint(Strings.get(StringIds.pd_ticket_hint));
        commentsField.setHint(Strings.get(StringIds.pd_parker_comment_hint));

        sendDialog = DialogUtils.createProgressDialog(this,
                Strings.get(StringIds.pd_send_progress_message) + "...");
        hasEmailAddress = AppPrefs.hasEmailAddress(this);

        if (hasEmailAddress) {
            emailContainer.setVisibility(View.GONE);
        } else {
            emailContainer.setVisibility(View.VISIBLE);
        }

        ((Button) findViewById(ViewIds.submit_dispute_btn))
                .setText(Strings.get(StringIds.pd_dispute_submit_button));
    }

    public void onSendButtonClick(View v) {
        String email = emailField.getText().toString();
        String citationNumber = citationField.getText().toString();
        String comments = commentsField.getText().toString();
        Boolean hasErrors = false;
        // Valid input needs a non-empty citation number plus either an address on file or a typed
        // email. Example: citation "A123" with an empty email passes only when hasEmailAddress is
        // true, and an empty citation never passes.
        if (citationNumber.length() > 0
                && (hasEmailAddress || email.length() > 0)) {
            // ok
        } else {
            hasErrors = true;
        }

        Log.i("LOG", "emailaddress = " + email);

        if (hasErrors) {
            DialogUtils.showToast(this,
                    Strings.get(StringIds.pd_no_data), 0);
        } else {
            // The dialog is shown before the thread starts, and handleDisputeResponse dismisses it
            // on every reply.
            sendDialog.show();
            new Thread(new SendDisputeTask(this, email, citationNumber, comments))
                    .start();
        }
    }

    protected void handleDisputeResponse(ApiResponse response) {
        // Dismissed first so it goes away on every path, including a null body; dismiss errors are
        // ignored, and the null check covers releaseDialogs.
        try {
            if (sendDialog != null && sendDialog.isShowing())
                sendDialog.dismiss();
        } catch (Exception e) {
        }

        if (response.body != null) {
            JSONObject json = response.body;
            try {
                int status = json.getInt("status");
                if (status == 200) {
                    // have email address
                    JSONObject data = new JSONObject(json.getString("data"));
                    AppPrefs.setHasEmailAddress(this, data.getBoolean("hasemailaddress"));
                    
                    DialogUtils.showConfirmDialog(this,
                            Strings.get(StringIds.ph_dispute_ticket_title),
                            Strings.get(StringIds.ph_dispute_ticket_message), true,
                            new DisputeSuccessListener(this),
                            new DisputeSuccessDismissListener(this));

                } else {
                    // Any status other than 200 is shown as an already-submitted dispute, without
                    // checking an error code.
                    DialogUtils.showAlertDialog(this,
                            Strings.get(StringIds.ph_dispute_already_submitted_title),
                            Strings.get(StringIds.ph_dispute_already_submitted_message),
                            true, new DisputeAlreadySubmittedListener(this));

                }
            } catch (JSONException e) {
                // A missing status, data or flag field lands here, after the send dialog is
                // already gone.
                DialogUtils.showGenericError(this);
            }
        } else {
            DialogUtils.showGenericError(this);
        }
    }

    @Override
    public void releaseDialogs() {
        // handleDisputeResponse null-checks this field, so it can still run after release.
        sendDialog = null;
    }
}
