/*
 * Collects a payment card and, when the account asks for one, a billing address, then validates
 * the form and submits it in stages. submitCard hands the typed number to a background task.
 * handleCardLookupResponse turns a lookup reply into a card hash and type, which submitCardToken
 * sends with the form data to add the card, and handleTokenResponse routes the outcome. In the
 * zone cash signup flow, saving first asks for confirmation, and a successful add is followed by a
 * purchase whose result handleAuthResponse shows. Guest users start with a loading dialog whose
 * lookup reply handleCardLookup uses to set cardId and newCardOk. The activity result starts as
 * canceled and is set to OK only after the card has been added.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold the form widgets, the flow flags read from the launching intent, and the card data a
 * guest lookup returns; handleBack and the response handlers branch on those flags.
 */
public class PaymentActivity extends BaseActivity {

	private static final int CARD_PREFIX_LENGTH = 12;
	
	// Spinner adapters/lists
	//
	private Spinner monthSpinner;
	private Spinner yearSpinner;
	private ArrayAdapter<Integer> monthAdapter;
	private ArrayAdapter<Integer> yearAdapter;
	private Spinner stateSpinner;

	private ArrayAdapter<String> stateAdapter;
	private List<String> stateList;
	/**
	 * populateYears offers the current year plus this many following years, so a span of 10 gives
	 * 11 entries.
	 */
	private static final int YEAR_SPAN = 10;

	// Form elements
	//
	EditText cardNumberBox;
	private EditText nameOnCardBox;
	private EditText addressLine1Box;
	private EditText addressLine2Box;
	private EditText cityBox;
	private EditText zipCodeBox;
	
	// Form labels
	//
	private TextView nameOnCardLabel;
	private TextView addressLine1Label;
	private TextView cityLabel;
	private TextView zipCodeLabel;
	TextView pinResetText;
	private TextView cardNumberLabel;

	// Message labels
	//
	private TextView cardMessageText;

	// Layouts
	//
	private LinearLayout billingAddressLayout;
	private LinearLayout cardIconsLayout;

	// Progress
	//
	private ProgressDialog loadingDialog;
	private ProgressDialog savingDialog;

	// Dynamic content/data
	//
	private AccountInfo account;	
	
	private TextView headerText;
	
	/**
	 * These three are read only when the intent carries the zone cash signup key. Otherwise they
	 * stay 0 and are never used, because only the zone cash path reads them.
	 */
	private int offerId;
	private int buyAmountCents;
	private int rechargeAmountCents;
	
	Button saveButton;
	/**
	 * Set from the "cardId" extra or from a guest card lookup. When it is non-null, the default
	 * back path opens the card preview before finishing.
	 */
	String cardId = null;
	/**
	 * Written only by handleCardLookup, and it stays false when the lookup's field is null.
	 */
	boolean newCardOk = false;
		
	// Start Screen related variables
	//
	boolean isGuest = false;
	/**
	 * When true, both back and a successful add go to the payment methods screen. A successful add
	 * clears it first.
	 */
	boolean missingCardOnFile = false;
	
	// Zone cash related variables
	//
	private boolean zoneCashSignup = false;
	
	boolean ready = true;

	/**
	 * The flags are read from the extras before initViews runs, because initViews picks the
	 * header, the button text and the saving dialog from zoneCashSignup. For guests, the loading
	 * dialog is shown only after initViews has created it. Presetting the result to canceled means
	 * that leaving without a successful add reports canceled to the caller.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_payment);
		setupUI(findViewById(ViewIds.parent));
		
		isGuest = AppState.isGuestMode();
		
		Bundle extras = getIntent().getExtras();
		// The zone cash offer and amounts are read only under the signup key. Each one is optional
		// and stays 0 when absent.
		if (getIntent().getExtras() != null) {
			
			if(extras.containsKey("whitelabelsignupzonecash")) {
				zoneCashSignup = true;
				
				if(extras.containsKey("offerid")) {
					offerId = extras.getInt("offerid");
				}
				
				if(extras.containsKey("buyamountincents")) {
					buyAmountCents = extras.getInt("buyamountincents");
				}
				
				if(extras.containsKey("rechargeamountincents")) {
					rechargeAmountCents = extras.getInt("rechargeamountincents");
				}
			}
			
			if(extras.containsKey("cardId")) {
				String card = extras.getString("cardId");
				cardId = card;
			}
			
			if(extras.containsKey("missingCardOnFile")) {
				missingCardOnFile = extras.getBoolean("missingCardOnFile");
			}
		}
		
		// Perform the view initialization
		//
		initViews();
		
		// Look up the existing card for guest users
		//
		if (isGuest) showLoadingDialog();
		
		// Default to a cancelled result
		//
		setResult(RESULT_CANCELED);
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
	public void onBackPressedHook() {
	}
	
	/**
	 * The checks run in a fixed order of precedence. missingCardOnFile comes first, then guest
	 * (back to login), then zone cash (back to the purchase screen with the signup flag set to 1).
	 * Otherwise the activity finishes, opening the card preview first if a card id is known.
	 * handleCardLookup also calls this when a lookup does not succeed.
	 */
	@Override
	public void handleBack() {
		if(missingCardOnFile) {
			goToPaymentMethods();
		}else {
			if(isGuest){
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			}else if(zoneCashSignup) {
				Bundle b = new Bundle();
				b.putInt("whitelabelsignupzonecash", 1);
				
				Intent i = new Intent(this, ZoneCashPurchaseActivity.class);
				i.putExtras(b);
				startActivity(i);
				finish();
			}else{
				if(cardId != null) {
					startActivity(new Intent(this, CardPreviewActivity.class));
				}
				finish();
			}
		}
	}

	public void onSecurityGuaranteeClick(View view) {
		Intent intent = new Intent(this, SecurityActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The button is disabled before validation so a second tap cannot start a parallel submission.
	 * It is re-enabled here only when validation fails, because on success the submission and
	 * confirmation paths take over the button. Zone cash shows a confirmation whose listeners
	 * decide whether to continue; otherwise submitCard runs at once.
	 */
	public void onSaveButtonClick(View paramView) {
		saveButton.setEnabled(false);
		
		// Validate all fields
		//
		if (validateForm()) {
			// Zone cash top-up process
			//
			if(zoneCashSignup) {
				String message = Strings.format(StringIds.zcp_zone_cash_confirmation_message,
				DialogUtils.formatCents(buyAmountCents),
				DialogUtils.formatCents(buyAmountCents));
								
				ConfirmDialog confirm = new ConfirmDialog(this, 0, Strings.get(StringIds.zcp_zone_cash_confirmation_title), message, new ConfirmListener(this), new CancelListener(this));
				confirm.setPositiveButtonText(Strings.get(StringIds.yes));
				confirm.setNegativeButtonText(Strings.get(StringIds.no));
				confirm.show();
			}
			// Default card submission
			//
			else{
				submitCard();
			}
		}else {
			saveButton.setEnabled(true);
		}	
	}	

	/**
	 * Tapping the card number box clears the whole number rather than letting the user edit it in
	 * place.
	 */
	public void onCardNumberTextBoxClick(View paramView) {
		cardNumberBox.setText("");
	}

	/**
	 * The account is parsed first because the billing layout and the card icons depend on it. If
	 * the stored account JSON cannot be parsed, a blank AccountInfo is used so that later calls
	 * still have an object. The widgets are found before the watchers are attached and the
	 * spinners are filled.
	 */
	private void initViews() {
		try {
			JSONObject accountObj = new JSONObject(AppPrefs.getAccountJson(this));
			this.account = new AccountInfo(accountObj);
		}catch (Exception e) {
			e.printStackTrace();
			this.account = new AccountInfo(); // Create a blank account
		}
		
		pinResetText = (TextView)findViewById(ViewIds.pinResetText);
		pinResetText.setVisibility(View.GONE);
		
		// Setup the dialogs & handle the side menu
		//
		loadingDialog = DialogUtils.createProgressDialog(this, Strings.get(StringIds.loading) + "...");
		
		ImageView backImageView = (ImageView)this.findViewById(ViewIds.backImageView);
		// Guest mode hides the back arrow and leaves the side menu disabled. Signed-in users get
		// the arrow and a sliding menu that responds to touch.
		if(AppState.isGuestMode()) {
			backImageView.setVisibility(View.GONE);
		}else {
			backImageView.setVisibility(View.VISIBLE);
			menuEnabled = true;
			getSlidingMenu().setTouchModeAbove(1);
		}

		// Grab all UI elements
		//
		billingAddressLayout = (LinearLayout)findViewById(ViewIds.fullBillingAddressLayout);
		cardIconsLayout = (LinearLayout)findViewById(ViewIds.ccIcons);
		cardMessageText = (TextView)findViewById(ViewIds.ccTextMessage);
		cardNumberBox = (EditText)findViewById(ViewIds.cardNumberTextBox);
		monthSpinner = (Spinner)findViewById(ViewIds.monthSpinner);
		yearSpinner = (Spinner)findViewById(ViewIds.yearSpinner);
		nameOnCardBox = (EditText)findViewById(ViewIds.nameOnCardTextBox);
		addressLine1Box = (EditText)findViewById(ViewIds.addressLine1TextBox);
		addressLine2Box = (EditText)findViewById(ViewIds.addressLine2TextBox);
		cityBox = (EditText)findViewById(ViewIds.cityTextBox);
		stateSpinner = (Spinner)findViewById(ViewIds.stateSpinner);
		zipCodeBox = (EditText)findViewById(ViewIds.zipCodeTextBox);
		nameOnCardLabel = (TextView)findViewById(ViewIds.nameOnCardTextView);
		addressLine1Label = (TextView)findViewById(ViewIds.addressLine1TextView);
		cityLabel = (TextView)findViewById(ViewIds.cityTextView);
		zipCodeLabel = (TextView)findViewById(ViewIds.zipCodeTextView);
		cardNumberLabel = (TextView)findViewById(ViewIds.cardNumberTextView);
		nameOnCardBox.addTextChangedListener(formWatcher);
		addressLine1Box.addTextChangedListener(formWatcher);
		cityBox.addTextChangedListener(formWatcher);
		zipCodeBox.addTextChangedListener(formWatcher);	
		cardNumberBox.addTextChangedListener(formWatcher);	
		// The zip and card number boxes each carry two watchers. formWatcher recolors labels on
		// every edit, while zipWatcher and cardNumberWatcher add keyboard hiding and number
		// formatting.
		zipCodeBox.addTextChangedListener(zipWatcher);
		headerText = (TextView)findViewById(ViewIds.viewHeader);
		cardNumberBox.addTextChangedListener(cardNumberWatcher);

		// Populate our spinners
		//
		populateMonths();
		populateYears();
		populateStates();
		
		// Setup the dialogs and the save button
		//
		loadingDialog = DialogUtils.createProgressDialog(this, Strings.get(StringIds.loading) + "...");
		savingDialog = DialogUtils.createProgressDialog(this, Strings.get(StringIds.saving) + "...");
		saveButton = (Button)findViewById(ViewIds.saveCreditCardButton);
		saveButton.setEnabled(true);
		
		// String substitution
		// 
		headerText.setText(Strings.get(StringIds.cau_window_title));
		// Zone cash swaps in a saving dialog with a charging message, hides the back arrow even
		// for signed-in users, and relabels the save button.
		if(zoneCashSignup) {
			savingDialog = DialogUtils.createProgressDialog(this, Strings.get(StringIds.cau_charging_card));
			backImageView.setVisibility(View.GONE);
			headerText.setText(Strings.get(StringIds.cau_add_window_title));
			saveButton.setText(Strings.get(StringIds.cau_review_and_continue));
		}else {
			headerText.setText(Strings.get(StringIds.cau_window_title));
		}
		
		// Does this account need a billing address?
		//
		if (account.requiresBillingAddress()) {
			billingAddressLayout.setVisibility(View.VISIBLE);
		}else {
			billingAddressLayout.setVisibility(View.GONE);
		}
		
		// Setup our message
		
		if (this.account.getAcceptedCardTypes() != null) {
			// When the account lists accepted card types, the text message is hidden and the icon
			// row is emptied and rebuilt, so repeated calls do not stack icons.
			this.cardIconsLayout.setVisibility(View.VISIBLE);
			this.cardMessageText.setVisibility(View.GONE);
			this.cardIconsLayout.removeAllViews();
                    for(String cardType : this.account.getAcceptedCardTypes()) {
                      	ImageView iv = new ImageView(getApplicationContext());
                      	// Each icon is a square one seventh of the screen width in pixels; a
                      	// 1080-pixel-wide screen gives 154 by 154. Type names are matched ignoring
                      	// case. A type outside the four known names still adds an ImageView, with
                      	// no image set.
                      	int bounds = (getApplicationContext().getResources().getDisplayMetrics().widthPixels / 7);
                      	iv.setLayoutParams(new ViewGroup.LayoutParams(bounds, bounds));

					if(cardType.equalsIgnoreCase("visa")){
						iv.setImageResource(DrawableIds.card_visa);
					}else if(cardType.equalsIgnoreCase("discover")){
						iv.setImageResource(DrawableIds.card_discover);
					}else if(cardType.equalsIgnoreCase("mastercard")){
						iv.setImageResource(DrawableIds.card_mastercard);
					}else if(cardType.equalsIgnoreCase("AmericanExpress")){
						iv.setImageResource(DrawableIds.card_amex);
					}
					this.cardIconsLayout.addView(iv);
				}
			}
		else {
			this.cardIconsLayout.setVisibility(View.GONE);
			this.cardMessageText.setVisibility(View.VISIBLE);
		}
	}
	
	private void populateMonths() {
		// The months are Integers 1 to 12, so the selected item's toString is the plain month
		// number that validateForm and submitCardToken read.
		List<Integer> months = makeRange(1, 12);
		monthAdapter = new ArrayAdapter<Integer>(this, LayoutIds.spinner_row, ViewIds.spinnerRow, months);
		monthSpinner.setAdapter(monthAdapter);
	}
	
	private void populateYears() {
		// Date.getYear counts from 1900, hence the addition. For a current year Y, the spinner
		// offers Y through Y+10.
		int year = new Date().getYear() + 1900;
		List<Integer> years = makeRange(year, year + YEAR_SPAN);
		yearAdapter = new ArrayAdapter<Integer>(this, LayoutIds.spinner_row, ViewIds.spinnerRow, years);
		yearSpinner.setAdapter(yearAdapter);
	}
	
	private void populateStates() {
		String[] stateArray = { "AK", "AL", "AR", "AZ", "CA", "CO", "CT", "DE", 
				"FL", "GA", "HI", "IA", "ID", "IL", "IN", "KS", "KY", "LA", "MA", 
				"MD", "ME", "MI", "MN", "MO", "MS", "MT", "NC", "ND", "NE", "NH", 
				"NJ", "NM", "NV", "NY", "OH", "OK", "OR", "PA", "RI", "SC", "SD", 
				"TN", "TX", "UT", "VA", "VT", "WA", "WI", "WV", "WY" };
		
		// Arrays.asList returns a fixed-size list backed by the array. The selected two-letter
		// code is sent as the state even when no billing address is required.
		stateList = Arrays.asList(stateArray);
		stateAdapter = new ArrayAdapter<String>(this, LayoutIds.spinner_row, ViewIds.spinnerRow, stateList);
		stateSpinner.setAdapter(stateAdapter);
	}
	
	/**
	 * Both bounds are inclusive, so makeRange(1, 12) yields 12 values. A min greater than max
	 * yields an empty list.
	 */
	private List<Integer> makeRange(int min, int max) {
		List<Integer> range = new ArrayList<Integer>();

		for (int i = min; i <= max; i++) {
			range.add(i);
		}

		return range;
	}
	
	/**
	 * The checks form an else-if chain, so only the first failure is reported, in this order: card
	 * number, expiry, zip length, then the billing fields. The billing fields are checked
	 * together: each empty one turns its label to the error color, and a single toast covers them
	 * all. Returns true only when nothing failed.
	 */
	private boolean validateForm() {
		
		// Grab the form values
		//
		String cardNumber = cardNumberBox.getText().toString();

		String expMonth = monthSpinner.getSelectedItem().toString();
		String expYear = yearSpinner.getSelectedItem().toString();

		String nameOnCard = nameOnCardBox.getText().toString();
		String address1 = addressLine1Box.getText().toString();
		String city = cityBox.getText().toString();
		String zip = zipCodeBox.getText().toString();

		Calendar now = Calendar.getInstance();

		boolean isGoodToGo = true;
		
		if (!DialogUtils.isValidCardNumber(cardNumber)) {
			DialogUtils.showAlert(this, 
						Strings.get(StringIds.pa_invalid_card_title),
						Strings.get(StringIds.pa_invalid_card_error));
			isGoodToGo = false;
		}else if (Integer.parseInt(expYear) <= now.get(Calendar.YEAR) &&
				  Integer.parseInt(expMonth) < (now.get(Calendar.MONTH) + 1)) {
			// Calendar.MONTH is zero-based, hence the +1. The year spinner starts at the current
			// year, so the expiry fails only in the current year with an earlier month. For
			// example, month 3 fails when the current month is 5, while month 5 passes.
			DialogUtils.showToast(this, Strings.get(StringIds.pa_expiration_off), 0);
			isGoodToGo = false;
		}else if ( zip.length() < 5) {
			// Any zip shorter than five characters stops here, whether or not the account requires
			// a billing address.
			DialogUtils.showAlert(this, Strings.get(StringIds.pa_invalid_zip_title),
						Strings.get(StringIds.pa_zip_required));
			isGoodToGo = false;
		}else {

			// Check to see if the account requires more information
			//
			if (this.account.requiresBillingAddress()) {
			
				int incompleteCount = 0;

				if (nameOnCard.length() < 1) {
					nameOnCardLabel.setTextColor(getResources().getColor(ColorIds.label_color_error));
					incompleteCount++;
				}
				
				if (address1.length() < 1) {
					addressLine1Label.setTextColor(getResources().getColor(ColorIds.label_color_error));
					incompleteCount++;
				}
				
				if (city.length() < 1) {
					cityLabel.setTextColor(getResources().getColor(ColorIds.label_color_error));
					incompleteCount++;
				}
				
				if (zip.length() < 1) {
					zipCodeLabel.setTextColor(getResources().getColor(ColorIds.label_color_error));
					incompleteCount++;
				}

				if (incompleteCount != 0) {
					DialogUtils.showToast(this, Strings.get(StringIds.activity_payment_required_fields), 0);
					isGoodToGo = false;
				}						
			}
		}

		return isGoodToGo;
	}
	
	/**
	 * The saving dialog is shown on the calling thread. SubmitCardTask then runs on a new thread
	 * and receives the number as typed, dashes included.
	 */
	final void submitCard() {
		String cardNumber = cardNumberBox.getText().toString();
		savingDialog.show();
		new Thread(new SubmitCardTask(this, cardNumber)).start();
	}
	
	/**
	 * On status 200, "data" holds a JSON string rather than an object. It is parsed for cardhash
	 * and cardtype, which go straight to submitCardToken in the same call, so the saving dialog
	 * stays open. Any other status reads "reason": exactly "Invalid card" gives the invalid card
	 * alert, and anything else gives the generic error. A missing key lands in the JSONException
	 * branch.
	 */
	private void handleCardLookupResponse(ApiResponse response) {

		JSONObject jsonResponse = response.json;
		
		try {
			if (jsonResponse != null) {
				if (jsonResponse.getInt("status") == 200) {
					
					JSONObject cardproc = new JSONObject(jsonResponse.getString("data"));				
					submitCardToken(cardproc.getString("cardhash"), cardproc.getString("cardtype"));
				}else {
					
					String reason = jsonResponse.getString("reason");
					
					hideSavingDialog();
					
					if (reason.equals("Invalid card")) {
						DialogUtils.showAlert(this, Strings.get(StringIds.pa_invalid_card_title), Strings.get(StringIds.pa_invalid_card_error));
					}else {
						DialogUtils.showErrorDialog(this);
					}
					
					// Reset the save button
					//
					runOnUiThread(new CardErrorRunnable(this));
				}
			}else {
				hideSavingDialog();
				DialogUtils.showErrorDialog(this);
				runOnUiThread(new CardErrorRunnable(this));
			}
		} catch (JSONException e) {
			hideSavingDialog();
			DialogUtils.showErrorDialog(this);
			
			// Reset the save button
			//
			runOnUiThread(new CardExceptionRunnable(this));
		}	
	}

	/*
	 * Processes the second stage of the card entry process
	 */
	private void submitCardToken(String cardToken, String type) {
		
		// Grab all of the card data
		//
		String cardNumber = cardNumberBox.getText().toString();
		String expMonth = monthSpinner.getSelectedItem().toString();
		String expYear = yearSpinner.getSelectedItem().toString();
		// Strip the dashes, then keep the last four digits. For "4111-1111-1111-1111"
		// that is "4111111111111111", giving "1111".
		String lastFour = cardNumber.replace("-", "").substring(cardNumber.replace("-", "").length() - 4);
		String thisZipCode = zipCodeBox.getText().toString();
		String nameOnCard = nameOnCardBox.getText().toString(); 
		String address1 = addressLine1Box.getText().toString();
		String address2 = addressLine2Box.getText().toString();
		String city = cityBox.getText().toString();
		String state = stateSpinner.getSelectedItem().toString();

		// Try to charge the card
		//
		String deviceId = AppPrefs.getDeviceId(this);
		String appVersion = AppPrefs.getAppVersion(this);
		
		ApiResponse response = ApiClient.addCard(AppPrefs.getAuthToken(this), cardToken, expMonth, expYear, type, lastFour, thisZipCode,
											nameOnCard, address1, address2, city, state, isGuest, deviceId, appVersion);
		
		handleTokenResponse(response);
	}

	/**
	 * On status 200, the result is set to OK and the payment method flag is set before the flow
	 * branches into zone cash purchase, guest PIN creation or signed-in navigation. On any other
	 * status, the integer "errorcode" selects the alert text. A missing errorcode, like any other
	 * missing key, falls into the JSONException branch.
	 */
	private void handleTokenResponse(ApiResponse response) {
		JSONObject jsonResponse = response.json;
		
		if (jsonResponse != null) {
			try {
				JSONObject data;
				
				if (jsonResponse.getInt("status") == 200) {
					
					// Valid card - proceed w/ next phase
					//
					setResult(RESULT_OK);
					
					// Remember that a payment method is now on file
					//
					if (!AppState.hasPaymentMethod()) AppState.setHasPaymentMethod(true);
					
					// Purchase the zone cash with the new card
					//
					if(zoneCashSignup) {
						// The saving dialog stays open through the purchase call;
						// handleAuthResponse hides it once the reply arrives.
						handleAuthResponse(ApiClient.purchaseZoneCash(AppPrefs.getAuthToken(this),
							              String.valueOf(offerId),
							              buyAmountCents,
							              rechargeAmountCents,
							              AppPrefs.getDeviceId(this)));
						
					}
					else if (isGuest) {
						hideSavingDialog();
						
						goToCreatePin();
						DialogUtils.showToast(this, Strings.get(StringIds.pa_success_message), 0);
					}else {
						hideSavingDialog();
						if(missingCardOnFile) {
							missingCardOnFile = false;
							goToPaymentMethods();
						}else {
							// For signed-in users not in the missing-card flow, a return marker
							// equal to "PaymentActivity" is cleared and leads to payment methods.
							// With no marker set, the card preview opens.
							if(AppState.getReturnActivity() != null) {
								if(AppState.getReturnActivity().equals("PaymentActivity")) {
									AppState.setReturnActivity(null);
									goToPaymentMethods();
								}
							}else {
								setResult(RESULT_OK);
								goToCardPreview();
							}
						}
						DialogUtils.showToast(this, Strings.get(StringIds.pa_success_message), 0);
					}
				}else {
					data = jsonResponse;
					
					int error_code = data.getInt("errorcode");
					
					hideSavingDialog();
					
					if (error_code == 103) {
						
						// The card was rejected
						//
			           	DialogUtils.showAlert(this, 
			                		 Strings.get(StringIds.pa_invalid_card_title),
			                		 Strings.get(StringIds.pa_invalid_card_error));
					} else if (error_code == 205) {
						
						// Active session error
						//
		                DialogUtils.showAlert(this, 
		                		Strings.get(StringIds.pa_invalid_card_title),
		                		Strings.get(StringIds.pa_active_session_error));
						
					} else if (error_code == 104) {
						
						// Amex error
						//
		                DialogUtils.showAlert(this, 
		                		Strings.get(StringIds.pa_invalid_card_title),
		                		Strings.get(StringIds.pa_amex_error_message));
					} else {
						
						// Any other error
						// 
						DialogUtils.showErrorDialog(this);
					}
					
					// Reset the save button
					//
					runOnUiThread(new PaymentErrorRunnable(this));
				}
			} catch (JSONException e) {
				hideSavingDialog();
				DialogUtils.showErrorDialog(this);
				
				// Reset the save button
				//
				runOnUiThread(new PaymentExceptionRunnable(this));
			}
		}else {

			hideSavingDialog();
			DialogUtils.showErrorDialog(this);
			
			// Reset the save button
			//
			runOnUiThread(new PaymentNullRunnable(this));
		}
	}

	/**
	 * The saving dialog is hidden before the response is inspected, so it closes on every outcome.
	 * A null json makes getInt throw, and because the catch takes any Exception, that case also
	 * ends in the generic error dialog.
	 */
	protected void handleAuthResponse(ApiResponse response) {
		hideSavingDialog();
		JSONObject jsonResponse = response.json;
		
		try {
			
			// Successful purchase
			//
			if (jsonResponse.getInt("status") == 200) {	
				
				// Notify the user that the purchase succeeded
				//
				showPurchaseSuccess();
			}
			
			// Handle the error condition
			//
			else{
				DialogUtils.showAlert(this, 
						Strings.get(StringIds.pa_invalid_card_title),
						Strings.get(StringIds.csa_sp_auth_error));
				// Unlock the button, so the customer can resubmit later
				//
				runOnUiThread(new AuthErrorRunnable(this));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtils.showErrorDialog(this);
			
			// Unlock the button, so the customer can resubmit later
			//
			runOnUiThread(new AuthExceptionRunnable(this));
		}
	}

	private void showPurchaseSuccess() {
		
		// The purchased amount shown is buyAmountCents, formatted by DialogUtils.formatCents;
		// PurchaseDoneRunnable is handed to the alert as its action.
		DialogUtils.showAlertWithAction(this,  
						Strings.get(StringIds.zcp_zone_cash_purchased_title), 
						Strings.format(StringIds.zcp_zone_cash_purchased_message,
								  DialogUtils.formatCents(buyAmountCents)), true, new PurchaseDoneRunnable(this));
	}
	

	/*
	 * Navigation
	 */
	

	public void goToZones() {
		startActivity(new Intent(this, ZoneActivity.class));
		finish();
	}
	
	public void goToSession() {
		Intent intent = new Intent(this, SessionActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP makes an existing SessionActivity in the task come forward and
		// removes the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	public void goToPaymentMethods() {
		// Like the other navigation helpers, this one finishes this activity after starting the
		// target, so the form does not remain on the back stack.
		startActivity(new Intent(this, PaymentMethodActivity.class));
		finish();
	}

	public void goToCreatePin() {	
		startActivity(new Intent(this, CreatePinActivity.class));
		finish();
	}

	public void goToCardPreview() {
		startActivity(new Intent(this, CardPreviewActivity.class));
		finish();
	}

	/*
	 * Restores the label colors of filled-in billing fields
	 */
	final void updateLabelColors() {
		
		String zipCode = zipCodeBox.getText().toString();
		String nameOnCard = nameOnCardBox.getText().toString();
		String address1 = addressLine1Box.getText().toString();
		String city = cityBox.getText().toString();
		String ccNumber = cardNumberBox.getText().toString();

		// Labels are only ever restored to the normal color when their field is filled; empty
		// fields keep whatever color validateForm gave them. Nothing is recolored unless the
		// account requires a billing address, and that includes the card number label.
		if (account.requiresBillingAddress()) {
			if (nameOnCard.length() > 0) {
				nameOnCardLabel.setTextColor(getResources().getColor(ColorIds.label_color));
			}
			
			if (address1.length() > 0) {
				addressLine1Label.setTextColor(getResources().getColor(ColorIds.label_color));
			}

			if (city.length() > 0) {
				cityLabel.setTextColor(getResources().getColor(ColorIds.label_color));
			}

			if (zipCode.length() > 0) {
				zipCodeLabel.setTextColor(getResources().getColor(ColorIds.label_color));
			}

			if (ccNumber.length() > 0) {
				cardNumberLabel.setTextColor(getResources().getColor(ColorIds.label_color));
			}
		}
	}
	
	/**
	 * The keyboard is hidden once the zip holds exactly five characters that isNumeric accepts.
	 * "12345" hides it and "1234a" does not. Because isNumeric also allows a sign or a dot,
	 * "1.234" hides it too.
	 */
	final void checkZipCode() {
		int length = zipCodeBox.getText().length();
		AppLog.log("length of input = " + length);
		if (length == 5) {

			if (isNumeric(zipCodeBox.getText().toString())) {
				DialogUtils.hideKeyboard(this);
			}
		}
	}

	/*
	 * TextWatchers
	 */
	
	TextWatcher formWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {
			updateLabelColors();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	};
	
	/**
	 * onTextChanged records whether the edit removed more characters than it added.
	 * afterTextChanged then rebuilds the text from its digits. For example, backspacing the dash
	 * in "4111-1111-" leaves "4111-1111"; that reformats to "4111-1111-", and the trailing dash is
	 * dropped, so the deletion sticks.
	 */
	TextWatcher cardNumberWatcher = new TextWatcher() {

		private boolean deleting = false;

		@Override
		public void afterTextChanged(Editable s) {
			String numbers = digitsOnly(s);
			String formatted = formatCardNumber(numbers);
			if (deleting && formatted.endsWith("-") && !s.toString().endsWith("-")) {
				formatted = formatted.substring(0, formatted.length() - 1);
			}

			// The watcher is detached around setText because setText would otherwise fire
			// afterTextChanged again and recurse.
			cardNumberBox.removeTextChangedListener(this);
			cardNumberBox.setText(formatted);
			// The cursor always moves to the end, so an edit in the middle of the number is
			// reformatted but loses its cursor position.
			cardNumberBox.setSelection(formatted.length());
			cardNumberBox.addTextChangedListener(this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			deleting = before > count;
		}
	};


/*
 * ZipWatcher Listener
 */
	TextWatcher zipWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {
			checkZipCode();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/*
	 * Helpers
	 */
	
	public boolean isNumeric(String str) {
		// Matches an optional sign, optional digits, an optional single dot and then at least one
		// digit. "12345" and "-1.5" match; "12." and "" do not.
		return str.matches("[-+]?\\d*\\.?\\d+"); // match a decimal number
	}
	
	private String digitsOnly(CharSequence s) {
		return s.toString().replaceAll("[^0-9]", "");
	}
	
	/**
	 * A dash follows every fourth character, including the last complete group. "41111111" becomes
	 * "4111-1111-" and "411111" becomes "4111-11"; empty input gives "".
	 */
	private String formatCardNumber(CharSequence s) {
		
		String formatted = "";
		int index = 0;
		
		for (int i = 0; i < s.length(); i++) {
			formatted += s.charAt(i);

			index++;
			
			if (index == 4) {
				formatted += "-";
				index = 0;
			}
		}
		
		return formatted;
	}	
	
	public void onBackButtonClick(View view) {
		handleBack();
	}
	
	public void onPrivacyClick(View view) {
    	// The account's privacy URL is opened with ACTION_VIEW, so whichever installed app handles
    	// the link shows it.
    	startActivity(new Intent(
                "android.intent.action.VIEW", Uri.parse(account.getPrivacyUrl())));
	}
	
	/**
	 * The null check covers the state after clearDialogs. Exceptions from dismiss are swallowed so
	 * that hiding the dialog never interrupts response handling.
	 */
	private void hideSavingDialog() {
		try {
            if (savingDialog != null && savingDialog.isShowing()) {
            	savingDialog.dismiss();
            }
            
        } catch (Exception e) {}
	}
	
	private void showLoadingDialog() {
		// loadingDialog must already exist, which is why onCreate calls this only after initViews.
		// LoadingRunnable runs on a separate thread.
		loadingDialog.show();
		new Thread(new LoadingRunnable(this)).start();
	}

	final void hideLoadingDialog() {
		try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
            	loadingDialog.dismiss();
            }
        } catch (Exception e) {}
	}
	
	/**
	 * Here "data" is read as a JSON object, unlike the string in handleCardLookupResponse. A null
	 * cardid clears cardId. When newCardOk is false, "cardDetails" must be present or the
	 * JSONException branch runs, and its "tail" defaults to "" through optString. That branch
	 * leaves the loading dialog to ShowTailRunnable. A 404 and any other status both hide the
	 * dialog and go back.
	 */
	final void handleCardLookup(ApiResponse response) {
		
		JSONObject data = response.json;
		
		if (data != null) {
			try {
				
				int status = data.getInt("status");
				
				if (status == 200) {
					
					// Read the id of the card on file, if any
					//
					JSONObject jsonData = data.getJSONObject("data");
					cardId = jsonData.isNull("cardid") 
							? null : jsonData.getString("cardid");
					
					// Determine if a new card may be added
					//
					newCardOk = jsonData.isNull("newCardOk")
							? false : jsonData.getBoolean("newCardOk");
					
					// If the card is OK to add, the load is done, just hide
					// the loading dialog.
					//
					if (newCardOk) {
						hideLoadingDialog();
					}
					
					// Otherwise show the last digits of the card on file
					//
					else {
						JSONObject details = jsonData.getJSONObject("cardDetails");
						String currentCard = details.optString("tail");
						
						// Show the tail text
						//
						runOnUiThread(new ShowTailRunnable(this, currentCard));
					}
				} else if (status == 404) {
					
					// 404 means the information was not found
					//
					hideLoadingDialog();
					handleBack();
				} else {
					
					hideLoadingDialog();
					handleBack();
				}
			} catch (JSONException e) {
				hideLoadingDialog();
				DialogUtils.showErrorDialog(this);
			}
		} else {
			hideLoadingDialog();
			DialogUtils.showErrorDialog(this);
		}
	}
	
	@Override
    public void clearDialogs() {
		// Dropping both references turns the later hide calls into no-ops through their null
		// checks.
		loadingDialog = null;
		savingDialog = null;
	}
}
