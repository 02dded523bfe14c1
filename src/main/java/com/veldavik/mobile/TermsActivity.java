/*
 * Shows the terms page in a WebView and records acceptance. onCreate loads AccountInfo from
 * AppPrefs, points the static termsUrl at its y() value and honours an accessinapp extra of 1. It
 * then may jump ahead to HomeActivity before building the layout and WebView. Accepting sets
 * AppPrefs.a(this, true) and reaches HomeActivity through onSetupComplete.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.veldavik.mobile.g.AccountInfo;
import com.veldavik.mobile.g.AppPrefs;
import com.veldavik.mobile.g.AppState;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONObject;

public class TermsActivity extends BaseActivity {

    private WebView webView;
    ProgressDialog progressDialog;

    /**
     * Static, so the value is shared by every instance; onCreate replaces it before setupWebView
     * loads it.
     */
    private static String termsUrl = "file:///android_asset/terms.html";

    private AccountInfo accountInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            JSONObject accountInfoObject = new JSONObject(AppPrefs.Z(this));
            accountInfo = new AccountInfo(accountInfoObject);
        } catch (Exception e) {
            e.printStackTrace();
            accountInfo = new AccountInfo();
        }

        termsUrl = accountInfo.y();

        Bundle extras = getIntent().getExtras();
        // Only an int extra equal to 1 sets the flag; a missing key or any other value leaves
        // AppPrefs untouched.
        if(extras != null && extras.containsKey("accessinapp") && extras.getInt("accessinapp") == 1) {
            AppPrefs.f(this, true);
        }

        checkTermsAccepted();

        setContentView(R.layout.activity_terms);
        setupUI(findViewById(R.id.parent));
        setupWebView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void navigateBack() {
        finish();
    }

    @Override
    public void onSetupComplete() {
        Intent i = new Intent(this, HomeActivity.class);
        startActivity(i);
        finish();
    }

    public void onAcceptButtonClick(View view) {
        AppPrefs.a(this, true);
        onSetupComplete();
    }

    private void checkTermsAccepted() {
        // Nothing happens when AppPrefs.H is true. Otherwise a false AppPrefs.c sets
        // AppState.d(true) and the terms stay on screen, while a true one goes straight to
        // HomeActivity.
        if (!AppPrefs.H(this)) {
            if (!AppPrefs.c(this)) {
                AppState.d(true);
            } else {
                onSetupComplete();
                finish();
            }
        }
    }

    @SuppressLint("NewApi")
    private void setupWebView() {
        slidingEnabled = true;

        // full-screen touch mode
        getSlidingMenu().setTouchModeAbove(1);

        // Shown before the page load begins; clearProgressDialog only drops the reference.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(Strings.a(StringRes.loading) + "...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        webView = (WebView) findViewById(R.id.termsWebView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new TermsWebViewClient(this));
        webView.loadUrl(termsUrl);

        // use software rendering for the web view
        if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    @Override
    public void clearProgressDialog() {
        progressDialog = null;
    }
}
