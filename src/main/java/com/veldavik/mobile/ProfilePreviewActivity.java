/*
 * Read-only view of the user's profile with update, logout and Facebook-link actions. initViews
 * binds views, parses the stored account and starts ProfilePreviewFetchTask. handleFetchResponse
 * parses the reply as ProfileActivity does and posts ProfilePreviewDisplayTask to the UI thread.
 * Update opens ProfileActivity, and logout hands off to Analytics.clearSession. onActivityResult
 * forwards results to the Facebook session and reopens it. refreshProfile runs
 * ProfilePreviewRefreshTask behind the save dialog, and handleRefreshResponse posts the result to
 * the UI thread.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.veldavik.mobile.d.ApiResponse;
import com.veldavik.mobile.g.AccountInfo;
import com.veldavik.mobile.g.AppPrefs;
import com.veldavik.mobile.g.DialogUtils;
import com.veldavik.mobile.i18n.Strings;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePreviewActivity extends BaseActivity {


	AccountInfo accountInfo;
	ProgressDialog fetchProgressDialog, saveProgressDialog;
	private LoginButton fbLoginButton;	
	GraphUser graphUser;
	
	TextView firstNameText,lastNameText,emailText,passportIdText;
	ImageView profilePicture;
	LinearLayout  linkToFbView;
	Button logoutButton,updateButton;
	
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		setContentView(R.layout.activity_profile_preview);
		setupUI(findViewById(R.id.parent));

		// Nothing in this class sets another result, so callers always see RESULT_CANCELED.
		setResult(RESULT_CANCELED);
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
	public void navigateBack() {	
		this.finish();
	}

	@Override
	public void navigateForward() {}
	

	private void initViews() {
		firstNameText = (TextView)findViewById(R.id.activity_profile_first_name);
		lastNameText = (TextView)findViewById(R.id.activity_profile_last_name);
		emailText = (TextView)findViewById(R.id.activity_profile_email_id);
		passportIdText = (TextView)findViewById(R.id.passportIdText);
		logoutButton = (Button)findViewById(R.id.logout);
		updateButton = (Button)findViewById(R.id.update);
		profilePicture = (ImageView) findViewById(R.id.profile_picture);
		linkToFbView = (LinearLayout) findViewById(R.id.linkToFbView);

		// The fetch dialog covers loadProfile, and the save dialog is shown by refreshProfile.
		fetchProgressDialog = DialogUtils.showProgress(this, Strings.get(StringRes.pfw_fetching_details) + "...");
		saveProgressDialog = DialogUtils.showProgress(this, Strings.get(StringRes.pfw_saving) + "...");
		
		touchModeEnabled = true;
		// full-screen touch mode
		getSlidingMenu().setTouchModeAbove(1);
		
		try {
			JSONObject json = new JSONObject(AppPrefs.loadAccountJson(this));
			accountInfo = new AccountInfo(json);
		} catch (Exception e) {
			e.printStackTrace();
			accountInfo = new AccountInfo();
		}

		// The fetch starts before the button labels are set; the labels are applied to the same
		// views held in logoutButton and updateButton.
		this.loadProfile();
		
		Button logoutBtn = (Button) findViewById(R.id.logout);
		logoutBtn.setText(Strings.get(StringRes.pfw_logout));
		Button updateBtn = (Button) findViewById(R.id.update);
		updateBtn.setText(Strings.get(StringRes.pfw_update));
	}
	
	private void loadProfile() {
		fetchProgressDialog.show();
		Thread thread = new Thread(new ProfilePreviewFetchTask(this));
		thread.start();
	}

	/**
	 * Runs on the worker thread. Parsing matches ProfileActivity: a null body dismisses the dialog
	 * and shows an error, and JSON nulls become empty strings.
	 */
	private void handleFetchResponse(final ApiResponse data) {
		JSONObject result = data.body;
		String firstName, lastName, email;
		if (result != null) {
			try {
				int status = result.getInt("status");
				if (status == 200) {
					JSONObject profile = result.getJSONObject("data");
					firstName = profile.isNull("firstname") ? "" : profile.getString("firstname");
					lastName = profile.isNull("lastname") ? "" : profile.getString("lastname");
					email = profile.isNull("emailaddress") ? "" : profile.getString("emailaddress");
					runOnUiThread(new ProfilePreviewDisplayTask(this, firstName, lastName, email));
				} else {
					this.dismissFetchDialog();
					DialogUtils.showError(this);
				}
			} catch (JSONException e) {
				this.dismissFetchDialog();
				DialogUtils.showError(this);
			}
		} else {
			this.dismissFetchDialog();
			DialogUtils.showError(this);
		}
		// Logs through android.util.Log with tag "APP", unlike ProfileActivity, which uses AppLog.
		Log.i("APP", "has emailaddress flag = " + AppPrefs.hasEmailAddress(this));
	}
	
	final void dismissFetchDialog() {
		try {
			if (fetchProgressDialog != null && fetchProgressDialog.isShowing()) {
				fetchProgressDialog.dismiss();
			}
		}
		catch (Exception e) {}
	}
	
	public void onLogoutClick(View view) 
	{
		logout();
	}

	final void logout()
	{
		Analytics.clearSession(this, this);
	}

	
	public void onLinkToFbClick(View view) 
	{
		// Permissions are requested only when no Facebook session is active; otherwise the click
		// does nothing.
		if (Session.getActiveSession() == null)
		{
			Log.i("Profile", "permissions");
			// fbLoginButton is never assigned in this class, so it is only used when it is set.
			if (fbLoginButton != null) {
				fbLoginButton.setReadPermissions(Arrays.asList("user_birthday", "email"));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // The result is forwarded to the active Facebook session first, and then openActiveSession
	    // is called with login UI allowed and a FacebookSessionCallback bound to this activity.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

	    Session.openActiveSession(this, true, new FacebookSessionCallback(this));
	}

	/**
	 * Reuses the save dialog as the progress indicator for the refresh request.
	 */
	final void refreshProfile() {
		saveProgressDialog.show();
		Thread thread = new Thread(new ProfilePreviewRefreshTask(this));
		thread.start();
	}

	protected void handleRefreshResponse(final ApiResponse data) {
		runOnUiThread(new ProfilePreviewRefreshHandler(this, data));
	}


	public void onUpdateButtonClick(View view) {
		// This screen is not finished; a successful normal save in ProfileActivity starts a new
		// ProfilePreviewActivity rather than returning here.
		startActivity(new Intent(this, ProfileActivity.class));
	}

	@Override
	public void releaseDialogs() {
		fetchProgressDialog = null;
		// Only drops the references; dismissFetchDialog then does nothing, and refreshProfile
		// would need the save dialog set again.
		saveProgressDialog = null;
	}
}
