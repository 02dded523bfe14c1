/*
 * Loads a PayPal approval page in a WebView and reports the outcome to the calling activity
 * through setResult: 124 on success, 125 on cancel, and 126 with an "error" extra on failure.
 * initComponents sets up the WebView, installs PaypalWebViewClient and seeds a session cookie,
 * then startAuth loads the page. The client checks each finished page's URL for a success or
 * cancel marker and turns main-frame load errors into an error result. Every result path finishes
 * the activity, and the back key reports cancel.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;

public class PaypalLoginActivity extends PActivity {

    private WebView paypalWebView;

    /**
     * A file name matched as a substring of a failing URL; load errors for such URLs are ignored
     * instead of ending the flow.
     */
    private static final String paypalFailingUrlException = "icon_ot_spin_lock_skinny.png";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal_login);
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        paypalWebView.onResume();
    }

    @Override
    protected void onPause() {
        paypalWebView.onPause();
        super.onPause();
    }

    private void initComponents() {
        paypalWebView = findViewById(R.id.webView1);

        initWebview();

        paypalWebView.setWebViewClient(new PaypalWebViewClient());
        paypalWebView.requestFocus(View.FOCUS_DOWN);
        // Gives the WebView focus on touch down or up if it lacks it; returning false lets the
        // WebView still handle the touch itself.
        paypalWebView.setOnTouchListener((View v, MotionEvent event) -> {

            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
            }
            return false;
        });

        // The cookie is set before startAuth loads the page, so the session key stored under
        // SESSION_KEY is already in place for the domain from getOurDomain.
        CookieManager.getInstance().setAcceptCookie(true);
        @SuppressWarnings("deprecation")
        String cookie = "ppsessiondata=" + AppData.getString("SESSION_KEY");
        CookieManager.getInstance().setCookie(PRestService.getOurDomain(), cookie);

        startAuth();
    }

    private void startAuth() {
        paypalWebView.setVisibility(View.VISIBLE);

        Bundle intentExtras = getIntent().getExtras();
        // getExtras() must be non-null here; a missing "token" extra gives null, which string
        // concatenation turns into the text "null" at the end of the URL.
        String token = intentExtras.getString("token");

        String url = PRestService.getPaypalUrl() + token;

        paypalWebView.loadUrl(url);
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebview() {

        WebSettings webSettings = paypalWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
    }

    private void sendSuccessResult() {
        PActivity a = this;

        a.setResult(124);
        a.finish();
    }

    private void sendCanceledResult() {
        PActivity a = this;

        a.setResult(125);
        a.finish();
    }

    private void sendErrorResult(String errorMsg) {
        PActivity a = this;

        Intent intent = new Intent();
        intent.putExtra("error", errorMsg);

        a.setResult(126, intent);
        a.finish();
    }

    @Override
    public void onBackPressed() {
        sendCanceledResult();
    }

    /**
     * Maps WebViewClient error constants to user text; e.g. ERROR_TIMEOUT yields "Request timeout.
     * Please try again.", and any unlisted code, such as ERROR_HOST_LOOKUP, falls through to the
     * generic message.
     */
    private static String getErrorMessage(int errorCode) {

        switch (errorCode) {
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                return "Unable to establish a secure connection with Paypal. " +
                        "Please try again.";
            case WebViewClient.ERROR_TIMEOUT:
                return "Request timeout. Please try again.";
            case WebViewClient.ERROR_CONNECT:
                return "Unable to connect to internet.";
        }

        return "An unknown error occured.";
    }

    private class PaypalWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideSpinner();
            if (url.contains("paypal_success=1")) {
                sendSuccessResult();
            } else if (url.contains("paypal_canceled=1")) {
                sendCanceledResult();
            }
        }

        /**
         * Older callback signature, also reached from the resource-error override below, which
         * passes on only main-frame failures.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            // certain failing urls can be ignored
            if (failingUrl.contains(paypalFailingUrlException)) {
                return;
            }

            PLog.e("Failing url:" + failingUrl);

            String errorMsg = getErrorMessage(errorCode);

            sendErrorResult(errorMsg);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {

            // Failures of subresources such as images or scripts stop here, so only the page
            // itself can end the flow.
            if (!request.isForMainFrame()) {
                return;
            }

            onReceivedError(view, error.getErrorCode(),
                    error.getDescription().toString(), request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Any certificate error cancels the load rather than proceeding, and no result is sent
            // from this method.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

            showSpinner(Strings.get(R.string.loading));

            boolean isOverriding = shouldOverrideUrlLoading(view, url);

            if (isOverriding) {
                // Stop the webview from loading the redirected link
                paypalWebView.stopLoading();
            }
        }
    }
}
