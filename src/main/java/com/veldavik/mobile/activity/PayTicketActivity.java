/*
 * Looks up a parking ticket by the citation number the user types and lets them pay it. The send
 * button reads the number into a shared field and shows a progress dialog. It then calls
 * "getticketinfo" on a worker thread, and parseQueryResponse turns the reply into either a
 * confirmation dialog with the amount due or an error dialog. Confirming calls "payticket" on
 * another worker thread, and parsePayResponse reports success or maps the error code the same way.
 * Both requests build their parameters from the same stored citation number.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTicketActivity extends PActivity {

    /**
     * Server error codes, compared as strings against the "errorcode" field in both parse methods
     * to pick a dialog title and message.
     */
    private final static String ERR_TICKET_EXPIRED = "1103";
    private final static String ERR_TICKET_NOT_FOUND = "1101";
    private final static String ERR_TICKET_NOT_PAYABLE = "1102";
    private final static String ERR_TICKET_PAID = "1104";
    private EditText citationNumberTextBox;
    private ProgressDialog progressDialog;
    /**
     * Set on each send click and read later by ticketParams and the confirmation text, so both API
     * calls use the number captured at that click.
     */
    private String citationNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_ticket);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        citationNumberTextBox = findViewById(R.id.citationNumberTextBox);
        // Created once and reused for every lookup; each parse method dismisses it.
        progressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pt_verifying_ticket));
    }

    /**
     * The click listener for the send button
     *
     * @param view the current button view being clicked
     */
    public void onSendButtonClick(View view) {
        citationNumber = citationNumberTextBox.getText().toString();

        Boolean emptyField = false;
        // Only a zero-length entry is rejected; a string of spaces has length above zero and is
        // sent.
        if (citationNumber.length() <= 0) emptyField = true;

        if (emptyField) {
            ViewUtils.toast(this, Strings.get(R.string.pt_empty_message), 0);
            return;
        }

        progressDialog.show();
        // The network call runs off the main thread, so parseQueryResponse also runs on this
        // worker thread.
        new Thread(() -> parseQueryResponse(PRestService.callApiFunction("getticketinfo", ticketParams()))).start();
    }

    private void parseQueryResponse(PResponse response) {
        // Dismissing first removes the spinner on every outcome, including a null response or a
        // JSON error.
        dismissProgressDialog();
        JSONObject jSonResponse = response.response;
        if (jSonResponse == null) {
            ViewUtils.showApiErrorMessage();
            return;
        }

        String errorcode;

        try {
            if (jSonResponse.getInt("status") == PRestService.StatusCodes.SUCCESS) {
                // The "data" field is read as a string and parsed again as its own JSON object.
                JSONObject data = new JSONObject(jSonResponse.getString("data"));

                String ticketNumberMessage = Strings.get(R.string.pt_ticket_number) + " " + citationNumber + "\n";
                // optInt yields 0 when "amountincents" is absent, so the amount shown would come
                // from 0 cents.
                String ticketCost = ViewUtils.getDollarsFromCents(data.optInt("amountincents"));
                String amountMessage = Strings.get(R.string.pt_ticket_amount) + " " + ticketCost + "\n";

                // The dialog must be built on the UI thread because this method runs on the worker
                // thread.
                runOnUiThread(() -> showConfirmationMessage(ticketNumberMessage + amountMessage));
                return;
            } else {
                errorcode = jSonResponse.getString("errorcode");
            }

            // An unrecognised error code hits the default branch, and these empty strings are
            // passed on with the raw response.
            String title = "";
            String message = "";

            switch (errorcode) {
                case ERR_TICKET_NOT_FOUND:
                    title = Strings.get(R.string.pt_not_found_title);
                    message = Strings.get(R.string.pt_not_found_message);
                    break;

                case ERR_TICKET_NOT_PAYABLE:
                    title = Strings.get(R.string.pt_not_payable_title);
                    message = Strings.get(R.string.pt_not_payable_message);
                    break;

                case ERR_TICKET_EXPIRED:
                    title = Strings.get(R.string.pt_expired_title);
                    message = Strings.get(R.string.pt_expired_message);
                    break;

                case ERR_TICKET_PAID:
                    title = Strings.get(R.string.pt_already_paid_title);
                    message = Strings.get(R.string.pt_already_paid_message);
                    break;

                default:
                    break;
            }

            // Whichever message is shown, closing it runs navigateBack.
            ViewUtils.showApiErrorMessage(jSonResponse, title, message, this::navigateBack);

        } catch (JSONException jsonException) {
            ViewUtils.showApiErrorMessage();
        }

    }

    private void showConfirmationMessage(String message) {
        // The positive action starts the "payticket" request on a new thread, and there is no
        // negative action. The progress dialog is not shown again for this request.
        PDialog dialog = new PDialog(this, Strings.get(R.string.pt_confirmation_title),
                message, () -> new Thread(() -> parsePayResponse(PRestService.callApiFunction("payticket", ticketParams()))).start(),
                null);

        dialog.setPositiveButtonText(Strings.get(R.string.pt_ok_confirmation));
        dialog.show();
    }

    private HashMap<String, String> ticketParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ticketnumber", citationNumber);
        return params;
    }

    /**
     * Mirrors parseQueryResponse's null, status and error-code handling. On success it shows an
     * alert whose confirmation navigates back.
     */
    protected void parsePayResponse(PResponse response) {
        dismissProgressDialog();
        JSONObject jSonResponse = response.response;
        if (jSonResponse == null) {
            ViewUtils.showApiErrorMessage();
            return;
        }

        String errorcode;

        try {
            if (jSonResponse.getInt("status") == PRestService.StatusCodes.SUCCESS) {
                ViewUtils.alertOkCancel(this, Strings.get(R.string.pt_success_title),
                        Strings.get(R.string.pt_success_message), this::navigateBack, null);

                return;
            } else {
                errorcode = jSonResponse.getString("errorcode");
            }

            String title = "";
            String message = "";

            switch (errorcode) {
                case ERR_TICKET_NOT_FOUND:
                    title = Strings.get(R.string.pt_not_found_title);
                    message = Strings.get(R.string.pt_not_found_message);
                    break;

                case ERR_TICKET_NOT_PAYABLE:
                    title = Strings.get(R.string.pt_not_payable_title);
                    message = Strings.get(R.string.pt_not_payable_message);
                    break;

                case ERR_TICKET_EXPIRED:
                    title = Strings.get(R.string.pt_expired_title);
                    message = Strings.get(R.string.pt_expired_message);
                    break;

                case ERR_TICKET_PAID:
                    title = Strings.get(R.string.pt_already_paid_title);
                    message = Strings.get(R.string.pt_already_paid_message);
                    break;

                default:
                    break;
            }

            ViewUtils.showApiErrorMessage(jSonResponse, title, message, this::navigateBack);

        } catch (JSONException jsonException) {
            ViewUtils.showApiErrorMessage();
        }
    }

    @Override
    public void setDialogsToNull() {
        // Once this is null, dismissProgressDialog's null check lets late responses finish without
        // touching the dialog.
        progressDialog = null;
    }

    private void dismissProgressDialog() {
        // Any exception from checking or dismissing the dialog is discarded, so response handling
        // always continues to the dialogs that follow.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception exception) {

        }
    }
}
