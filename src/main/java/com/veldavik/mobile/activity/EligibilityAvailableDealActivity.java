/*
 * Shows one partner's signup instructions and logo, takes an identification number from the user
 * and asks the server to associate it with the partner's verification id. onCreate reads four
 * intent extras before initComponents, because initComponents writes the instructions and partner
 * name into views and starts the logo download from the URL extra. A tap on the find button runs
 * PRestService.getAssociates on a new thread and handles the reply on the UI thread. On success, a
 * yes/no dialog can start a second request, setDefaultDeal, whose success hides the entry form and
 * shows a confirmation layout.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class EligibilityAvailableDealActivity extends PActivity {

    /**
     * Created in initComponents, shown when the find button starts a request and closed through
     * dismissDialog on each outcome of that request.
     */
    private ProgressDialog loadProgressDialog;
    /**
     * The entry form and the success panel; showSuccessAssociation hides the first and shows the
     * second.
     */
    private LinearLayout enterVerificationDetails, associateSuccessLayout;
    private EditText eligibilityIdentificationTextBox;
    /**
     * Filled from the intent extras in onCreate, and left null when the intent carries no extras.
     */
    private String verificationSignupInstructions, verificationTypeLogoUrl, partnerName, verificationId;
    private ImageView availableDealIcon;
    private TextView associateSuccessMessage, associateSuccessIdText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_available_deal);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // These two use a cast on Bundle.get, so a non-String value under the key throws
            // ClassCastException, while getString below returns null for a wrong type.
            partnerName = (String)extras.get("PARTNER_NAME");
            verificationId = (String)extras.get("VERIFICATION_ID");
            verificationTypeLogoUrl = extras.getString("VERIFICATION_TYPE_LOGO_URL");
            verificationSignupInstructions = extras.getString("VERIFICATION_SIGNUP_INSTRUCTIONS");
        }

        initComponents();

        // Defaults the result to cancelled for a caller waiting on a result; nothing in this class
        // sets another result.
        setResult(RESULT_CANCELED);
    }

    /**
     * Checks for null and for a dialog already closed, and drops any exception from dismiss so the
     * response handling that follows still runs.
     */
    private void dismissDialog() {
        try {
            if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
                loadProgressDialog.dismiss();
            }
        } catch (Exception e) {
        }

    }

    private void initComponents() {
        loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.loading));

        enterVerificationDetails = findViewById(R.id.eligibilityIdentification);
        associateSuccessLayout = findViewById(R.id.eligibilityAssociateSuccess);

        TextView eligibilitySignupInstructions = findViewById(R.id.eligibilitySignupInstructions);
        TextView viewHeader = findViewById(R.id.viewHeader);

        eligibilitySignupInstructions.setText(verificationSignupInstructions);
        viewHeader.setText(partnerName);

        eligibilityIdentificationTextBox = findViewById(R.id.eligibilityIdentificationTextBox);

        associateSuccessIdText = findViewById(R.id.associateSuccessIdNumber);
        associateSuccessMessage = findViewById(R.id.associateSuccessMessage);

        availableDealIcon = findViewById(R.id.eligibilityAvailableIcon);
        // Downloads the logo off the UI thread; a failed download is only logged and leaves the
        // icon as the layout set it.
        new ImageLoadTask().execute(verificationTypeLogoUrl);
    }

    private String getEligibilityIdentification() {
        return eligibilityIdentificationTextBox.getText().toString();
    }

    /**
     * Posted to the UI thread so it can be called from any thread; it refocuses the box, empties
     * it and puts the cursor at position 0.
     */
    private void clearEligibilityIdentification() {
        runOnUiThread(() -> {
            eligibilityIdentificationTextBox.requestFocus();
            eligibilityIdentificationTextBox.setText("");
            eligibilityIdentificationTextBox.setSelection(0);
        });
    }

    /**
     * Only checks for non-empty text, so a single space counts as valid input.
     */
    private boolean isInputValid() {
        return eligibilityIdentificationTextBox.getText().length() > 0;
    }

    public void onFindEligibilityButtonClick(View v) {
        // Captured on the UI thread so the worker thread sends the value typed at tap time.
        final String identification = getEligibilityIdentification();

        if (isInputValid()) {
            loadProgressDialog.show();
            // The network call runs on this new thread; parseEligibilityAssociatesResponse then
            // moves the handling back to the UI thread.
            new Thread(() -> parseEligibilityAssociatesResponse(PRestService.getAssociates(identification, verificationId))).start();
        } else {
            // Empty input: the box is cleared and refocused before the error alert is shown.
            clearEligibilityIdentification();
            ViewUtils.alert(
                this,
                Strings.get(R.string.eligibility_input_error_title),
                Strings.get(R.string.eligibility_input_error_message)
            );
        }
    }

    /**
     * Branches on the integer "status": SUCCESS offers activation, NOT_FOUND shows the
     * enrollment-failure texts, and any other value shows the server error. A missing or
     * non-integer status throws JSONException and lands in the catch, and a null response shows
     * the generic error.
     */
    private void parseEligibilityAssociatesResponse(PResponse resp) {
        runOnUiThread(() -> {
            JSONObject response = resp.response;

            if (response != null) {
                try {
                    int status = response.getInt("status");
                    if (status == PRestService.StatusCodes.SUCCESS) {
                        dismissDialog();

                        // Read from the box again rather than passed in; the success branch has
                        // not cleared it, so it still holds the number just sent.
                        final String identification = getEligibilityIdentification();

                        // Choosing yes sends the same identification to setDefaultDeal on a new
                        // thread; null is passed for the last callback.
                        PDialog alertSuccess = new PDialog(
                                this,
                                Strings.get(R.string.eligibility_enroll_success_title),
                                Strings.get(R.string.eligibility_enroll_success_message) + " " + Strings.get(R.string.eligibility_activate_program_message),
                                () -> new Thread(() -> parseSetActiveDealResponse(PRestService.setDefaultDeal(identification))).start(),
                                null
                        );

                        alertSuccess.setPositiveButtonText(Strings.get(R.string.yes));
                        alertSuccess.setNegativeButtonText(Strings.get(R.string.no));
                        alertSuccess.show();

                    }  else if (status == PRestService.StatusCodes.NOT_FOUND) {
                        final String eligibilityEnrollmentFailedTitle = Strings.get(R.string.eligibility_enrollment_failure_title);
                        final String eligibilityEnrollmentFailedMessage = Strings.get(R.string.eligibility_enrollment_failure_message);
                        dismissDialog();
                        // NOT_FOUND replaces the generic texts with the enrollment-failure title
                        // and message.
                        ViewUtils.showApiErrorMessage(response, eligibilityEnrollmentFailedTitle, eligibilityEnrollmentFailedMessage);
                        clearEligibilityIdentification();
                    } else {
                        ViewUtils.showApiErrorMessage(response);
                        dismissDialog();
                        clearEligibilityIdentification();
                    }
                } catch (JSONException e) {
                    dismissDialog();
                    clearEligibilityIdentification();
                    ViewUtils.showApiErrorMessage(response);
                }
            } else {
                dismissDialog();
                clearEligibilityIdentification();
                ViewUtils.showApiErrorMessage();
            }
        });
    }

    /**
     * Called straight from the worker thread, with no runOnUiThread wrapper, so dismissDialog and
     * showApiErrorMessage run on that thread and only showSuccessAssociation is posted to the UI
     * thread.
     */
    private void parseSetActiveDealResponse(PResponse resp) {
        JSONObject response = resp.response;

        if (response != null) {
            try {
                int status = response.getInt("status");
                if (status == PRestService.StatusCodes.SUCCESS) {
                    dismissDialog();
                    // getString throws JSONException when "message" is absent, so a reply such as
                    // {"status": SUCCESS} with no message goes to the catch and the success panel
                    // is never shown.
                    PLog.i("" + response.getString("message"));

                    // Shows the activation-success title and message through the API message
                    // helper.
                    ViewUtils.showApiErrorMessage(response, Strings.get(R.string.eligibility_activation_success_title), Strings.get(R.string.eligibility_activation_success_message));

                    runOnUiThread(this::showSuccessAssociation);
                } else if (status == PRestService.StatusCodes.NOT_FOUND) {
                    // NOT_FOUND closes the spinner and shows nothing, so the entry form stays as
                    // it was.
                    dismissDialog();
                }
                else {
                    ViewUtils.showApiErrorMessage(response);
                    dismissDialog();
                }
            } catch (JSONException e) {
                dismissDialog();
                ViewUtils.showApiErrorMessage(response);
            }
        } else {
            dismissDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    private void showSuccessAssociation() {
        runOnUiThread(() -> {
            enterVerificationDetails.setVisibility(View.GONE);

            associateSuccessMessage.setText(Strings.get(R.string.eligibility_verified));
            // Built before the box is cleared two lines below; in the other order the number would
            // be empty. Partner "X" and input "123" give "X No . 123".
            associateSuccessIdText.setText(partnerName + " No . " + getEligibilityIdentification());

            clearEligibilityIdentification();

            associateSuccessLayout.setVisibility(View.VISIBLE);
        });
    }

    /**
     * doInBackground fetches the bitmap on a worker thread and onPostExecute sets it on the icon
     * on the UI thread.
     */
    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                // params[0] is the logo URL passed to execute; any exception, not only
                // IOException, is caught and turned into a null result.
                return getBitmapFromURL(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                PLog.i("ImageLoadTask", "Successfully loaded image in available deals detail page!");
                availableDealIcon.setImageBitmap(result);
            } else {
                PLog.e("ImageLoadTask", "Failed to load image in available deals detail page!");
            }
        }

        /**
         * Opens an HttpURLConnection and decodes the body; decodeStream returns null when the data
         * is not an image, and an IOException also yields null.
         */
        Bitmap getBitmapFromURL(String src) {
            try {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Opens ProfilePreviewActivity; the View argument is not used.
     */
    public void navigateToProfile(View view) {
        Intent intentProfile = new Intent(this, ProfilePreviewActivity.class);
        startActivity(intentProfile);
    }
}
