/*
 * Shows the terms in a WebView and records whether the user accepted them. onCreate parses the
 * stored account JSON (falling back to an empty AccountInfo), takes the terms URL from it, and
 * stores the "accessinapp" flag. It then checks the privacy state, which may jump straight to
 * HomeActivity, before the layout and WebView are built. Accepting stores the flag and moves on to
 * HomeActivity.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.veldavik.mobile.g.AccountInfo;
import com.veldavik.mobile.g.AppPrefs;
import com.veldavik.mobile.g.AppState;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONObject;

public class PrivacyActivity extends BaseActivity {
	
	private AccountInfo accountInfo; 
    private WebView webView;
    ProgressDialog progressDialog;
    /**
     * The asset path is only an initial value: onCreate overwrites it with the account's terms
     * URL, and because the field is static the last value is shared by all instances.
     */
    private static String termsUrl ="file:///android_asset/terms.html";
    
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		try {
			JSONObject json = new JSONObject(AppPrefs.loadAccountJson(this));
			accountInfo = new AccountInfo(json);
		} catch (Exception e) {
			e.printStackTrace();
			accountInfo = new AccountInfo();
		}
		
		termsUrl = accountInfo.getTermsUrl();
		
		Bundle extras = this.getIntent().getExtras();
		if(extras !=null && extras.containsKey("accessinapp")){
			int accessinapp = extras.getInt("accessinapp");
			// Only the value 1 sets the flag; other values leave the stored preference unchanged.
			if(accessinapp == 1){
				AppPrefs.setAccessInApp(this, true);
			}
		}
		// This runs before setContentView, so even when it navigates away the layout and WebView
		// are still set up on the finishing activity.
		this.checkPrivacyAccepted();
		setContentView(R.layout.activity_privacy);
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
	public void navigateForward() {
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	public void onAcceptButtonClick(View view) {
		AppPrefs.setPrivacyAccepted(this, true);
		this.navigateForward();
	}

	@Override
	public void navigateBack() {
		this.finish();
	}
	
	/**
	 * Accepted: nothing happens. Not accepted but already seen: the activity goes straight to
	 * HomeActivity. Otherwise the privacy step is marked pending in AppState.
	 */
	private void checkPrivacyAccepted() {
		
		if (!AppPrefs.isPrivacyAccepted(this)) {
			if (AppPrefs.hasSeenPrivacy(this)) {
				this.navigateForward();
				this.finish();
			}
			else {
				AppState.setPrivacyPending(true);
			}
		}
		
	}

	@SuppressLint("NewApi")
	private void setupWebView() {
		
		touchModeEnabled = true;
		// full-screen touch mode
		getSlidingMenu().setTouchModeAbove(1);

		// The spinner is shown before the page starts loading; nothing in this class dismisses it,
		// and releaseDialogs only drops the reference.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Strings.get(StringRes.loading) + "...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		
		webView = (WebView) findViewById(R.id.termsWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new PrivacyWebViewClient(this));
		webView.loadUrl(termsUrl);
		
		// Software rendering is requested only on API 11 and above, where setLayerType exists.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);		
		}
		
	}

	@Override
	public void releaseDialogs() {
		progressDialog = null;
	}
}
