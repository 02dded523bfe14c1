/*
 * Redeems a validation code entered by the user and offers partner-business features that need a
 * Facebook login. runValidation shows a progress dialog and runs ValidationTask on a new thread.
 * handleValidationResponse turns status 200 into success and anything else into failure, both
 * posted with runOnUiThread. The partner and sell buttons reach Partners only when AppPrefs.L
 * holds a value, otherwise they ask for Facebook, whose flow runs through openFacebookSession,
 * onActivityResult and fetchFacebookData. A help overlay appears once on its own and again on
 * request.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.veldavik.mobile.d.ApiResponse;
import com.veldavik.mobile.g.AppPrefs;
import com.veldavik.mobile.g.DialogUtils;
import com.veldavik.mobile.g.Partners;
import com.veldavik.mobile.g.AppLog;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidationActivity extends BaseActivity {

    ProgressDialog progressDialog;
    EditText codeInput;
    String parkerEntryId;

    private Button partnersButton;
    private TextView partnersText;
    private Button sellButton;
    private TextView sellText;
    private FrameLayout swipeOverlay;

    /**
     * Shown by fetchFacebookData and handed to Partners.a in the sell flow; cleared along with
     * progressDialog by clearProgressDialog.
     */
    ProgressDialog facebookDialog;

    GraphUser facebookUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_validation);
        setupUI(findViewById(R.id.parent));
        initViews();

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // A bundle without the parkerentryid key makes getInt return 0, so the id becomes "0";
            // no extras at all leaves it null.
            parkerEntryId = "" + extras.getInt("parkerentryid");
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initViews() {
        codeInput = (EditText) findViewById(R.id.validationTextBox);

        progressDialog = DialogUtils.a(ValidationActivity.this, Strings.a(StringRes.vw_progress_message) + "...");
        facebookDialog = DialogUtils.a(ValidationActivity.this, Strings.a(StringRes.vw_fb_gathering_data) + "...");

        swipeOverlay = (FrameLayout) findViewById(R.id.swipe_overlay);
        Typeface tf = DialogUtils.f(getApplicationContext());
        ((TextView) findViewById(R.id.overlay_header)).setTypeface(tf);
        ((TextView) findViewById(R.id.overlay_description)).setTypeface(tf);
        ((TextView) findViewById(R.id.overlay_description_more)).setTypeface(tf);

        partnersButton = (Button) findViewById(R.id.validationPartnersButton);
        partnersText = (TextView) findViewById(R.id.validationPartnersText);
        sellButton = (Button) findViewById(R.id.validationSellButton);
        sellText = (TextView) findViewById(R.id.validationSellText);

        //make sure partner business list is being toggled correctly
        String partnerString = Partners.a();
        AppLog.a("partner string = " + partnerString);
        // A non-empty Partners.a() string shows the partners pair and hides the sell pair, an
        // empty one does the reverse, so exactly one pair is visible.
        if(partnerString.length() > 0) {
            AppLog.a("0");
            setPartnerButtonsVisible(true);
        } else {
            AppLog.a("1");
            setPartnerButtonsVisible(false);
        }

        showOverlayIfNeeded();

        ((EditText) findViewById(R.id.validationTextBox)).setHint(Strings.a(StringRes.vw_validation_hint_text));
        ((Button) findViewById(R.id.validateButton)).setText(Strings.a(StringRes.vw_validate));
        ((Button) findViewById(R.id.validationPartnersButton)).setText(Strings.a(StringRes.vw_validation_partners_button));
        ((Button) findViewById(R.id.validationSellButton)).setText(Strings.a(StringRes.vw_validation_sell_button));
    }

    private void setPartnerButtonsVisible(boolean vis) {
        if(vis) {
            partnersButton.setVisibility(View.VISIBLE);
            partnersText.setVisibility(View.VISIBLE);
            sellButton.setVisibility(View.GONE);
            sellText.setVisibility(View.GONE);

        } else {
            partnersButton.setVisibility(View.GONE);
            partnersText.setVisibility(View.GONE);
            sellButton.setVisibility(View.VISIBLE);
            sellText.setVisibility(View.VISIBLE);
        }
    }

    private void showOverlayIfNeeded() {
        Log.i("MeterApp", "showing overlay");
        boolean hasChecked = AppPrefs.F(this);
        // The flag is written as soon as the overlay is shown, so it appears on its own only on
        // the first visit even if never tapped; onHelpClick can still show it later.
        if(!hasChecked) {
            AppPrefs.d(this, true);
            swipeOverlay.setVisibility(View.VISIBLE);
            swipeOverlay.bringToFront();
        } else {
            swipeOverlay.setVisibility(View.GONE);
        }

    }

    public void onBackButtonClick(View view) {
        navigateBack();
    }

    public void onValidateButtonClick(View view) {
        // Only emptiness is checked here; the code's content is judged by the server. Empty input
        // refocuses the box and raises the keyboard before the error dialog.
        if(hasCodeInput()) {
            runValidation();
        } else {
            resetCodeInput();
            DialogUtils.a(this, Strings.a(StringRes.vw_error_title), Strings.a(StringRes.vw_input_error_message));
        }
    }

    public void onValidationPartnersButtonClick(View view) {
        AppLog.a("loading existing clients");
        // A non-empty AppPrefs.L value goes straight to Partners; otherwise the user is asked to
        // connect Facebook, with FacebookPartnersListener as the confirm action and no cancel
        // action.
        if(AppPrefs.L(this).length() > 0) {
            Partners.a(this);
        } else {
            DialogUtils.a(ValidationActivity.this, Strings.a(StringRes.vw_facebook_required_title), Strings.a(StringRes.vw_facebook_required_message), true, new FacebookPartnersListener(this), null);
        }
    }

    public void onValidationSellButtonClick(View view) {
        AppLog.a("finding biz near by");
        if(AppPrefs.L(this).length() > 0) {
            Partners.a(this, facebookDialog);
        } else {
            DialogUtils.a(ValidationActivity.this, Strings.a(StringRes.vw_facebook_required_title), Strings.a(StringRes.vw_facebook_required_message), true, new FacebookSellListener(this), null);
        }
    }

    private void runValidation() {
        progressDialog.show();
        AppLog.a("parkeentryid = " + parkerEntryId);
        new Thread(new ValidationTask(this)).start();
    }

    private void handleValidationResponse(ApiResponse response) {

        // A null body shows the generic DialogUtils.a dialog; a body without an int status shows
        // the technical-difficulties dialog instead.
        JSONObject o = response.b;

        if (o != null) {
            try {
                int status = o.getInt("status");
                // Only status 200 counts as success; every other status goes to showFailure.
                if (status == 200) {
                    goToSuccess();
                } else {
                    showFailure();
                }
            } catch (JSONException ex) {
                DialogUtils.a(ValidationActivity.this, Strings.a(StringRes.technical_difficulties_title), Strings.a(StringRes.technical_difficulties), true, new TechnicalErrorListener2(this));
            }
        } else {
            DialogUtils.a(this);
        }
    }

    final void openFacebookSession() {
        Session.openActiveSession(this, true, new FacebookSessionCallback(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK needs the login result forwarded to the active Session to finish
        // opening it; super is called as well so the base class still receives the result.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    final void fetchFacebookData() {
        facebookDialog.show();
        Thread thread = new Thread(new FacebookDataTask(this));
        thread.start();
    }

    protected void handleResponse(ApiResponse response) {
        // runOnUiThread runs the task at once when already on the UI thread and otherwise queues
        // it there, so worker threads can hand results back through this method.
        runOnUiThread(new ResponseUiTask(this, response));
    }

    public void trackScreen() {
        Analytics.a(this, this);
    }

    private void goToSuccess() {
        runOnUiThread(new SuccessUiTask(this));
    }

    final void showSuccessDialog() {
        DialogUtils.a(ValidationActivity.this, android.R.drawable.star_big_on, Strings.a(StringRes.vw_success_title), Strings.a(StringRes.vw_success_message), false, new SuccessDismissListener(this));
    }

    final void showVerifyFailure() {
        DialogUtils.a(ValidationActivity.this, android.R.drawable.ic_dialog_alert, Strings.a(StringRes.vw_verify_failure_title), Strings.a(StringRes.vw_code_error_message), true, null);
    }

    private void showFailure() {
        runOnUiThread(new FailureUiTask(this));
    }

    /**
     * Focus is requested before clearing so the keyboard, shown with SHOW_IMPLICIT, targets this
     * box with the caret at position 0.
     */
    final void resetCodeInput() {
        codeInput.requestFocus();
        codeInput.setText("");
        codeInput.setSelection(0);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private boolean hasCodeInput() {
        return codeInput.getText().length() > 0;
    }

    @Override
    public void navigateBack() {
        finish();
    }

    @Override
    public void onSetupComplete() {

    }

    public void onOverlayClicked(View view) {
        view.setVisibility(View.GONE);
        // Writes the same seen flag as showOverlayIfNeeded, so tapping the overlay keeps it from
        // appearing on its own again.
        AppPrefs.d(this, true);
    }

    public void onHelpClick(View view) {
        // Shows the overlay regardless of the seen flag, and bringToFront keeps it above sibling
        // views.
        swipeOverlay.setVisibility(View.VISIBLE);
        swipeOverlay.bringToFront();
    }

    @Override
    public void clearProgressDialog() {
        progressDialog = null;
        facebookDialog = null;
    }
}
