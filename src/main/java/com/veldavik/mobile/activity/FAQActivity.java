/*
 * Loads the FAQ page from the operator settings' URL into a WebView and shows a spinner until a
 * page finishes loading. The fromSideMenu parameter decides whether the menu icon or the back
 * button is visible. The activity's resume and pause are passed on to the WebView.
 */
package com.veldavik.mobile.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;

public class FAQActivity extends PActivity {

    private WebView faqWebView;

    // ------------------------------
    // Activity life cycle methods
    // ------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown before the layout is set; onPageFinished hides it, and that callback fires on
        // every finished page load.
        showSpinner(Strings.get(R.string.loading));

        setContentView(R.layout.activity_faq);
        setupUI(findViewById(R.id.parent));

        initComponent();
    }

    @Override
    public void onResume() {
        super.onResume();

        faqWebView.onResume();
    }

    @Override
    protected void onPause() {
        // The WebView is paused before super.onPause, the reverse of the order used in onResume.
        faqWebView.onPause();

        super.onPause();
    }

    // ------------------------------
    // Initialization methods
    // ------------------------------

    private void initComponent() {
        // Defaults to false, which shows the back button and hides the menu icon; the two views
        // always take opposite visibility.
        setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));

        View menuImageView = findViewById(R.id.menuImageView);
        setViewVisibility(menuImageView, menuEnabled);

        View backButton = findViewById(R.id.backButton);
        setViewVisibility(backButton, !menuEnabled);

        faqWebView = findViewById(R.id.faqWebView);

        faqWebView.getSettings().setJavaScriptEnabled(true);

        // Forces software rendering for this WebView.
        faqWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        faqWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link opens inside this same WebView; returning true marks the URL as
                // handled here.
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideSpinner();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Uses the default WebViewClient handling, which cancels a load that hits an SSL
                // error.
                super.onReceivedSslError(view, handler, error);
            }
        });

        faqWebView.loadUrl(MobileApp.getOperatorSettings().getFaqURL());
    }
}
