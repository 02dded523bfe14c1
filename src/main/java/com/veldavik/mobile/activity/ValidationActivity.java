/*
 * Lets a parker enter a validation code for a parking entry and, when the operator enables it,
 * shows a list of validating merchants as HTML fetched from the API. onCreate reads the entry and
 * zone ids from the intent, then initComponents builds the dialogs, shows the help overlay and may
 * start getWebViewContent on a background thread, whose result goes back to the UI thread for
 * initMerchantWebView to render. A validate click checks the input, validate sends the code on a
 * worker thread, and parseResponse either shows a success alert that closes the activity or clears
 * the box and shows the server's error.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidationActivity extends PActivity {

    private EditText validationTextBox;
    private ProgressDialog validateDialog;
    /**
     * Created in initComponents and dismissed only by dismissFacebookDialog, when a returned
     * activity result is not OK.
     */
    private ProgressDialog facebookSignupDialog;
    /**
     * Stays null when the activity was started without extras.
     */
    private String parkerEntryId;
    private String zoneId;
    private WebView validationMerchantsWebView;
    private ProgressBar webViewSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);
        setupUI(findViewById(R.id.parent));

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Prefixing "" turns the int extras into strings; a missing key reads as 0, giving
            // "0".
            parkerEntryId = "" + b.getInt("parkerentryid");
            zoneId = "" + b.getInt("zoneid");
            PLog.i("extra zoneid: " + zoneId);
        }

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the activity's resume and pause on to the WebView, so it pauses its processing
        // while the screen is not in front.
        validationMerchantsWebView.onResume();
    }

    @Override
    protected void onPause() {
        validationMerchantsWebView.onPause();
        super.onPause();
    }

    private void initComponents() {
        validationTextBox = findViewById(R.id.validationTextBox);
        validateDialog = ViewUtils.createProgressDialog(this,
                Strings.get(R.string.vw_progress_message));

        Typeface tf = ViewUtils.getHelpTypeFace(getApplicationContext());
        TextView overlayHeader =  findViewById(R.id.overlay_header);
        TextView overlayDesc = findViewById(R.id.overlay_description);

        overlayHeader.setTypeface(tf);
        overlayDesc.setTypeface(tf);

        facebookSignupDialog = ViewUtils.createProgressDialog(this,
                Strings.get(R.string.suw_fbsu_fb_progress));

        showHelpOverlay();

        validationMerchantsWebView = findViewById(R.id.validationMerchantsWebView);
        webViewSpinner = findViewById(R.id.webViewSpinner);
        webViewSpinner.setVisibility(View.GONE);

        // The merchant list is fetched only when this operator setting equals 1; otherwise the
        // spinner hidden just above stays hidden.
        if (MobileApp.getOperatorSettings().getValidationMerchantListEnabled() == 1) {
            // For example, operator 12 and zone 7 give
            // ".../getvalidationsiteswebviewcontent?operatorid=12&zoneid=7".
            String url = PRestService.getApiBaseUrl() + "getvalidationsiteswebviewcontent?operatorid="
                    + Whitelabel.getId() + "&zoneid=" + zoneId;
            PLog.i("url: " + url);
            getWebViewContent(url);
        }
    }

    private void getWebViewContent(final String url) {
        webViewSpinner.setVisibility(View.VISIBLE);

        // The request runs on a new thread because the UI thread may not do network I/O, and each
        // outcome posts its view changes back through runOnUiThread because views may only be
        // touched there.
        new Thread(() -> {
            String result = "";
            try{
                HttpClient httpClient = new DefaultHttpClient();

                HttpGet httpGet = new HttpGet(url);

                HttpResponse httpResponse = httpClient.execute(httpGet);

                HttpEntity httpEntity = httpResponse.getEntity();

                // receive response as inputStream
                InputStream inputStream = httpEntity.getContent();

                // convert inputstream to string
                if(inputStream != null){
                    result = convertInputStreamToString(inputStream);
                    PLog.i("Result: " + result);
                    // A non-empty body is rendered; an empty body hides both the WebView and the
                    // spinner so no blank area remains.
                    if (result.length() > 0) {
                        final String finalResult = result;
                        runOnUiThread(() -> {
                            webViewSpinner.setVisibility(View.GONE);
                            initMerchantWebView(finalResult);
                        });
                    }
                    else {
                        runOnUiThread(() -> {
                            validationMerchantsWebView.setVisibility(View.GONE);
                            webViewSpinner.setVisibility(View.GONE);
                        });
                    }
                }
                else {
                    // With a null stream, or with any exception below, only the spinner is hidden
                    // and the WebView keeps its layout visibility.
                    PLog.i("No response received");
                    runOnUiThread(() -> webViewSpinner.setVisibility(View.GONE));
                }
            }catch(Exception e){
                e.printStackTrace();
                runOnUiThread(() -> webViewSpinner.setVisibility(View.GONE));
            }
        }).start();

    }

    /**
     * Reads with the platform default charset. readLine drops line terminators, so lines are
     * joined with no separator, e.g. "<p>a</p>\n<p>b</p>" becomes "<p>a</p><p>b</p>". The stream
     * is closed here after reading.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    private void initMerchantWebView(String htmlData) {

        // The client is set before loading so that its onPageFinished can hide the spinner and
        // reveal the view once the HTML has rendered.
        validationMerchantsWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                webViewSpinner.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                view.getSettings();
                // A transparent background lets the activity layout show through behind the
                // merchant HTML.
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });

        // With a null base URL, relative links in the fetched HTML have no server base to resolve
        // against.
        validationMerchantsWebView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
    }

    public void onValidateButtonClick(View v) {
        // The click is logged before the input check, so empty submissions are counted too.
        sendAnalyticsEvent(new HitBuilders.EventBuilder()
                .setCategory("discount_screen")
                .setAction("button_click")
                .setLabel("discount_me")
                .setValue(R.id.discountMeButton)
                .build());

        // Only non-empty text is sent; empty text clears the box and shows the input error alert.
        if (isInputValid()) {
            validate();
        }
        else {
            clearValidateTextBox();
            ViewUtils.alert(this,
                    Strings.get(R.string.vw_error_title),
                    Strings.get(R.string.vw_input_error_message));
        }
    }

    private void validate() {
        validateDialog.show();
        PLog.i("parkeentryid = " + parkerEntryId);
        // parseResponse runs on this worker thread, which is why clearValidateTextBox posts its
        // view work to the UI thread.
        new Thread(() -> {
            String validationText = validationTextBox.getText().toString();
            PResponse pResponse = PRestService.validate(validationText, parkerEntryId);
            parseResponse(pResponse);
            try {
                // The null check covers setDialogsToNull having cleared the field before the
                // request returned.
                if (validateDialog != null && validateDialog.isShowing()) {
                    validateDialog.dismiss();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }).start();
    }

    private void parseResponse(PResponse pResponse) {
        // A null JSON body and a body without an integer "status" both end in the generic API
        // error message.
        JSONObject response = pResponse.response;
        if (response != null) {
            int status;
            try {
                status = response.getInt("status");
                // Any status other than SUCCESS clears the entered code and shows the server's
                // error, with the given title and fallback message.
                if (status == PRestService.StatusCodes.SUCCESS) {
                    onValidationSuccess();
                }
                else {
                    clearValidateTextBox();
                    ViewUtils.showApiErrorMessage(response,
                            Strings.get(R.string.vw_verify_failure_title),
                            Strings.get(R.string.vw_code_error_message));
                }
            } catch (JSONException e) {
                ViewUtils.showApiErrorMessage();
            }
        }
        else {
            ViewUtils.showApiErrorMessage();
        }
    }

    private void onValidationSuccess() {
        // finish is passed as the alert's callback, so the activity closes through the alert
        // rather than at once.
        ViewUtils.alert(this,
                Strings.get(R.string.vw_success_title),
                Strings.get(R.string.vw_success_message),
                this::finish);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result is only logged; any other result dismisses the sign-up progress dialog.
        if (resultCode == RESULT_OK) {
            PLog.i("fb session");
        }
        else {
            dismissFacebookDialog();
        }
    }

    private void clearValidateTextBox() {
        // Wrapped in runOnUiThread because parseResponse calls this from the validation worker
        // thread.
        runOnUiThread(() -> {
            // Focus and the emptied field come first so the implicit soft-keyboard request targets
            // the cleared box.
            validationTextBox.requestFocus();
            validationTextBox.setText("");
            validationTextBox.setSelection(0);
            InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(validationTextBox, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    private boolean isInputValid() {
        // At least one character counts as valid, so text of only spaces passes.
        return validationTextBox.getText().length() > 0;
    }

    @Override
    public void setDialogsToNull() {
        // With the references cleared, the null checks in validate's worker and
        // dismissFacebookDialog skip these dialogs.
        this.validateDialog = null;
        this.facebookSignupDialog = null;
    }

    private void dismissFacebookDialog() {
        // Any exception from dismiss is swallowed, so a failed dismiss never reaches
        // onActivityResult.
        try {
            if (facebookSignupDialog != null && facebookSignupDialog.isShowing()) {
                facebookSignupDialog.dismiss();
            }
        }catch(Exception ignored) {}
    }

}
