/*
 * Shows the operator's terms page in a WebView, with a loading spinner that stays up until the
 * page finishes loading. onCreate inflates the layout and calls initComponent, which picks menu or
 * back navigation from the launch parameters, sets up the WebView and starts loading the
 * configured terms URL. onResume and onPause pass the activity lifecycle on to the WebView.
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

public class TermsActivity extends PActivity {
    private WebView termsWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The spinner is shown before the layout is set, so it covers the whole load;
        // onPageFinished below hides it.
        showSpinner(Strings.get(R.string.loading));

        setContentView(R.layout.activity_terms);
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
        // Opened from the side menu, the screen shows the menu icon; otherwise it shows the back
        // button, as the two get opposite visibility flags.
        setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        termsWebView = findViewById(R.id.termsWebView);
        termsWebView.getSettings().setJavaScriptEnabled(true);
        termsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        termsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this same view and returning true keeps every link the user
                // follows inside this WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideSpinner();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });

        termsWebView.loadUrl(MobileApp.getOperatorSettings().getTermsURL());
    }
}
