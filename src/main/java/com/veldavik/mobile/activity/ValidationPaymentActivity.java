/*
 * Lets the user pay for a new parking session with a validation code and can show the merchants
 * that issue codes for the current zone. initComponents creates a SessionHelper and, if Session
 * holds a zone and the operator enables the merchant list, fetches HTML on a background thread and
 * passes it to initMerchantWebView on the UI thread. A click with non-empty text stores billing
 * type id "3" and the code in Session, then asks the SessionHelper to start parking. onResume
 * hands this activity to the helper again each time.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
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

public class ValidationPaymentActivity extends PActivity {
    private EditText validationTextBox;
    private SessionHelper sessionHelper;
    private WebView validationMerchantsWebView;
    private ProgressBar webViewSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation_payment);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sessionHelper != null) {
            // The helper is first bound in initComponents and gets this activity again on each
            // later resume.
            sessionHelper.setParams(this, this);
        }
        validationMerchantsWebView.onResume();
    }

    @Override
    protected void onPause() {
        validationMerchantsWebView.onPause();
        super.onPause();
    }

    private void initComponents() {
        sessionHelper = new SessionHelper(this, this);
        validationTextBox = findViewById(R.id.validationTextBox);
        validationMerchantsWebView = findViewById(R.id.validationMerchantsWebView);
        webViewSpinner = findViewById(R.id.webViewSpinner);

        // With no zone in Session no URL can be built, so the merchant list is skipped.
        PZone zone = Session.getZone();
        if (zone != null) {
            if (MobileApp.getOperatorSettings().getValidationMerchantListEnabled() == 1) {
                // For example, zone 7 from Session gives a URL ending in "&zoneid=7".
                String url = PRestService.getApiBaseUrl() + "getvalidationsiteswebviewcontent?operatorid="
                        + Whitelabel.getId() + "&zoneid=" + zone.getZoneId();
                PLog.i("url: " + url);
                getWebViewContent(url);
            }
        }
    }

    private void getWebViewContent(final String url) {
        webViewSpinner.setVisibility(View.VISIBLE);

        // Network I/O runs off the UI thread; every view change is posted back with runOnUiThread.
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
                    PLog.i(getTag(), "Result: " + result);
                    if (result.length() > 0) {
                        final String finalResult = result;
                        runOnUiThread(() -> initMerchantWebView(finalResult));
                    }
                }
                else {
                    PLog.i(getTag(), "No response received");
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            // result stays "" after a null stream, an empty body or an exception, so this one
            // check hides the spinner on all three paths. A non-empty result leaves the spinner
            // for onPageFinished or onReceivedError to hide.
            if (result.length() == 0) {
                runOnUiThread(() -> webViewSpinner.setVisibility(View.GONE));
            }
        }).start();

    }

    /**
     * Uses the default charset and joins lines with no separator, since readLine drops
     * terminators. Closes the stream after reading.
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

        // Set before loading so the callbacks below handle this HTML load.
        validationMerchantsWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                webViewSpinner.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                view.getSettings();
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error hides the spinner but leaves the view's visibility as it was, so
                // only a finished page is made visible.
                webViewSpinner.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });

        validationMerchantsWebView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
    }

    public void onValidateButtonClick(View v) {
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
        // Both values are written to Session before startParking, so they are already in place
        // when the helper runs.
        Session.setBillingTypeId("3");
        Session.setValidationCode(validationTextBox.getText().toString());
        sessionHelper.startParking();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void clearValidateTextBox() {
        // Runs directly with no runOnUiThread, since its only caller is the click handler on the
        // UI thread.
        validationTextBox.requestFocus();
        validationTextBox.setText("");
        validationTextBox.setSelection(0);
        InputMethodManager imm =
            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(validationTextBox, InputMethodManager.SHOW_IMPLICIT);
    }

    private boolean isInputValid() {
        // At least one character counts as valid, so text of only spaces passes.
        return validationTextBox.getText().length() > 0;
    }
}
