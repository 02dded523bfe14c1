/*
 * Edit form for the user's first name, last name and email. onCreate sets a cancelled result,
 * checks for white-label signup mode, and initViews adjusts labels for that mode, parses the
 * stored account for its terms URL and starts ProfileFetchTask on a worker thread.
 * handleFetchResponse parses the reply and posts ProfileDisplayTask to the UI thread. saveProfile
 * validates the fields and runs ProfileSaveTask. handleSaveResponse updates preferences, sets
 * RESULT_OK only when a profile update was required, and then opens either the zone cash purchase
 * screen (signup mode) or the profile preview.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.d.ApiResponse;
import com.veldavik.mobile.g.AccountInfo;
import com.veldavik.mobile.g.AppLog;
import com.veldavik.mobile.g.AppPrefs;
import com.veldavik.mobile.g.DialogUtils;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
	
	private Button saveButton;
	private TextView footerText;
	private TextView headerText;
	private ImageView titleBarBackImage;
	EditText emailBox, firstNameBox, lastNameBox;
	
	ProgressDialog fetchProgressDialog, saveProgressDialog;
	
	/**
	 * Set when the "whitelabelsignupzonecash" key is present; its value is not read.
	 */
	private boolean whitelabelSignup = false;
	private AccountInfo accountInfo;
	
	@Override
	public void navigateBack() {
		this.finish();
	}

	@Override
	public void navigateForward() {}

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		setContentView(R.layout.activity_profile);
		setupUI(findViewById(R.id.parent));

		// The result stays cancelled unless a successful save clears a pending profile-update
		// requirement.
		setResult(RESULT_CANCELED);
		
		Bundle b = this.getIntent().getExtras();
		if (b != null && b.containsKey("whitelabelsignupzonecash")) {
			whitelabelSignup = true;
		}
		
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

	private void initViews() {
		
		firstNameBox = (EditText) findViewById(R.id.firstNameTextBox);
		lastNameBox = (EditText) findViewById(R.id.lastNameTextBox);
		emailBox = (EditText) findViewById(R.id.emailAddressTextBox);
		footerText = (TextView) findViewById(R.id.footertext);
		headerText = (TextView) findViewById(R.id.viewHeader);
		
		// Both dialogs are created up front; loadProfile and saveProfile call show() on them, and
		// the dismiss helpers close them.
		fetchProgressDialog = DialogUtils.showProgress(this, Strings.get(StringRes.pfw_fetching_details) + "...");
		saveProgressDialog = DialogUtils.showProgress(this, Strings.get(StringRes.pfw_saving) + "...");
		
		touchModeEnabled = true;
		// full-screen touch mode
		getSlidingMenu().setTouchModeAbove(1);
		saveButton = (Button) findViewById(R.id.saveProfileButton);

		// This local refers to the same view as the field assigned just above and shadows it for
		// the rest of initViews.
		Button saveButton = (Button) findViewById(R.id.saveProfileButton);
		saveButton.setText(Strings.get(StringRes.pfa_save));

		titleBarBackImage = (ImageView) findViewById(R.id.titleBarBackButton);
		// Signup mode shows the footer, hides the back arrow and labels the button "continue";
		// normal mode does the opposite.
		if(whitelabelSignup){
			footerText.setVisibility(View.VISIBLE);
			titleBarBackImage.setVisibility(View.GONE);
			saveButton.setText(Strings.get(StringRes.pfw_continue));
			headerText.setText(Strings.get(StringRes.pfw_window_title));
		}else{
			footerText.setVisibility(View.GONE);
			titleBarBackImage.setVisibility(View.VISIBLE);
			saveButton.setText(Strings.get(StringRes.pfa_save));
			headerText.setText(Strings.get(StringRes.pua_window_title));
		}
		
		// The account is used only for the terms URL opened by onPrivacyClick; if parsing fails,
		// an empty AccountInfo is used.
		try {
			JSONObject json = new JSONObject(AppPrefs.loadAccountJson(this));
			accountInfo = new AccountInfo(json);
		} catch (Exception e) {
			e.printStackTrace();
			accountInfo = new AccountInfo();
		}

		this.loadProfile();
		
	}	

	public void onBackButtonClick(View view) {
		finish();
	}
	
	private void loadProfile() {
		fetchProgressDialog.show();
		Thread thread = new Thread(new ProfileFetchTask(this));
		thread.start();
	}

	/**
	 * Runs on the worker thread. A null body closes the fetch dialog and shows an error. JSON
	 * nulls become empty strings.
	 */
	private void handleFetchResponse(final ApiResponse data) {
		JSONObject result = data.body;
		String firstName, lastName, email;
		// Only status 200 with a "data" object counts as success. A non-200 status or a JSON error
		// takes the same error path, and the success path does not dismiss the fetch dialog here.
		if (result != null) {
			try {
				int status = result.getInt("status");
				if (status == 200) {
					JSONObject profile = result.getJSONObject("data");
					// Example: {"firstname": null} gives "", while a missing key throws and lands
					// in the catch.
					firstName = profile.isNull("firstname") ? "" : profile.getString("firstname");
					lastName = profile.isNull("lastname") ? "" : profile.getString("lastname");
					email = profile.isNull("emailaddress") ? "" : profile.getString("emailaddress");
					runOnUiThread(new ProfileDisplayTask(this, firstName, lastName, email));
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
		AppLog.log("has emailaddress flag = " + AppPrefs.hasEmailAddress(this));
	}
	
	/**
	 * The null and isShowing checks plus the empty catch make this a no-op when the dialog was
	 * released, is hidden, or dismiss throws.
	 */
	final void dismissFetchDialog() {
		try {
			if (fetchProgressDialog != null && fetchProgressDialog.isShowing()) {
				fetchProgressDialog.dismiss();
			}
		}
		catch (Exception e) {}
	}
	
	private void dismissSaveDialog() {
		try {
			if (saveProgressDialog != null && saveProgressDialog.isShowing()) {
				saveProgressDialog.dismiss();
			}
		}
		catch (Exception e) {}
	}
	private void handleSaveResponse(final ApiResponse data) {
		JSONObject result = data.body;
		try {
			if (result != null) {
				int status = result.getInt("status");
				if (status == 200) {
					dismissSaveDialog();
					DialogUtils.showToast(this, Strings.get(StringRes.pfw_save_success_message), Toast.LENGTH_SHORT);
					// Clearing the flag means only the first successful save after it was set
					// reports RESULT_OK.
					if (AppPrefs.isProfileUpdateRequired(this)) {
						AppPrefs.setProfileUpdateRequired(this, false);
						this.setResult(RESULT_OK);
					}
					// The email flag follows the text box length when the response is handled, not
					// the value returned by the server.
					if(emailBox.length()>0){
						AppPrefs.setHasEmail(this, true);
					}else{
						AppPrefs.setHasEmail(this, false);
					}
					if(whitelabelSignup){
						Bundle b = new Bundle();
						b.putInt("whitelabelsignupzonecash", 1);
						Intent intent = new Intent(this, ZoneCashPurchaseActivity.class);
						intent.putExtras(b);
						startActivity(intent);
						finish();
					}else{
						Intent intent = new Intent(this, ProfilePreviewActivity.class);
						startActivity(intent);
						finish();
					}
				} else {
					this.dismissSaveDialog();
					DialogUtils.showError(this);
				}
			} else {
				this.dismissSaveDialog();
				DialogUtils.showError(this);
			}
		} catch (JSONException e) {			
			this.dismissSaveDialog();
			DialogUtils.showError(this);
		}
	}
	
	public final static boolean isValidEmail(CharSequence target) {
	    if (target == null) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	} 

	private void saveProfile() 
	{
		String firstName = firstNameBox.getText().toString();
		String lastName = lastNameBox.getText().toString();
		String email = emailBox.getText().toString();
		
		// Names must be non-blank after trimming, and the email is trimmed only for the check; the
		// untrimmed text is what ProfileSaveTask receives, so " Ann " is sent with its spaces.
		if( firstName.trim().length() > 0 
				&& lastName.trim().length() > 0
				&& isValidEmail(email.trim()) ){

			saveProgressDialog.show();
			Thread thread = new Thread(new ProfileSaveTask(this, firstName, lastName, email));
			thread.start();
		}
		else
		{
			DialogUtils.showMessage(this, Strings.get(StringRes.error), Strings.get(StringRes.pfa_no_data));
		}
		
	}
	
	public void onSaveButtonClick(View view) {
		saveProfile();
	}

	@Override
	public void releaseDialogs() {
		// After this the dismiss helpers see null and do nothing.
		fetchProgressDialog = null;
		saveProgressDialog = null;
	}

	public void onPrivacyClick(View view){
		//Starting intent for website.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(accountInfo.getTermsUrl()));
		startActivity(intent);
	}
}
