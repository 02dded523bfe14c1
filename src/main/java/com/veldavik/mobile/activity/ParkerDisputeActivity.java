/*
 * Form screen for disputing a ticket: it loads the account details on a worker thread, fills the
 * read-only parker fields on the UI thread, then sends a dispute with the citation number,
 * comments and optionally an email address. onCreate binds the views and reads the session id from
 * the extras, then loadData fetches account info and parseLoadResponse posts the values to the
 * views. A send click validates the input and calls one of two disputeTicket overloads, each of
 * which runs the request on its own thread and passes the reply to parseResponse. Both progress
 * dialogs are created once in initComponents and are dismissed by the parse methods on every path.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkerDisputeActivity extends PActivity {
    private EditText emailTextBox;
    private EditText citationIdentifier;
    private EditText commentsTextBox;
    private ProgressDialog progressDialog;
    /**
     * Read from the "parkerentryid" extra and null when absent; it is shown as the session number
     * and sent with every dispute request.
     */
    private String parkerEntryId;
    private ProgressDialog loadProgressDialog;
    private TextView nameText, passportIdText, phonenumber, emailText;
    private TextView sessionNumberText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parker_dispute);
        setupUI(findViewById(R.id.parent));
        initComponents();
        loadData();
    }

    private void initComponents() {
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("parkerentryid")) {
            parkerEntryId = extras.getString("parkerentryid");
        }
        LinearLayout emailView = findViewById(R.id.emailView);
        emailTextBox = findViewById(R.id.emailTextBox);
        citationIdentifier = findViewById(R.id.citationIdentifier);
        commentsTextBox = findViewById(R.id.commentsTextBox);
        progressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pd_send_progress_message));
        loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_fetching_details));
        // When an email is already stored the entry box is hidden, and onSendButtonClick falls
        // back to the email loaded from the account.
        if(AppData.has("EMAIL_ADDRESS")){
            emailView.setVisibility(View.GONE);
        }
        else {
            emailView.setVisibility(View.VISIBLE);
        }
        nameText = findViewById(R.id.parkername);
        passportIdText = findViewById(R.id.parkerid);
        phonenumber = findViewById(R.id.parkerphone);
        emailText = findViewById(R.id.parkeremail);
        sessionNumberText = findViewById(R.id.parkersessionnumber);
    }

    private void loadData() {
        loadProgressDialog.show();
        // The request runs off the main thread, and parseLoadResponse is also called on this
        // worker thread.
        new Thread(() -> {
            PResponse response = PRestService.getAccountInfo();
            parseLoadResponse(response);
        }).start();
    }

    private void parseLoadResponse(final PResponse response) {
        final JSONObject jsonResponse = response.response;
        if(jsonResponse != null){
            try {
                if(jsonResponse.getInt("status") == PRestService.StatusCodes.SUCCESS){
                    JSONObject dataObj = jsonResponse.getJSONObject("data");
                    // isNull is true for a missing key as well as a JSON null, so either case
                    // yields an empty string.
                    final String firstName = dataObj.isNull("firstname") ? "" : dataObj.getString("firstname");
                    final String lastName = dataObj.isNull("lastname") ? "" : dataObj.getString("lastname");
                    final String phoneNumber = dataObj.isNull("phonenumber") ? "" : dataObj.getString("phonenumber");
                    final String emailAddress = dataObj.isNull("emailaddress") ? "" : dataObj.getString("emailaddress");

                    runOnUiThread(() -> {
                        // Only the first name is trimmed; " Ana" and "Berg" show as "Ana Berg",
                        // while an empty first name leaves a leading space before the last name.
                        nameText.setText(firstName.trim() + " " + lastName);
                        passportIdText.setText(AppData.getString("PARKER_ID"));
                        phonenumber.setText(PhoneNumberUtils.formatPhoneNumber(phoneNumber));
                        emailText.setText(emailAddress);
                        sessionNumberText.setText(parkerEntryId);
                        // The dialog is dismissed only after all fields are filled, inside the
                        // same UI-thread post.
                        dismissLoadDialog();
                    });
                }
                else {
                    // Failure paths dismiss from the worker thread; dismissLoadDialog swallows any
                    // exception this raises.
                    dismissLoadDialog();
                    ViewUtils.showApiErrorMessage(jsonResponse);
                }
            }catch (JSONException e){
                dismissLoadDialog();
                ViewUtils.showApiErrorMessage();
            }
        }
        else{
            dismissLoadDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    private void dismissLoadDialog(){
        try{
            // Guards against dialogs cleared by setDialogsToNull and against dismissing one that
            // is not shown.
            if(loadProgressDialog != null && loadProgressDialog.isShowing()){
                loadProgressDialog.dismiss();
            }
        } catch(Exception e){}
    }

    public void onSendButtonClick(View v){
        String emailAddress = emailTextBox.getText().toString();
        // A typed address takes priority; an empty box falls back to the address shown from the
        // account load.
        if(emailAddress.length() == 0){
            emailAddress = emailText.getText().toString();
        }
        String citationNumber = citationIdentifier.getText().toString();
        String comments = commentsTextBox.getText().toString();

        // The citation is checked first, so with both fields invalid only the missing-ticket
        // message appears.
        if(!checkCitationNumber(citationNumber)){
            ViewUtils.alert(this, Strings.get(R.string.pfw_header_text), Strings.get(R.string.ph_dispute_missing_ticket_message));
        }
        else if(!ViewUtils.validateEmail(emailAddress)){
            ViewUtils.alert(this, Strings.get(R.string.pfw_header_text), Strings.get(R.string.ph_dispute_missing_email_message));
        }
        else {
            // The overload without an email is used only when the address is empty yet
            // validateEmail still accepted it.
            if(emailAddress.length() > 0){
                disputeTicket(emailAddress, citationNumber, comments);
            }
            else{
                disputeTicket(citationNumber, comments);
            }

        }
    }

    private void disputeTicket(final String emailAddress, final String citationNumber, final String comments){
        progressDialog.show();
        new Thread(() -> {
            // parkerEntryId is sent as-is, including null when the extra was absent.
            PResponse response = PRestService.parkerDispute(parkerEntryId, citationNumber, comments, emailAddress);
            parseResponse(response);
        }).start();
    }

    private void disputeTicket(final String citationNumber, final String comments){
        progressDialog.show();
        new Thread(() -> {
            PResponse response = PRestService.parkerDispute(parkerEntryId, citationNumber, comments);
            parseResponse(response);
        }).start();
    }

    private boolean checkCitationNumber(String citationNumber){
        // Any non-empty text passes, including whitespace; " " has length 1 and returns true.
        if(citationNumber.length() > 0){
            return true;
        }
        return false;
    }
    private void parseResponse(final PResponse response) {
        try{
            // The send dialog is dismissed before the reply is examined, so it closes on every
            // outcome.
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        } catch(Exception e){}
        final JSONObject jsonResponse = response.response;
        if(jsonResponse != null)
        {
            try {
                if(jsonResponse.getInt("status") == PRestService.StatusCodes.SUCCESS){
                    // Both outcomes show a dialog whose callback runs navigateBack; a non-success
                    // status is presented as an already-submitted dispute.
                    ViewUtils.showApiErrorMessage(jsonResponse, Strings.get(R.string.ph_dispute_ticket_title), Strings.get(R.string.ph_dispute_ticket_message), this::navigateBack);
                }
                else {
                    ViewUtils.showApiErrorMessage(jsonResponse, Strings.get(R.string.ph_dispute_already_submitted_title), Strings.get(R.string.ph_dispute_already_submitted_message), this::navigateBack);
                }
            } catch (JSONException e) {
                // This path passes no callback, so the user stays on the form.
                ViewUtils.showApiErrorMessage(jsonResponse);
            }
        }
        else{
            ViewUtils.showApiErrorMessage();
        }
    }

    @Override
    public void setDialogsToNull() {
        // The null checks in dismissLoadDialog and parseResponse let worker replies that arrive
        // after this runs skip the cleared dialogs.
        progressDialog = null;
        loadProgressDialog = null;
    }
}
