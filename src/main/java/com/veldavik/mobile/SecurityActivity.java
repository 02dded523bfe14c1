/*
 * Displays the security page bundled in the app assets in a WebView; back finishes the screen, and
 * there is no forward navigation and no dialog.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.veldavik.mobile.activity.PActivity;

public class SecurityActivity extends PActivity {
	
	private WebView webView;
	private static final String SECURITY_URL = "file:///android_asset/securityguarantee.html";
	
	@Override
	public void navigateBack() {
		finish();
	}
	
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_security);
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
	public void navigateForward() {}
	
	@SuppressLint("NewApi")
	private void setupWebView() {
		webView = findViewById(R.id.securityWebView);
		webView.loadUrl(SECURITY_URL);
		// Colour 0 is fully transparent ARGB, so the layout behind the WebView shows through.
		webView.setBackgroundColor(0);
		// Software rendering is requested only on API 11 and above, where setLayerType exists.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);		
		}
	}

	/**
	 * No dialogs are held, so there is nothing to release.
	 */
	public void releaseDialogs() {}

}
