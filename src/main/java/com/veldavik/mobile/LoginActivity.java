/*
 * Runs the PIN sign-in screen. It loads the stored account info and the persisted failure count,
 * then either signs in automatically with a saved PIN or shows the form for manual entry. Sign-in,
 * PIN reset and session saving each run on their own worker thread. Their results come back
 * through runOnUiThread, and the login response lands in handleLoginResponse. Success stores
 * session data and routes to profile, session or zone screens. Each failure increments a counter
 * kept in AppPrefs, which drives the warning, error or reset-PIN dialogs.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.veldavik.mobile.api.ApiResponse;
import com.veldavik.mobile.common.AccountInfo;
import com.veldavik.mobile.common.AppLog;
import com.veldavik.mobile.common.AppPrefs;
import com.veldavik.mobile.common.AppState;
import com.veldavik.mobile.common.DialogUtils;
import com.veldavik.mobile.common.ParkerEntry;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private CheckBox autoLoginCheckBox;
	EditText pinEditText;
	private ProgressDialog loadingDialog;
	private int loginAttempts;
	/**
	 * Checked with exact equality at startup and after each failure, so the reset dialog appears
	 * when the stored count is exactly 3.
	 */
	private int maxLoginAttempts = 3;
	/**
	 * With these values the first failure shows the plain error, the second shows the warning with
	 * 3 - 2 = 1 attempt left, and the third triggers the reset.
	 */
	private int warningAttempts = 1;
	private LoginButton facebookLoginButton;
	ProgressDialog savingDialog;
	GraphUser fbUser;
	private AccountInfo accountInfo;
	
	TextWatcher pinWatcher = new PinTextWatcher(this);
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(layout.activity_login);
		setupUI(findViewById(ViewIds.parent));

		// Must run before loadAutoLoginPref and autoLoginIfEnabled, because it is where the
		// checkbox and PIN field are looked up.
		initComponents();
		loadAutoLoginPref();
		AppState.setLoggedIn(false);
		autoLoginIfEnabled();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void loadAutoLoginPref() {
		autoLoginCheckBox.setChecked(AppPrefs.isAutoLoginEnabled(this));
	}
	
	@Override
	public void goBack() {
		// Relaunches the app's own launch intent with CLEAR_TOP and finishes, instead of returning
		// to whatever screen came before.
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	@Override
	public void navigateAfterLogin() {
		Intent intent;
		ArrayList<ParkerEntry> parkerEntryList = AppState.getParkerEntries();
			
		// A white-label account with signup type 1 that lacks a payment method or a profile is
		// sent to ProfileActivity before any other screen.
		if (accountInfo.isWhiteLabel() && accountInfo.getSignupType() == 1 && (!AppState.hasPaymentMethod() || !AppState.hasProfile())) {
			Bundle bundle = new Bundle();
			bundle.putInt("whitelabelsignupzonecash", 1);
			intent = new Intent(this, ProfileActivity.class);
			intent.putExtras(bundle);
		} else if (parkerEntryList != null && parkerEntryList.size() > 0) {
			intent = new Intent(this, SessionActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The id of the last element in the parker entry list is the one passed on to
			// SessionActivity.
			int latestActiveParkerEntryId = parkerEntryList.get(parkerEntryList.size() - 1).getId();
			Bundle bundle = new Bundle();
			bundle.putInt("parkerentryid", latestActiveParkerEntryId);
			intent.putExtras(bundle);
		} else {
			intent = new Intent(this, ZoneActivity.class);
		}
		startActivity(intent);
		finish();
	}

	/*
	 * onClick events
	 */
	public void onSecurityGuaranteeClick(View V) {
		startActivity(new Intent(this, SecurityActivity.class));
	}

	public void onSignInButtonClick(View V) {
		if (isPinValid()) startLogin();
	}

	public void onResetButtonClick(View V) {
		DialogUtils.showIconConfirmDialog(this, android.R.drawable.ic_menu_help, Strings.get(StringIds.lw_reset_pin_title), Strings.get(StringIds.lw_reset_pin_message), true, new ResetPinConfirmListener(this), new ResetPinCancelListener(this));
	}
	
	public void showResetPinDialog() {
		DialogUtils.showIconDialog(this, android.R.drawable.ic_menu_help, Strings.get(StringIds.lw_reset_pin_title), Strings.get(StringIds.lw_reset_pin_message), false, new ResetPinInfoListener(this));
	}
	
	/*
	 * Private methods
	 */
	final void goToPayment() {
		AppState.setPaymentFromLogin(true);
		Intent paymentActivity = new Intent(this, PaymentActivity.class);
		startActivityForResult(paymentActivity, 0);
		finish();
	}
	
	private void initComponents() {
		AppState.setPaymentFromLogin(false);
		
		try {
			// Any parse failure, including a stored value that is not JSON, falls back to an empty
			// AccountInfo, so accountInfo is never left null.
			JSONObject accountInfoJson = new JSONObject(AppPrefs.getAccountInfoJson(this));
			accountInfo = new AccountInfo(accountInfoJson);
		} catch (Exception e) {
			e.printStackTrace();
			accountInfo = new AccountInfo();
		}
		
		AppLog.log("in init components");
		autoLoginCheckBox = (CheckBox) findViewById(ViewIds.loginAutomaticallyCheckBox);
		pinEditText = (EditText) findViewById(ViewIds.pinTextBox);
		pinEditText.requestFocus();
		pinEditText.addTextChangedListener(pinWatcher);
		
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(Strings.get(StringIds.lw_progress_message) + "...");
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(false);
		
		savingDialog = DialogUtils.createProgressDialog(this, Strings.get(StringIds.pfw_saving) + "...");

		// The count is stored as a string; a non-numeric value would throw here, since this call
		// sits outside any try block.
		loginAttempts = Integer.parseInt(AppPrefs.getLoginAttempts(this));
		AppLog.log("current login attempts = " + loginAttempts);
		
		Analytics.track(this);
		
		if (loginAttempts == maxLoginAttempts) {
			showResetPinDialog();
		}
		
		// Looks up the same views again only to apply their localized hint and label text.
		EditText b = (EditText) findViewById(com.veldavik.mobile.ViewIds.pinTextBox);
		b.setHint(Strings.get(StringIds.lw_pin_hint_text));
		CheckBox keepSignedIn = ((CheckBox) findViewById(com.veldavik.mobile.ViewIds.loginAutomaticallyCheckBox));
		keepSignedIn.setText(Strings.get(StringIds.ow_keep_signed_label));
		Button b2 = ((Button) findViewById(com.veldavik.mobile.ViewIds.resetButton));
		b2.setText(Strings.get(StringIds.lw_reset_button_title));
		Button b3 = ((Button) findViewById(com.veldavik.mobile.ViewIds.signInButton));
		b3.setText(Strings.get(StringIds.lw_sign_in_button_title));
	}
	
	private boolean isPinValid() {
		// Only the character count is checked; the content of the four characters is not.
		if (pinEditText.getText().length() == 4) return true;
		DialogUtils.showMessage(this, Strings.get(StringIds.lw_invalid_pin_header), Strings.get(StringIds.lw_invalid_pin_length));

		return false;
	}

	private void startLogin() {
		// The dialog is not cancelable and stays up until handleLoginResponse dismisses it.
		loadingDialog.show();
		Thread loginThread = new Thread(new SignInThread(this));
		loginThread.start();
	}

	final void handleLoginResponse(ApiResponse response) {
		JSONObject json = response.body;
		
		try {
			// The dialog can be null after clearDialogs, so both the null check and the swallowed
			// exception keep a late response from failing here.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		} catch (Exception ex) {
		}

		if (json != null) {
			try {
				// The status comes from the JSON body. Any status other than 200 counts as a
				// failed attempt, while a malformed body shows a connection error without
				// counting.
				if (json.getInt("status") == 200) {
					JSONObject data = (JSONObject) json.opt("data");
					AppPrefs.setSessionData(this, data.getString("ppsessiondata"));
					onLoginSuccess();
				} else {
					onLoginFailure();
				}

			} catch (JSONException e) {
				DialogUtils.showConnectionError(this);
			}

		} else {
			DialogUtils.showConnectionError(this);
		}
	}
	
	/*
	 * Auto-Login Users
	 */
	private void onLoginSuccess() {
		// Stores the checkbox choice and resets the failure count. The PIN is saved only when
		// auto-login is checked; otherwise it is cleared to an empty string.
		AppPrefs.setAutoLoginEnabled(this, autoLoginCheckBox.isChecked());
		AppPrefs.setLoginAttempts(this, "0");
		if (autoLoginCheckBox.isChecked()) {
			AppPrefs.setSavedPin(this, pinEditText.getText().toString());
		} else {
			AppPrefs.setSavedPin(this, "");
		}		
		AppState.setLoggedIn(true);
		navigateAfterLogin();
	}
	
	private void onLoginFailure() {
		// The count is persisted before the dialogs are chosen, so it survives a restart and
		// initComponents can show the reset dialog at the limit.
		++loginAttempts;
		AppPrefs.setLoginAttempts(this, String.valueOf(loginAttempts));
		if (loginAttempts == maxLoginAttempts) {
			resetLoginState();
			showResetPinDialog();
		} else {
			showContent();
			if (loginAttempts > warningAttempts && loginAttempts <= maxLoginAttempts) {
				DialogUtils.showDialog(this, Strings.get(StringIds.lw_error_title), String.format(Strings.get(StringIds.lw_warning_message), (maxLoginAttempts-loginAttempts)), true, new WarningDialogListener(this));
			} else {
				DialogUtils.showDialog(this, Strings.get(StringIds.lw_error_title), Strings.get(StringIds.lw_error_message), true, new ErrorDialogListener(this));	
			}
			updateLoginUi();
		}
	}
	
	private void autoLoginIfEnabled() {
		// Content stays hidden while an automatic sign-in runs; the failure path calls showContent
		// to reveal it again.
		hideContent();
		if (AppPrefs.isAutoLoginEnabled(this)) {
			pinEditText.setText(AppPrefs.getSavedPin(this));
			startLogin();
		} else {
			showContent();
		}
	}
	
	private void resetLoginState() {
		// The reset runs on its own thread, while showResetPinDialog is shown straight away
		// without waiting for it.
		Thread t = new Thread(new ResetLoginThread(this));
		t.start();
	}
	
	/*
	 * Facebook Handling
	 */
	public void onLinkToFbClick(View V) {
		if (Session.getActiveSession() == null) {
			Log.i("Profile", "permissions");
			// facebookLoginButton is never assigned in this class, so it is only used when it is set.
			if (facebookLoginButton != null) {
				facebookLoginButton.setReadPermissions(Arrays.asList("user_birthday", "email"));
			}
		} 
	}
	
	/**
	 * Left empty, so generic base responses are ignored on this screen.
	 */
	protected void onBaseResponse(ApiResponse response) {}
	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the active Facebook session, then reopens the session with a
		// callback that handles the outcome.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
		Session.openActiveSession(this, true, new FbSessionCallback(this));
	}
	
	/*
	 * Handlers
	 */
	
	final void checkPinLength() {
		int pinLength = pinEditText.getText().length();
		AppLog.log("length of input = " + pinLength);
		
		// Hides the keyboard when the fourth character is entered, except when auto-login is on,
		// where the saved PIN fills the field programmatically.
		if (pinLength == 4) {
			if (!AppPrefs.isAutoLoginEnabled(this)) DialogUtils.hideKeyboard(this);
		}
	}
	
	final void updateLoginUi() {
		// Posts the update to the UI thread, so worker threads can call it as well.
		runOnUiThread(new UpdateUiRunnable(this));
	}

	protected void dispatchResponse(final ApiResponse response) {
		// Worker threads deliver API responses through this method so that the handling runs on
		// the UI thread.
		runOnUiThread(new ResponseRunnable(this, response));
	}
	
	final void startSavingSession() {
		// The saving dialog is shown before the worker starts, so it is visible for the whole
		// save.
		savingDialog.show();
		Thread saveSessionThread = new Thread(new SavingThread(this));
		saveSessionThread.start();
	}
	
	@Override
	public void clearDialogs() {
		// Drops both dialog references. handleLoginResponse checks loadingDialog for null, but
		// startLogin and startSavingSession call their dialogs without a check.
		loadingDialog  = null;
		savingDialog  = null;
	}
	

	
}
