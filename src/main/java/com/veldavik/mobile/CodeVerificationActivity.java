/*
 * Confirms a code that was sent by SMS, call or email. initViews writes the description for the
 * chosen method, watches the code box and builds two spinner dialogs; verifyCode sends the code on
 * a worker thread once at least three digits are typed. handleVerifyResponse stores the verified
 * flag and, when the reply reports a PIN, the phone, parker and email details. proceed goes to
 * CreatePinActivity, or, when a PIN is stored, fetches parker status, which handleParkerResponse
 * stores before opening LoginActivity. close clears the verification target and returns to the
 * email or mobile entry screen.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.api.ApiClient;
import com.veldavik.mobile.api.ApiResponse;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.AccountInfo;
import com.veldavik.mobile.util.AppLog;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.AppState;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ParserOptions;
import com.veldavik.mobile.util.SessionParser;
import com.veldavik.mobile.util.Zone;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeVerificationActivity extends BaseActivity {
	ProgressDialog progressDialog;
	private ProgressDialog reloadDialog;
	private InputMethodManager inputMethodManager;
	AccountInfo parkerProfile;
	

	/**
	 * Set from the "isEmail" intent extra; it decides which entry screen close returns to.
	 */
	Boolean isEmail = false;
	
	EditText codeTextBox;
	private TextView descriptionLabel;
	
	public CodeVerificationActivity() {
		// Created in the constructor, before onCreate, so initViews can attach it to codeTextBox.
		codeWatcher = new CodeTextWatcher(this);
	}
	

	
	TextWatcher codeWatcher; 
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before setContentView and initViews, so a stored verified flag moves on before this
		// screen's views exist; proceed therefore builds its own reload dialog.
		skipIfVerified();
		setContentView(R.layout.activity_code_verification);
		setupUI(findViewById(R.id.parent));
		
		Bundle data = getIntent().getExtras();
		
		if (data != null && data.containsKey("isEmail")) {
			isEmail = data.getBoolean("isEmail");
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

	
	@Override
	public void close() {
		// Clears the stored verification target, then picks the entry screen by isEmail; finish
		// removes this screen.
		AppPrefs.setVerificationTarget(this, null);
		
		if (isEmail) {
			startActivity(new Intent(this, EmailVerificationActivity.class));
		} else {
			startActivity(new Intent(this, MobileVerificationActivity.class));
		}
		finish();
	}
	
	@Override
	public void proceed() {
		if (AppPrefs.hasPin(this)) {
			// proceed can be reached from skipIfVerified before initViews has built reloadDialog,
			// so the dialog is created here, before fetchParkerStatus shows it.
			createReloadDialog();
	
			fetchParkerStatus();
		} else {
			goToCreatePin();
		}	
	}
	
	private void goToCreatePin() {
				
		startActivity(new Intent(this, CreatePinActivity.class));
		finish();
	}
	
	private void goToLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	
	public void onTryAgainButtonClick(View view) {
		close();
	}
	
	public void onVerifyButtonClick(View view) {
		verifyCode();
	}



	private void initViews() {
		descriptionLabel = (TextView) findViewById(R.id.descriptionLabel);
		
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		String info = "";
		
		if (AppState.getVerificationMethod() != null) {
			// A null method leaves info empty, which blanks the label.
			switch (AppState.getVerificationMethod()) {
				case SMS:
					info = Strings.format(R.string.cvw_text_info, new Object[]{DialogUtils.formatForDisplay(AppState.getPhoneNumber())});
					break;
					
				case CALL:
					info = Strings.format(R.string.cvw_call_info, new Object[]{DialogUtils.formatForDisplay(AppState.getPhoneNumber())});
					break;
					
				case EMAIL:
					// The email text swaps a literal EMAIL token in the raw resource string
					// instead of using format arguments.
					info = getString(R.string.cvw_email_whats_happening).replace("EMAIL", DialogUtils.formatForDisplay(AppState.getEmailAddress()));
					break;
	
				default:
					break;
			}
		}
		
		descriptionLabel.setText(info);
		
		
		codeTextBox = (EditText) findViewById(R.id.codeTextBox);
		codeTextBox.addTextChangedListener(codeWatcher);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(Strings.get(R.string.cvw_progress_message) + "...");
		progressDialog.setCancelable(false);
		
		this.reloadDialog = new ProgressDialog(this);
		this.reloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.reloadDialog.setMessage(Strings.get(R.string.cvw_reload) + "...");
		this.reloadDialog.setCancelable(false);
		
		
		((Button)findViewById(R.id.tryAgainButton)).setText(Strings.get(R.string.cvw_try_again));
		((Button)findViewById(R.id.verifyButton)).setText(Strings.get(R.string.cvw_verify));
		((EditText)findViewById(R.id.codeTextBox)).setHint(Strings.get(R.string.cvw_hint_text));

		
		// Same fallback as elsewhere: unreadable stored account JSON gives an empty AccountInfo.
		try {
			JSONObject jcard = new JSONObject(AppPrefs.getAccountInfoJson(this));
			parkerProfile = new AccountInfo(jcard);
		} catch (Exception e) {
			e.printStackTrace();
			parkerProfile = new AccountInfo();
		}
	
	}

	private void createReloadDialog() {
		this.reloadDialog = new ProgressDialog(this);
		this.reloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.reloadDialog.setMessage(Strings.get(R.string.cvw_reload) + "...");
		this.reloadDialog.setCancelable(false);
	}
	
	private void verifyCode() {		
		if (isCodeComplete()) {
			// The verified flag is cleared before submitting and stored only once the server
			// accepts the code.
			AppPrefs.setCodeVerified(this, false);
			
			new Thread(new CodeSubmitRunnable(this)).start();
			
			progressDialog.show();
		} else {
			showVerifyFailure();
		}
	}
	
	private boolean isCodeComplete() {
		// Only digits are counted: "12a3" strips to "123", length 3, and is complete; "1-2" gives
		// "12" and is not.
		return getDigits().toString().length() >= 3;
	}
	
	private CharSequence getDigits() {
		return codeTextBox.getText().toString().replaceAll("[^0-9]", "");
	}
	
	final void resetCodeInput() {
		codeTextBox.requestFocus();
		codeTextBox.setText("");
		codeTextBox.setSelection(0);
		
		inputMethodManager.showSoftInput(codeTextBox, InputMethodManager.SHOW_IMPLICIT);
	}
	
	final void checkCodeLength() {
		
		String digitsOnly = getDigits().toString();
	
		AppLog.debug("length of input = " + digitsOnly.length());
		
		// Hides the keyboard at exactly three digits, the minimum isCodeComplete accepts.
		if (digitsOnly.length() == 3) {
			DialogUtils.hideKeyboard(this);
		}
	}
	
	void handleVerifyResponse(ApiResponse response) {
		
		JSONObject json = response.body;
		JSONObject twlData;
		int status;
		String errorcode;
		
		if (json != null) {
			try {
				status = json.getInt("status");
				
				// The verified flag is stored before the PIN fields are read, so a missing key
				// that throws below leads to the technical error with the flag already set.
				if (status == 200) {
					twlData = (JSONObject) json.opt("data");
					
					//data received.
					AppPrefs.setCodeVerified(this,true);
					AppPrefs.setVerifiedParker(this, twlData.getString("ppverifiedparker"));
					
					boolean has_pin = twlData.getBoolean("haspin"); 
										
					if(has_pin){
						
						String phoneid = twlData.getString("phoneid");
						String parkerid = twlData.getString("parkerid");
						String email = twlData.getString("emailaddress");
						
						// An empty phoneid keeps any phone id already stored, and the email is
						// stored only when non-empty; the parker id and the PIN flag are stored
						// whenever haspin is true.
						if (phoneid.length() > 0) {
							AppPrefs.setPhoneId(this, phoneid);
						}
						
						AppPrefs.setParkerId(this, parkerid);
						AppPrefs.setHasPin(this, true);
						
						if(email.length() >0){
							AppPrefs.setHasEmailAddress(this, true);
							AppPrefs.setEmailAddress(this, email);
						}
					}
					
					runOnUiThread(new VerifySuccessRunnable(this));
					
				} else {
					// errorcode is read as text and parsed as an int: 200 posts a retry step, 404
					// shows the invalid-code alert, and anything else shows technical
					// difficulties. A non-numeric value throws NumberFormatException, which the
					// JSONException catch below does not cover.
					errorcode = json.get("errorcode").toString();
					switch (Integer.parseInt(errorcode)) {
					case 200:
                        runOnUiThread(new VerifyRetryRunnable(this));
						break;
                    case 404:
                        View.OnClickListener listener = new InvalidCodeListener(this);

                        DialogUtils.showAlert(this, Strings.get(R.string.cvw_invalid_code_title), Strings.get(R.string.cvw_invalid_code_message), true, listener);
                        break;
                    default:
                        View.OnClickListener techErrorListener = new TechnicalErrorListener3(this);
                        DialogUtils.showAlert(this, Strings.get(R.string.technical_difficulties_title), Strings.get(R.string.technical_difficulties), true, techErrorListener);
                        break;
                    }
				}
			} catch (JSONException e) {

                DialogUtils.showTechnicalError(this);
			}
		} else {
			// A null body shows the error message and returns to the entry screen through close.
			DialogUtils.showMessage(this, Strings.get(R.string.cvw_error), 1);
			close();
		}
	}
	


	private void showVerifyFailure() {
		ConfirmDialog dialog = new ConfirmDialog(this, android.R.drawable.ic_dialog_alert, Strings.get(R.string.cvw_verify_failure_title), Strings.get(R.string.cvw_invalid_code_message), new VerifyFailureListener(this));
		
		dialog.show();
	}
	
	final void showVerifySuccess() {
		ConfirmDialog dialog = new ConfirmDialog(this, android.R.drawable.star_big_on, Strings.get(R.string.cvw_verify_success_title), Strings.get(R.string.cvw_verify_success), new VerifySuccessListener(this));

		dialog.show();
	}
	
	private void skipIfVerified() {
		if (AppPrefs.isCodeVerified(this)) {
			proceed();
		}
	}
	
	private void fetchParkerStatus() {
        AppLog.debug("parker status called");
		ApiClient.setAuthToken(AppPrefs.getAuthToken(this));
		
		AppState.setAppVersion(getString(R.string.app_version));
		AppState.setSessionLoaded(false);
		
		// Without a stored phone id, no request starts and the reload dialog stays hidden.
		if (AppPrefs.getPhoneId(this) != null) {
			new Thread(new ParkerStatusRunnable(this)).start();
			
			if (this.reloadDialog != null) {
				// Any exception from showing the dialog is swallowed so the request already
				// started is unaffected.
				try {
					if (!this.reloadDialog.isShowing()) {
						this.reloadDialog.show();
					}
				} catch (Exception e) {
				}
			}

		}
	}
	
	private void storeSessionData(JSONObject twlData) throws JSONException {
		// A missing "data" or "sessions" key throws JSONException to the caller's catch, after the
		// loaded flag is already set.
		AppState.setSessionLoaded(true);
		AppState.setZone(new Zone(SessionParser.parseZone(twlData.getJSONObject("data"), ParserOptions.DEFAULT, false)));
		SessionParser.parseSessions(twlData.getJSONObject("data").getJSONArray("sessions"));
	}
	
	void handleParkerResponse(ApiResponse response) {
		
		// The reload dialog is dismissed first, so it is gone before any error dialog below
		// appears.
		if (this.reloadDialog != null) {
			try {
				if (this.reloadDialog.isShowing()) {
					this.reloadDialog.dismiss();
				}
			} catch(Exception e) {
				
			}
		}
		
		JSONObject json = response.body;
		
		if (json == null) {
			DialogUtils.showErrorDialog(this, new ParkerErrorListener(this));
		} else {
			try {
				int status = json.getInt("status");

				// Sessions are parsed only on status 200, but the "data" fields below are read for
				// any status whose reply carries "data".
				if (status == 200) {
					storeSessionData(json);
				}
				
				if(json.has("data")){

					//parse paymentcard
					JSONObject twlData = json.getJSONObject("data");
					// isNull is true for both an absent key and a JSON null, and either one means
					// no payment card.
					if(json.getJSONObject("data").isNull("paymentcard"))
					{
						AppState.setHasPaymentCard(false);	
					}else{
						AppState.setHasPaymentCard(true);
						twlData.getJSONObject("paymentcard");	
					}
					// parse hasemail
					if(!twlData.isNull("hasemailaddress")){
						AppPrefs.setHasEmailAddress(this, twlData.getBoolean("hasemailaddress"));
					}else{
						AppPrefs.setHasEmailAddress(this, false);
					}
					// parse hasoffers
					if(!twlData.isNull("hasoffers")){
						AppState.setHasOffers(twlData.getBoolean("hasoffers"));
					}
					
					// parse sendreminder
					if(!twlData.isNull("sendreminder")){
						AppPrefs.setSendReminder(this, twlData.getBoolean("sendreminder"));
					}else{
						AppPrefs.setSendReminder(this, false);
					}
					
					if(!twlData.isNull("helpnumber")){
						AppPrefs.setHelpNumber(this, twlData.getString("helpnumber"));
					}else{
						AppPrefs.setHelpNumber(this, "");
					}
					
					SessionParser.storeAccountData(this, twlData);
					SessionParser.storeAccountSettings(this, twlData);
					
					
				} 
				
				// Reached for any status that parsed, so a non-200 reply also ends at
				// LoginActivity.
				goToLogin();
				
			} catch (JSONException e) {
				DialogUtils.showErrorDialog(this, new ParkerFailureListener(this));
			}
		}
	}
	
	@Override
	public void clearDialogs() {
		// Only drops the references; fetchParkerStatus and handleParkerResponse skip a null
		// reloadDialog.
		progressDialog = null;
		reloadDialog = null;
	}

}
