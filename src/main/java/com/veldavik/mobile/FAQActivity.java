/*
 * Shows the FAQ page in a WebView, loading the URL from the stored account settings behind a
 * progress dialog, and closes on back.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.veldavik.mobile.common.AccountInfo;
import com.veldavik.mobile.common.AppPrefs;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONObject;

public class FAQActivity extends BaseActivity {
	ProgressDialog progressDialog;
	/**
	 * Static default, replaced in each onCreate by the account's FAQ URL. Because it is static,
	 * the last value is shared by all instances.
	 */
	private static String faqUrl = "file:///android_asset/faq.html";
	private WebView webView;
	private AccountInfo parkingConfig;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		// Read or parse failures fall back to a default AccountInfo, whose FAQ URL is then used.
		try {
			JSONObject obj = new JSONObject(AppPrefs
					.getAccountJson(this));
			parkingConfig = new AccountInfo(
					obj);
		} catch (Exception e) {
			e.printStackTrace();
			parkingConfig = new AccountInfo();
		}
		faqUrl = parkingConfig.getFaqUrl();
		setupUI(findViewById(R.id.parent));

		loadFaqPage();
		menuSwipeEnabled = true;
		// full-screen touch mode for the sliding menu
		getSlidingMenu().setTouchModeAbove(1);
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

	}

	@SuppressLint("NewApi")
	private void loadFaqPage() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Strings.get(StringRes.loading) + "...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		webView = (WebView) findViewById(R.id.faqWebView);
		// JavaScript is turned on before the page loads, so its scripts can run.
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new FaqWebClient(this));

		webView.loadUrl(faqUrl);
		// setLayerType exists only from Honeycomb on, hence the version check and the NewApi
		// suppression; older devices keep the default rendering.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	public void onCleanup() {
		// Drops the dialog reference during cleanup.
		progressDialog = null;
	}

}
