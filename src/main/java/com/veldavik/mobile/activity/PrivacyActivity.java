/*
 * Shows the operator's privacy page, from MobileApp.getOperatorSettings().getPrivacyURL(), in a
 * WebView with JavaScript on. The loading spinner starts in onCreate and the client's
 * onPageFinished hides it, and links open in the same WebView.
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
import com.veldavik.mobile.utils.ViewUtils;

public class PrivacyActivity extends PActivity {

    private WebView termsWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showSpinner(Strings.get(R.string.loading));
        setContentView(R.layout.activity_privacy);
        setupUI(findViewById(R.id.parent));

        initComponent();
    }

    @Override
    public void onResume() {
        super.onResume();
        termsWebView.onResume();
    }

    @Override
    protected void onPause() {
        termsWebView.onPause();
        super.onPause();
    }

    private void initComponent() {

        // The "fromSideMenu" flag, false when absent, picks the header: the menu icon shows when
        // the menu is enabled and the back button otherwise, so exactly one appears.
        setMenuEnabled(activityParams.getBoolean("fromSideMenu",false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        termsWebView = findViewById(R.id.termsWebView);
        termsWebView.getSettings().setJavaScriptEnabled(true); // enable javascript
        termsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        termsWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation in this WebView rather
                // than an outside browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideSpinner();
            }
        });

        termsWebView.loadUrl(MobileApp.getOperatorSettings().getPrivacyURL());

    }

}
