/*
 * Lets the user choose how to pay for parking: zone cash, credit card or validation. onCreate
 * reads the optional extension extras from the intent, then initViews creates a ParkingSession,
 * disables all three buttons and calls updateButtonStates, which enables each method the account
 * allows. When the account is enabled, updateButtonStates also auto-selects the first available
 * method, which can launch another activity and finish this one before the user taps anything.
 * Zone cash and validation hand off to their own activities and forward the extension extras.
 * Credit card either starts a card payment through ParkingSession or, when extending, sends an
 * extension request on a worker thread. selectedPayment records the last choice so
 * onActivityResult can repeat it.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldavik.mobile.d.ApiResponse;
import com.veldavik.mobile.g.AccountInfo;
import com.veldavik.mobile.g.AppLog;
import com.veldavik.mobile.g.AppPrefs;
import com.veldavik.mobile.g.AppState;
import com.veldavik.mobile.g.DialogUtils;
import com.veldavik.mobile.g.ParkingSession;
import com.veldavik.mobile.g.Zone;
import com.veldavik.mobile.i18n.Strings;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodActivity extends BaseActivity {

	/**
	 * Values stored in selectedPayment; validation has no constant, so choosing validation leaves
	 * selectedPayment unchanged.
	 */
	private final static int ZONE_CASH_TYPE = 1;
	private final static int CC_TYPE = 2;
	
	private Zone parkerData;
	private ParkingSession parkingSession;
	/**
	 * Stays 0 until a zone cash or credit card handler runs; onActivityResult only replays those
	 * two choices.
	 */
	private int selectedPayment;
	private TextView zoneCashDescriptionText, ccDescriptionText, validationDescriptionView;
	private Button zoneCashButton, ccButton, validationButton;
	private TextView zoneCashDisabledText, ccDisabledText, validationDisabledText;
	
	/**
	 * The extension fields below are filled only when the intent carries "extendParking";
	 * otherwise they keep their defaults (0, false, null).
	 */
	private int amount;
	private boolean extending = false;
	private String zoneNumber;
	int duration, parkerEntryId;
	Date exitTime;
 	
	ProgressDialog progressDialog = null;
	
	@Override
	public void navigateBack() {
		// When extending, finishing returns to whatever launched this screen; otherwise the
		// duration screen is rebuilt with "navBack" set.
		if (extending) {
			finish();
		} else {
			Intent target = new Intent(this, DurationShortcutActivity.class);
			target.putExtra("navBack", true);
			startActivity(target);
			finish();
		}
	}

	@Override
	public void navigateForward() {}

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		AppLog.log("PaymentMethodActivity onCreate Called");
		
		setContentView(R.layout.activity_payment_method);
	    setupUI(findViewById(R.id.parent));
	    
	    Intent intent = getIntent();
	    // Only the presence of the key switches to extension mode; its value is never read.
	    if(intent.hasExtra("extendParking")) {
	    	extending = true;
	    	amount = intent.getIntExtra("amount", 0);
	    	duration = intent.getIntExtra("duration", 0);
	    	parkerEntryId = intent.getIntExtra("parkerentryid", 0);
	    	zoneNumber = intent.getStringExtra("zonenumber");
	    	// exitTime stays null unless the extra is present, and the handoff methods forward it
	    	// only when it is non-null.
	    	if (intent.hasExtra("exitTime")) {
	    		exitTime = new Date();
	    		exitTime.setTime(intent.getLongExtra("exitTime", -1));
	    	}
	    }
	    
	    initViews();
	    
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The session is created in initViews during onCreate, so it is re-registered on every
		// resume, including the first.
		if (parkingSession != null) {   
			parkingSession.register(this, this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void onHelpClick(View view) {
		
	}
	
	public void onBackButtonClick(View view) {
		this.navigateBack();
	}

	private void initViews() {
		// The session must exist before updateButtonStates, because auto-selection calls
		// canUseZoneCash and startCreditCard on it.
		parkingSession = new ParkingSession(this, this);
		parkerData = AppState.getInstance();
		
		zoneCashButton = (Button) findViewById(R.id.zoneCashButton);
		ccButton = (Button) findViewById(R.id.ccButton);
		validationButton = (Button) findViewById(R.id.validationButton);
		
		zoneCashDescriptionText = (TextView) findViewById(R.id.zoneCashDescriptionText);
		ccDescriptionText = (TextView) findViewById(R.id.ccDescriptionText);
		validationDescriptionView = (TextView) findViewById(R.id.validationDescriptionText);
		
		zoneCashDisabledText = (TextView) findViewById(R.id.zoneCashDisabledText);
		ccDisabledText = (TextView) findViewById(R.id.ccDisabledText);
		validationDisabledText = (TextView) findViewById(R.id.validationDisabledText);
		
		// Every button starts disabled with its "disabled" label hidden; updateButtonStates then
		// turns on only the methods the account allows.
		zoneCashButton.setEnabled(false);
		ccButton.setEnabled(false);
		validationButton.setEnabled(false);
		
		zoneCashDisabledText.setVisibility(View.GONE);
		ccDisabledText.setVisibility(View.GONE);
		validationDisabledText.setVisibility(View.GONE);
		
		// The dialog is shown and dismissed around a synchronous call on the UI thread, so it
		// exists only while updateButtonStates runs.
		progressDialog = DialogUtils.showProgress(this, Strings.get(StringRes.pma_extending) + "...");
		
		updateButtonStates();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		// Zone cash is shown only when the state holds at least one offer; a null or empty list
		// counts as no offers.
		boolean showOfferButtons = true;
		if(parkerData.getOffers() != null && parkerData.getOffers().size() > 0){
			showOfferButtons = true;
		}else {
			showOfferButtons = false;
		}
		
		showPaymentButtons(showOfferButtons);
		
		// These look up the same views as the fields above, only to set localized labels.
		Button zoneCash = (Button) findViewById(R.id.zoneCashButton);
		zoneCash.setText(Strings.get(StringRes.pma_zone_cash));
		
		Button credit = (Button) findViewById(R.id.ccButton);
		credit.setText(Strings.get(StringRes.pma_credit));
		
		Button validation = (Button) findViewById(R.id.validationButton);
		validation.setText(Strings.get(StringRes.pma_validation));
		
	}

	private void updateButtonStates() {
		
		// If the state holds no account, the stored account JSON is used instead. If parsing
		// fails, accountInfo stays null and all buttons stay disabled.
		AccountInfo accountInfo = parkerData.getAccount();		
		if (accountInfo == null) {
			JSONObject json;
			try {
				json = new JSONObject(AppPrefs.loadAccountJson(this));
				accountInfo = new AccountInfo(json);
			} catch (JSONException e) {
				e.printStackTrace();
				accountInfo = null;
			}			
		}
		if (accountInfo == null) {
			return;
		}
		
		// isEnabled gates only the auto-selection; the enabling code below runs for any parsed
		// account.
		if (accountInfo.isEnabled()) {
			// auto-select the first available payment method
			if (accountInfo.getZoneCashStatus() == 1) {
				onZoneCashButtonClick(getCurrentFocus());
			}
			else if (accountInfo.getCcStatus() == 1) {
				onCCButtonClick(getCurrentFocus());
			}
			else if (accountInfo.getValidationStatus() == 1) {
				onValidationButtonClick(getCurrentFocus());
			}

		}
		
		// enable buttons according to payment method availability
		if (accountInfo.getZoneCashStatus() == 1) {
			zoneCashButton.setEnabled(true);
			zoneCashButton.setTextColor(getResources().getColor(ColorIds.button_text_color));
		} else {
			zoneCashDisabledText.setVisibility(View.VISIBLE);
			zoneCashDescriptionText.setVisibility(View.GONE);
			zoneCashButton.setTextColor(getResources().getColor(ColorIds.button_text_color_disabled));			
		}
		
		if (accountInfo.getCcStatus() == 1) {
			// If card was auto-selected above, onCCButtonClick has already set selectedPayment to
			// CC_TYPE, so this keeps the button disabled to block a second submission. Example:
			// zone cash status 0 and card status 1 leave ccButton disabled with normal text
			// colour.
			ccButton.setEnabled(selectedPayment != CC_TYPE);
			ccButton.setTextColor(getResources().getColor(ColorIds.button_text_color));
		} else {
			
			ccDisabledText.setVisibility(View.VISIBLE);
			ccDescriptionText.setVisibility(View.GONE); 
			ccButton.setTextColor(getResources().getColor(ColorIds.button_text_color_disabled));	
			
		}
		
		if (accountInfo.getValidationStatus() == 1) {
			validationButton.setEnabled(true);
			validationButton.setTextColor(getResources().getColor(ColorIds.button_text_color));
		} else {
			validationDisabledText.setVisibility(View.VISIBLE);
			validationDescriptionView.setVisibility(View.GONE);
			validationButton.setTextColor(getResources().getColor(ColorIds.button_text_color_disabled));			
		}
		
	}

	/**
	 * The card button is always made visible; zone cash is made visible only with offers. The else
	 * branch leaves zone cash as the layout defines it, and validation visibility is not touched
	 * here.
	 */
	private void showPaymentButtons(boolean showOfferButtons) {
		
		if (showOfferButtons) {
			zoneCashButton.setVisibility(View.VISIBLE);
			ccButton.setVisibility(View.VISIBLE);
		} else {
			ccButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The choice is recorded even when the session refuses zone cash, in which case nothing else
	 * happens and this screen stays open.
	 */
	public void onZoneCashButtonClick(View view) {
		selectedPayment = ZONE_CASH_TYPE;
		AppState.setPendingPayment(null);
		if (parkingSession.canUseZoneCash()) {
			Intent intent = new Intent(this, ZoneCashActivity.class);
			if (extending) {
				intent.putExtra("extendParking", true);
				intent.putExtra("amount", amount);
				intent.putExtra("duration", duration);
				intent.putExtra("parkerentryid", parkerEntryId);
				intent.putExtra("zonenumber", zoneNumber);
				if (exitTime != null) {
					intent.putExtra("exitTime", exitTime.getTime());
				}
			}
			startActivity(intent);
			finish();
		}
	}

	public void onCCButtonClick(View view) {
		
		// The button is disabled before the session call so repeated taps cannot start a second
		// payment.
		ccButton.setEnabled(false);
		parkingSession.startCreditCard(ccButton);
		selectedPayment = CC_TYPE;
		
		if (!extending) {
			AppState.setPendingBillingType("1");
			AppState.setPendingPayment(null);
			parkingSession.startCreditCardPayment();
		} else {
			// When extending, no pending billing type or payment is set here; the request is built
			// from the extension extras.
			sendExtendRequest();
		}

	}
	
	@SuppressLint("SimpleDateFormat")
	private void sendExtendRequest() {
		
		// Builds a one-entry payment list: billing type "1", the amount in cents as a string
		// (amount 250 becomes "250"), and offer "0".
		JSONArray arrayPayment = new JSONArray();
		JSONObject obj = new JSONObject();
		
		try  {
			obj.put("billingtypeid", "1");
			obj.put("amountincents", "" + amount);
			obj.put("offerid", "0");
			arrayPayment.put(obj);
		}
		catch(Exception e)
		{
		}
	
		AppLog.log("---->"+arrayPayment);
		
		// ExtendParkingTask runs on a new thread that keeps a reference to this activity.
		Thread thread = new Thread(new ExtendParkingTask(this, arrayPayment));
		thread.start();
		
	}

	/**
	 * Wraps the response in ExtendResponseHandler and runs it on the UI thread, so this may be
	 * called from the worker thread.
	 */
	private void handleExtendResponse(final ApiResponse data) {
		runOnUiThread(new ExtendResponseHandler(this, data));	
	}
	
	/**
	 * Package-private so helper classes in this package can show the error dialog with an
	 * ExtendErrorListener bound to this activity.
	 */
	final void showExtendError() {
		DialogUtils.showConfirm(this, Strings.get(StringRes.zco_extend_error), Strings.get(StringRes.zco_extend_error_message), true, new ExtendErrorListener(
				this));
	}


	public void onValidationButtonClick(View view) {
		// Billing type "3" is set before starting the validation screen; "billingtypevalidation"
		// is sent in every case, not only when extending.
		AppState.setPendingBillingType("3");
		Intent validateIntent = new Intent(this, ValidationActivity.class);
		if (extending) {
			validateIntent.putExtra("extendParking", true);
			validateIntent.putExtra("amount", amount);
			validateIntent.putExtra("duration", duration);
			validateIntent.putExtra("parkerentryid", parkerEntryId);
			validateIntent.putExtra("zonenumber", zoneNumber);
			if (exitTime != null) {
				validateIntent.putExtra("exitTime", exitTime.getTime());
			}
		}
		
		validateIntent.putExtra("billingtypevalidation", true);
		startActivity(validateIntent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		AppLog.log("why would on activity result do this??");
		
		// Only request code 112 with RESULT_OK repeats the last zone cash or card choice; the null
		// view is ignored by both handlers.
		if (requestCode == 112 && resultCode == RESULT_OK) {
			
			switch (selectedPayment) {
			case ZONE_CASH_TYPE:
				this.onZoneCashButtonClick(null);
				break;
			case CC_TYPE:
				this.onCCButtonClick(null);
				break;
			}	
			
		}
		
	}

	@Override
	public void releaseDialogs() {
		// Only drops the reference; the dialog is not dismissed here.
		progressDialog = null;
	}

}
