/*
 * Lets the user set a four-digit PIN, either at signup or in the reset mode read from AppState.
 * The button checks that the first box holds four characters and that both boxes match, then shows
 * saveDialog and starts one of two worker runnables, chosen by whether a phone id is stored.
 * handleSyncResponse stores the phone id, parker id and PIN flag, and handleSaveResponse clears
 * the reset state; both then start PinSaveRunnable. handleCreateResponse stores ppsessiondata and
 * calls showSignupComplete. Each failing branch hides saveDialog and shows an error dialog with
 * its own listener.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.api.ApiResponse;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.AccountInfo;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.AppState;
import com.veldavik.mobile.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePinActivity extends BaseActivity {
	private ProgressDialog synchroniseDialog;
	private ProgressDialog saveDialog;
	private Button createPinButton;
	private TextView createPinPromptLabel;
	private AccountInfo parkerProfile;
	private boolean resetMode;
	private TextView pinExplanation;
	
	private TextView createPinTitle;
	
	EditText pinTextBox;
	EditText confirmPinTextBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialogs need only the activity context, so they are built before the layout.
		createProgressDialogs();
		   
		setContentView(R.layout.activity_create_pin);
		initHeader();
		setupUI(findViewById(R.id.parent));
		
		// resetMode keeps the value read here, while AppState's flag can change later because
		// handleSaveResponse clears it.
		initViews(AppState.isResetPinMode());
		afterViewsCreated();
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
		finish();
	}
	
	@Override
	public void proceed() {
		
		startActivity(new Intent(this, ZoneActivity.class));
		finish();
	}

	final void hideSaveDialog() { 
		// A dialog nulled by clearDialogs is skipped, and any exception from dismiss is ignored.
		try {
			if (saveDialog != null && saveDialog.isShowing()) {
				saveDialog.dismiss();
			}
		} catch (Exception e) {
		}		
	}
	
	public void onCreatePinButtonClick(View view) {

		// Length is checked before equality: a short first PIN shows the no-PIN dialog, and a
		// complete PIN with a different confirmation shows the try-again dialog.
		if (isPinComplete()) {

			if (pinsMatch()) {
				submitPin();
			} else {

				showTryAgainDialog();
			}
		} else {
			showNoPinDialog();
		}
	}
	

	final void clearPinInputs() {
		pinTextBox.requestFocus();
		pinTextBox.setText("");
		pinTextBox.setSelection(0);
		confirmPinTextBox.setText("");
		
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(pinTextBox, InputMethodManager.SHOW_IMPLICIT);
	}
	
	
	private void showTryAgainDialog() {
		View.OnClickListener retryListener = new PinRetryListener(this);
		DialogUtils.showAlert(this, Strings.get(R.string.cpw_try_again_title), Strings.get(R.string.cpw_try_again_message), true, retryListener);
	}
	
	private void showNoPinDialog() {
		View.OnClickListener listener = new NoPinListener(this);
		DialogUtils.showAlert(this, Strings.get(R.string.cpw_no_pin_title), Strings.get(R.string.cpw_no_pin_message), true, listener);
	}

	
	private void initViews(boolean isEditProfileMode) {
		resetMode = isEditProfileMode;
		
		createPinButton = (Button) findViewById(R.id.createPinButton);
		createPinPromptLabel = (TextView) findViewById(R.id.createPinPromptLabel);
		pinTextBox = (EditText) findViewById(R.id.pinTextBox);
		confirmPinTextBox = (EditText) findViewById(R.id.confirmPinTextBox);
		pinExplanation = (TextView) findViewById(R.id.pinExplanation);
		createPinTitle = (TextView) findViewById(R.id.createPinTitle);
		
		pinTextBox.addTextChangedListener(new PinWatcher(this, pinTextBox));
		confirmPinTextBox.addTextChangedListener(new PinWatcher(this, confirmPinTextBox));
		
		// Only the button text, explanation and title differ between the modes; the prompt label
		// is the same in both.
		if (resetMode) {
			createPinButton.setText(Strings.get(R.string.cpw_reset_pin));
			createPinPromptLabel.setText(Strings.get(R.string.cpw_create_label));
			pinExplanation.setText(Strings.get(R.string.cpw_why_reset));
			
			createPinTitle.setText(Strings.get(R.string.rpna_title));
		} else {
			createPinButton.setText(Strings.get(R.string.cpw_create_pin));
			createPinPromptLabel.setText(Strings.get(R.string.cpw_create_label));
			pinExplanation.setText(Strings.get(R.string.cpw_create_pin_info));
			
			createPinTitle.setText(Strings.get(R.string.cpw_window_title));
		}
		
		try {
			JSONObject jcard = new JSONObject(AppPrefs.getAccountInfoJson(this));
			parkerProfile = new AccountInfo(jcard);
		} catch (Exception e) {
			e.printStackTrace();
			parkerProfile = new AccountInfo();
		}

		((EditText)findViewById(R.id.pinTextBox)).setHint(Strings.get(R.string.cpw_create_hint_text));
		((EditText)findViewById(R.id.confirmPinTextBox)).setHint(Strings.get(R.string.cpw_confirm_pin_empty_text));
	}

	private void createProgressDialogs() {
	 
        this.synchroniseDialog = new ProgressDialog(this);
        synchroniseDialog.setMessage(Strings.get(R.string.cpw_synchronise_progress_message) + "...");
        synchroniseDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        synchroniseDialog.setCancelable(false);
        
        this.saveDialog = new ProgressDialog(this);
        saveDialog.setMessage(Strings.get(R.string.cpw_save_progress_message) + "...");
        saveDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        saveDialog.setCancelable(false);

	}
	
	/**
	 * Counts characters in the first box only, with no digit check: "1234" passes and "12345"
	 * fails. When it passes, it also moves focus to the confirmation box.
	 */
	final boolean isPinComplete()  {
		boolean isComplete;

		if (pinTextBox.getText().toString().length() == 4) {
			confirmPinTextBox.requestFocus();
			isComplete = true;
		} else {
			isComplete = false;
		}
		
		return isComplete;
	}
	
	private boolean pinsMatch() {
		// Compares the raw texts, so "1234" matches "1234" but not "1234 ".
		return pinTextBox.getText().toString().equals(confirmPinTextBox.getText().toString());
	}

	private void sendPinRequest(){
		
		new Thread(new PinSyncRunnable(this)).start();
	}
	
	private void sendSyncRequest() {
		new Thread(new PinSaveRequestRunnable(this)).start();	
	}
	
	private void submitPin() {
		saveDialog.show();
		
		// A stored phone id starts PinSaveRequestRunnable; without one, PinSyncRunnable runs.
		// saveDialog stays up until a handler hides it or the screen leaves.
		if(null != AppPrefs.getPhoneId(this)){
			sendSyncRequest();
		} else{
			sendPinRequest();
		}
	}
	
	private void sendSessionRequest () {
		new Thread(new PinSaveRunnable(this)).start();
	}
	
	void handleSyncResponse(ApiResponse response) {
		JSONObject json = response.body;
		int status;
		JSONObject twlData;
		
		if (json != null) {
			try {
				status = json.getInt("status");
				
				// On 200 the ids and PIN flag are stored and the session request is chained, with
				// saveDialog still showing through that second request.
				if (status == 200) {
					twlData = json.getJSONObject("data");
					
					String phone_id = twlData.getString("phoneid");
					String parker_id = twlData.getString("parkerid");
					
					AppPrefs.setPhoneId(this, phone_id);
					AppPrefs.setParkerId(this, parker_id);
					AppPrefs.setHasPin(this, true);
					
					sendSessionRequest();
				} else {
					hideSaveDialog();
					
		        	DialogUtils.showErrorDialog(this, new SyncErrorListener(this));
		        	
				}
			} catch(JSONException e) { 
				hideSaveDialog();

                DialogUtils.showErrorDialog(this, new SyncJsonErrorListener(this));
			}
		} else {
			
			hideSaveDialog();
			
       		DialogUtils.showErrorDialog(this, new SyncNetworkErrorListener(this));
		}
	}

	void handleSaveResponse(ApiResponse response) {
		JSONObject json = response.body;
		int status;
		
		if (json != null) {
			try {
				status = json.getInt("status");

				if(status == 200) {
					// The reset state is stored as the string "0", and reset mode is switched off
					// before the session request starts.
					AppPrefs.setPinResetState(this, "0");
					AppPrefs.setHasPin(this, true);
					AppState.setResetPinMode(false);
					sendSessionRequest();
				} else {
					hideSaveDialog();
					
		        	DialogUtils.showErrorDialog(this, new SavePinErrorListener(this));
				}
				
			} catch (JSONException e) {
				hideSaveDialog();
				
               	DialogUtils.showErrorDialog(this, new SavePinJsonErrorListener(this));
			}
		} else {
			hideSaveDialog();
			
       		DialogUtils.showErrorDialog(this, new PinSaveErrorListener(this));
		}
	}
	
	void handleCreateResponse(ApiResponse response) {
		JSONObject json = response.body;
		
		int status;
		
		if (json != null) {
			try {
				status = json.getInt("status");
				
				if (status == 200) {
					JSONObject data = (JSONObject) json.opt("data");
					
					// The session data string is stored as received; on this success path
					// saveDialog is not hidden before showSignupComplete.
					AppPrefs.setSessionData(this, data.getString("ppsessiondata"));

					showSignupComplete();
				} else {
					hideSaveDialog();
					
		        	DialogUtils.showErrorDialog(this, new SessionErrorListener(this));
				}
			} catch(JSONException e) { 
				hideSaveDialog();

               	DialogUtils.showErrorDialog(this, new SessionFailListener(this));
			}
		} else {
			hideSaveDialog();
			
       		DialogUtils.showErrorDialog(this, new SessionNetworkListener(this));
		}
	}
	
	private void showSignupComplete() {
		String title;
		String message;
		
		// Chooses the texts from AppState's current flag, not from resetMode.
		if (AppState.isResetPinMode()) {
			title = Strings.get(R.string.cpw_success_title);
			message = Strings.get(R.string.cpw_success_message);
		} else {
			title = Strings.get(R.string.cpw_account_created_title);
			message = Strings.get(R.string.cpw_account_created_message);
		}

		// Example: outside reset mode, with a white-label profile whose signup mode is 1,
		// ProfileActivity opens with the extra whitelabelsignupzonecash=1 and this screen
		// finishes; every other case shows the completion alert.
		boolean shouldTakeZoneCashProfile = !resetMode && parkerProfile.isWhiteLabel() && 1 == parkerProfile.getSignupMode();

		if (shouldTakeZoneCashProfile) {
			Bundle bundle = new Bundle();
			bundle.putInt("whitelabelsignupzonecash", 1);
			Intent goProfile = new Intent(this, ProfileActivity.class);
			goProfile.putExtras(bundle);
			startActivity(goProfile);
			finish();
		} else {
			View.OnClickListener listener = new SignupCompleteListener(this);
			DialogUtils.showAlert(this, title, message, false, listener);
		}

	}
	
	@Override
	public void clearDialogs() {
		// Only drops the references without dismissing; hideSaveDialog then skips a null
		// saveDialog.
		synchroniseDialog = null;
		saveDialog = null;
	}
}
