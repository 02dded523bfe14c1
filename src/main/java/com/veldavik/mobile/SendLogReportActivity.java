/*
 * Sends a log report made of the user's optional comments plus device details. onCreate sets the
 * layout and calls initViews, which looks up the comment field, builds the progress dialog, styles
 * the help overlay header and labels the submit button. onSendReportButtonClick shows that dialog,
 * reads the app's version name, user identifier and customer id, and passes the report text to a
 * LogReportSender. The sender reports its result to SendResultListener. onHelpClick and
 * onOverlayClicked show and hide the help overlay.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.logreport.client.LogReportListener;
import com.logreport.client.LogReportSender;
import com.veldavik.mobile.d.ApiClient;
import com.veldavik.mobile.g.AppPrefs;
import com.veldavik.mobile.g.DialogUtils;
import com.veldavik.mobile.i18n.Strings;

public class SendLogReportActivity extends BaseActivity {
	
	TextView commentsText;
	ProgressDialog progressDialog;
	/**
	 * Built once with this activity and passed to every send call.
	 */
	LogReportListener sendListener = new SendResultListener(this);
	private FrameLayout swipeOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_send_log_report);

		setupUI(findViewById(IdRes.parent));
		initViews();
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
	public void onCloseRequested(){
		finish();
	}
	
	@Override
	public void onRefresh(){}

	private void initViews() {
		slidingEnabled = true;
		// full-screen touch mode for the sliding menu
		getSlidingMenu().setTouchModeAbove(1);
		
		commentsText = (TextView) findViewById(IdRes.commentsText);
		// Created once here; onSendReportButtonClick only shows it, so initViews must run before
		// any click.
		progressDialog = DialogUtils.createProgressDialog(SendLogReportActivity.this, Strings.get(StringRes.sm_bug_report_sending));
		
		swipeOverlay = (FrameLayout) findViewById(IdRes.swipe_overlay);
		Typeface roboto = DialogUtils.getHeaderTypeface(getApplicationContext());
		TextView headerText = (TextView)findViewById(IdRes.overlay_header);
		headerText.setTypeface(roboto);
		Button submitBtn = (Button)findViewById(IdRes.send_report_btn);
		
		submitBtn.setText(Strings.get(StringRes.sm_bug_report_submit));
	}

	public void onSendReportButtonClick(View v) {
		progressDialog.show();
		
		PackageManager pm = MobileApp.getInstance().getPackageManager();
		String pkgName = MobileApp.getInstance().getPackageName();
		// Stays an empty string if the package lookup throws, so the report is still sent with no
		// version.
		String pkgVersion = "";

		try {
			PackageInfo pInfo = pm.getPackageInfo(pkgName, 0);
			pkgVersion = pInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		LogReportSender sender = new LogReportSender(
				this, 
				AppPrefs.getUserIdentifier(this), 
				"mobilepayandroid", 
				String.valueOf(AppPrefs.getCustomerId(MobileApp.getInstance())), 
				pkgVersion
		);

		sender.setServerUrl(ApiClient.getServerUrl());
		String report;
		// With a comment such as "crash", the text is "crash", a blank line, then " Phone
		// Details:" with a leading space; an empty field gives just the "Phone Details:" block.
		if (commentsText.length() > 0)
			report = commentsText.getText().toString() + "\n\n" + " Phone Details: \n\n" + DialogUtils.getDeviceDetails();
		else
			report = "Phone Details: \n\n" + DialogUtils.getDeviceDetails();
		sender.send(sendListener, report);
	}
	
	public void onHelpClick(View v) {
		// Hidden again by onOverlayClicked, which sets whichever view was clicked to GONE.
		swipeOverlay.setVisibility(View.VISIBLE);
	}

	public void onOverlayClicked(View v) {
		v.setVisibility(View.GONE);
	}
	
	@Override
	public void onReleaseResources() {
		progressDialog = null;
	}

}
