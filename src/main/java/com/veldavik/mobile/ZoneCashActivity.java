/*
 * Shows the parker offers the user already holds and any new zone cash offers for the current
 * zone, then turns the offers the user picks into payments for starting or extending a parking
 * session. onCreate calls initViews, which reads the zone and session from AppState, shows a
 * loading dialog and starts a worker thread for the load. Checking an offer recomputes the
 * selected total. refreshBillingState may then request a rate, and updateRateAmount splits that
 * rate into payments on parkingSession. Every network request runs on its own new Thread, and each
 * response is passed back through runOnUiThread before any view is touched.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.api.ApiClient;
import com.veldavik.mobile.api.ApiResponse;
import com.veldavik.mobile.common.AccountInfo;
import com.veldavik.mobile.common.AppLog;
import com.veldavik.mobile.common.AppPrefs;
import com.veldavik.mobile.common.AppState;
import com.veldavik.mobile.common.ConfirmDialog;
import com.veldavik.mobile.common.DialogUtils;
import com.veldavik.mobile.common.ParkerOffer;
import com.veldavik.mobile.common.ParkingSession;
import com.veldavik.mobile.common.Zone;
import com.veldavik.mobile.common.ZoneCashOffer;
import com.veldavik.mobile.offers.OfferRenderer;
import com.veldavik.mobile.offers.ZoneCashCallbacks;
import com.veldavik.mobile.i18n.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements ZoneCashCallbacks and passes itself to OfferRenderer.renderOffer, so the rendered
 * offer rows report check, buy, re-up and auto-recharge actions back to this activity.
 */
public class ZoneCashActivity extends BaseActivity implements ZoneCashCallbacks {

	private LinearLayout currentOffersView;
	private LinearLayout newOffersView;
	private ScrollView zoneCashScroll;
	TextView currentOffersDesc;
	private TextView newOffersDesc;
	private TextView headerText;
	private TextView rateDesc;
	Button startParkingButton;

	/**
	 * Built when the field is initialised, and attached again in every onResume.
	 */
	OfferRenderer offerRenderer = new OfferRenderer(this);

	/**
	 * Offers the user already holds, drawn into currentOffersView; showZoneCashOffers asks for a
	 * rate straight away only when there is exactly one.
	 */
	ArrayList<ParkerOffer> parkerOffers = new ArrayList<ParkerOffer>();
	/**
	 * Kept in the order the user checked the offers, which decides how updateRateAmount spreads
	 * the fee over them; unchecking removes the entry through ArrayList.remove(Object).
	 */
	ArrayList<ParkerOffer> selectedOffers = new ArrayList<ParkerOffer>();

	/**
	 * Passed to parkingSession.startSession for a new session; a parkingMode of 1 makes
	 * confirmZoneCashParking ask for confirmation instead of extending.
	 */
	String zoneId = "";
	int parkingMode = 0;
	Date endTime;
	/**
	 * When this is above zero, the extend confirmation shows it and ignores endTime.
	 */
	int durationMinutes;
	/**
	 * Set in onCreate from the intent extra; it chooses between extending and starting a session
	 * in startParking, and where goBack leads.
	 */
	private boolean extending = false;

	int maxDurationMinutes;

	private ProgressDialog loadingDialog;
	ProgressDialog rateDialog;
	ProgressDialog savingDialog;
	ProgressDialog extendingDialog;
	ProgressDialog updatingDialog;

	private FrameLayout swipeOverlay;

	Zone userAccount;
	private Date referenceTime;
	List<ZoneCashOffer> zoneCashOffers;
	ParkingSession parkingSession;

	private int extendAmountCents;

	/**
	 * Sum in cents of the fees of all selected offers, rebuilt from zero on every check change and
	 * compared with the rate in updateRateAmount.
	 */
	int selectedOffersFee;
	/**
	 * True when any selected offer auto-recharges; this sends updateRateAmount past the
	 * insufficient-funds branch even when selectedOffersFee is below the rate.
	 */
	boolean selectedOfferAutoRecharges;

	int pendingCount = 0;

	View.OnClickListener buyOfferClickListener = new BuyOfferClickListener(this);

	Runnable rateRunnable = new RateRunnable(this);

	Runnable saveOfferRunnable = new SaveOfferRunnable(this);
	String accountNumber;
	private String lastOfferId;
	private AccountInfo operatorSettings;
	private Button buyOfferButton;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash);
        setupUI(findViewById(R.id.parent));
        // PaymentMethodActivity passes "extendParking" when this screen extends a session.
        extending = getIntent().hasExtra("extendParking");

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
	public void onResume() {
		super.onResume();
		
		// Guards against parkingSession being null; initViews is what creates it.
		if (parkingSession != null)       
			parkingSession.setCallbacks(this, this);
		
		offerRenderer.attach(this);
	}
	
	@Override
	public void goBack() {
		if (!extending) {
			Intent intent = new Intent(this, DurationShortcutActivity.class);
			intent.putExtra("navBack", true);
			startActivity(intent);
			finish();
		} else {
			finish();
		}
	}

	public void onBackButtonClick(View v) {
		goBack();
	}	
	
	public void onHelpClick(View v) {
		swipeOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the view that was clicked, which is the overlay shown by onHelpClick.
	 */
	public void onOverlayClicked(View v) {
		AppLog.log("overlay clicked");
		v.setVisibility(View.GONE);
	}
	
	
	@Override
	public void onSessionEnd() {
		
	}	
	
	/**
	 * Order matters here: the session and every progress dialog exist before loadingDialog is
	 * shown and the background load starts. The load then runs while the rest of the setup
	 * finishes.
	 */
	private void initViews() {
		
		parkingSession = new ParkingSession(this, this);

		headerText = (TextView) findViewById(R.id.viewHeader);
		currentOffersView = (LinearLayout) findViewById(R.id.currentOffersView);
		newOffersView = (LinearLayout) findViewById(R.id.newOffersView);
		zoneCashScroll = (ScrollView) findViewById(R.id.zoneCashScroll);
		currentOffersDesc = (TextView) findViewById(R.id.currentOffersDesc);
		newOffersDesc = (TextView) findViewById(R.id.newOffersDesc);
		rateDesc = (TextView) findViewById(R.id.rateDesc);

		startParkingButton = (Button) findViewById(R.id.buttonStartParking);
		startParkingButton.setText(Strings.get(StringRes.csa_confirm_start_parking));
		
		swipeOverlay = (FrameLayout) findViewById(R.id.swipe_overlay);
		
		Typeface font = DialogUtils.regularTypeface(getApplicationContext());

		TextView overlayText = (TextView) findViewById(R.id.overlay_text);
		overlayText.setTypeface(font);

		loadingDialog = DialogUtils.createProgressDialog(this, Strings.get(StringRes.zco_loading));

		rateDialog = DialogUtils.createProgressDialog(this, Strings.get(StringRes.dpa_retrieve_rate));

		savingDialog = DialogUtils.createProgressDialog(this, Strings.get(StringRes.zco_saving_offer));
		
		AppState.setScreenId("2");
		
		extendingDialog = DialogUtils.createProgressDialog(this, Strings.get(StringRes.pma_extending) + "...");
		updatingDialog = DialogUtils.createProgressDialog(this, Strings.get(StringRes.zco_updating) + "...");

		// Stays hidden until showNewOffers or updateRateAmount has content to show.
		zoneCashScroll.setVisibility(View.GONE);
		
		// Hidden until updateRateAmount produces rate text or an offer is checked again.
		rateDesc.setVisibility(View.GONE);
		
		userAccount = AppState.getZone();
    	parkingSession.setSessionId(AppState.getSessionId());
    	referenceTime = AppState.getReferenceTime();

		this.loadingDialog.show();

		startBackgroundLoad();
		
		accountNumber = Integer.toString(userAccount.getId());
		
		loadOperatorSettings();
				
		buyOfferButton = (Button) findViewById(R.id.offerBuy1);
		buyOfferButton.setOnClickListener(this.buyOfferClickListener);
	}

	/**
	 * Uses the settings attached to the zone if it has any, or else parses the JSON saved in
	 * preferences; if parsing fails, the stack trace is printed and operatorSettings stays null.
	 */
	private void loadOperatorSettings() {
		if (userAccount.getOperatorSettings() != null) {
			operatorSettings = userAccount.getOperatorSettings();
		} else {
			String operatorSett = AppPrefs.getOperatorSettings(this);
			JSONObject operatorSettingsJSON;
			try {
				operatorSettingsJSON = new JSONObject(operatorSett);
				operatorSettings = new AccountInfo(operatorSettingsJSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
	}

	final void startBackgroundLoad() {
        Runnable loadRunnable = new BackgroundLoadRunnable(this);				
        
        // The load runs on a plain new thread, not the UI thread.
        new Thread(loadRunnable).start();					
	}

	// load from server
	protected void loadZoneCashOffers() {
		
		// A blocking network call, so it must run off the UI thread; the account id is sent as a
		// decimal string.
		ApiResponse response = ApiClient.fetchZoneCashOffers(AppPrefs.getAuthToken(this), Integer.toString(this.userAccount.getId()), AppPrefs.getDeviceId(this));
		
		onOffersLoaded(response);		
		
	}

	protected void onOffersLoaded(ApiResponse response) {

		// Posts to the UI thread because handling the result touches views.
		runOnUiThread(new OffersLoadedRunnable(this, response));
	}

	/**
	 * With exactly one existing offer, the rate is fetched at once without the rate dialog.
	 * Otherwise, if the zone has any zone cash offers, they are shown. With two or more existing
	 * offers and no zone cash offers, this method shows nothing.
	 */
	protected void showZoneCashOffers() {
		AppLog.log(">>>showZoneCashOffers");
		if (this.parkerOffers.size() == 1) {
			AppLog.log("ParkerOffers = 1");
			this.fetchRate(false);
		}
		else if (this.userAccount.getZoneCashOffers() != null && this.userAccount.getZoneCashOffers().size() > 0) {
			AppLog.log("zoneCashOffers = 1");
			showNewOffers(this.userAccount.getZoneCashOffers());
		}		
		
	}

	/**
	 * Only the first offer in the list is drawn, into fixed views, so the caller must pass a
	 * non-empty list; showZoneCashOffers checks the size first.
	 */
	private void showNewOffers(List<ZoneCashOffer> zoneCashOffers) {
		
		AppLog.log("hello");
		this.zoneCashOffers = zoneCashOffers;

		// show offer 1
			  
			ZoneCashOffer offer = zoneCashOffers.get(0);
			
			AppLog.log(offer.getDescription());
			AppLog.log(offer.getDetail());
	
			
			Typeface font;
			font = DialogUtils.boldTypeface(getApplicationContext());
			
			TextView newOfferDesc = (TextView) findViewById(R.id.newOfferDesc1);
			newOfferDesc.setText(offer.getDescription());
			newOfferDesc.setTypeface(font);
			
			TextView newOfferDesc1 = (TextView) findViewById(R.id.newOfferDescDetail1);
			newOfferDesc1.setText(offer.getDetail());

			this.newOffersView.setVisibility(View.VISIBLE);

			this.zoneCashScroll.setVisibility(View.VISIBLE);
	}

	private void fetchRate(Boolean loading) {
		
		AppLog.log("getRate(showLoading) = " + loading);
		// The id of the first existing offer is sent as the zone argument, so parkerOffers must
		// not be empty here.
		String zoneToUse = this.parkerOffers.get(0).getOfferId();
		// A session with a set duration is priced by that duration; with duration 0, it is priced
		// up to referenceTime.
		if (this.parkingSession.getDurationMinutes() != 0) {
			fetchRateForZone(zoneToUse, this.parkingSession.getDurationMinutes(), false);
		} else {
			fetchRateAtTime(zoneToUse, this.referenceTime, false);
		}
		// The loading argument only decides whether the rate dialog is shown, and it is shown
		// after the request thread has started.
		if (loading) this.rateDialog.show();
	}
	
	@Override
	public void onExistingOfferChecked(View view, ParkerOffer offer) {		
		AppLog.log("existing offer checked");
		Boolean checked = ((CheckBox) view).isChecked();
		offer.setChecked(checked);
		
		if (checked) {
			this.selectedOffers.add(offer);
		} else {
			this.selectedOffers.remove(offer);
		}

		this.selectedOffersFee = 0;
		AppLog.log("----->>249 selectedOffersFee: " + selectedOffersFee);
		this.selectedOfferAutoRecharges = false;
		if (this.selectedOffers.size() > 0) {
			for (ParkerOffer offer1: selectedOffers) {
				this.selectedOffersFee = this.selectedOffersFee + Integer.parseInt(offer1.getFeeCents());
				AppLog.log("----->>253 selectedOffersFee: " + selectedOffersFee);
				if (offer1.isAutoRecharge()) this.selectedOfferAutoRecharges = true;
			}
			// Start Parking is enabled only while at least one offer is checked.
			startParkingButton.setEnabled(true);
			startParkingButton.setTextColor(getResources().getColor(R.color.button_text_color));
		} else {
			this.rateDesc.setVisibility(View.GONE);
			startParkingButton.setEnabled(false);
			startParkingButton.setTextColor(getResources().getColor(R.color.button_text_color_disabled));
		}
		refreshBillingState();
	}
	
	/**
	 * With card billing set to 1, a rate is fetched only when something is selected; with nothing
	 * selected, every offer is only redrawn as selected. Without card billing, the offers are
	 * redrawn and a rate is always fetched.
	 */
	private void refreshBillingState(){
			AppLog.log("selectedOffers.size() = " + selectedOffers.size());
			AppLog.log("operatorSettings.isCardBillingEnabled() = " + operatorSettings.isCardBillingEnabled());
			if ((operatorSettings.isCardBillingEnabled() == 1 )) {
				if (selectedOffers.size() == 0) {
					this.renderExistingOffers(true);
				} else {
					this.fetchRate(true);
				}
			} else {
				this.renderExistingOffers(true);
	
				this.fetchRate(true);
			}
	}

	/**
	 * The container is cleared first so that redrawing never duplicates rows; when sameState is
	 * true, every offer is marked selected before it is drawn.
	 */
	private void renderExistingOffers(Boolean sameState) {
		this.currentOffersView.removeAllViews();
		AppLog.log("selectedOffers.size() = " + selectedOffers.size());
		for (ParkerOffer offer : this.parkerOffers) {
			
			if (sameState) {
				offer.setSelected(true);
			} 

			offerRenderer.renderOffer(this.currentOffersView, offer, this);
		}
	}

	@Override
	public void onReupOfferClick(View view, ParkerOffer offer) {
		String offerId = offer.getOfferId();
		String title = Strings.get(StringRes.zcp_reup_offer_title);
		// The re-up fee and amount arrive as cent strings and are parsed and formatted as currency
		// for the confirm text.
		String reupFee = DialogUtils.formatCurrency(Integer.parseInt((offer.getReupFeeCents())));
		String reupBal = DialogUtils.formatCurrency(Integer.parseInt((offer.getReupAmountCents())));
		DialogUtils.showConfirmDialog(this, title, 
				Strings.get(StringRes.zco_reup_confirm, reupFee, reupBal), true, 
				new ReupConfirmListener(this, offerId), null);	
	}
	@Override
	public void onBuyOfferClick(View view, ZoneCashOffer offer) {
		String offerId = offer.getOfferId();
		String title = Strings.get(StringRes.zcp_offerbuy_title);
		String reupFee = DialogUtils.formatCurrency(Integer.parseInt((offer.getPriceCents())));
		String reupBal = DialogUtils.formatCurrency(Integer.parseInt((offer.getRechargeCents())));
		DialogUtils.showConfirmDialog(this, title, 
				Strings.get(StringRes.zco_buy_confirm, reupFee, reupBal), true, 
				new BuyConfirmListener(this, offerId), null);	
	}

	@Override
	public void onOfferAutoRechargeChanged(View view, ParkerOffer offer,
			int mode) {
		
		// The request is sent only for a real change. A non-zero mode must differ from the offer's
		// current mode, and mode 0 is sent only while the offer still auto-recharges. For example,
		// current mode 2 with new mode 2 does nothing, and mode 0 on an offer that does not
		// auto-recharge does nothing.
		String offerId = offer.getOfferId();
		
		// if mode has not changed and we're not trying to turn off autoRecharge, then nothing to do here.
		if ((offer.getRechargeMode() != mode && mode != 0) || (mode == 0 && offer.isAutoRecharge() == true)) {
			
			// address is "0" for turning auto-recharge off and "1" for any other mode.
			String address = mode == 0 ? "0" : "1";

			String authToken = AppPrefs.getAuthToken(this);

			Thread autoRechargeThread;
			
			if (mode == 0) {
				autoRechargeThread = new Thread(new AutoRechargeOffRunnable(this, authToken, offerId, address));
			} else {
				autoRechargeThread = new Thread(new AutoRechargeOnRunnable(this, authToken, offerId, address, mode));
			}
			
			// The dialog is shown before the thread starts, so it is up for the whole request.
			this.updatingDialog.show();
			autoRechargeThread.start();
		}
		
	}	

	// save response
	
	protected void onPurchaseResponse(ApiResponse response) {

		// Moves the purchase result onto the UI thread.
		runOnUiThread(new PurchaseResponseRunnable(this, response));
	}	

	private void startPurchase(String offerId) {
		
		// Shown before the worker thread starts the purchase request.
		savingDialog.show();
		
        Runnable purchaseRunnable = new PurchaseRunnable(this, offerId);				
        
        new Thread(purchaseRunnable).start();					
	}

	final void onStartParkingResponse(ApiResponse response) {
		runOnUiThread(new StartParkingResponseRunnable(this, response));
	}

	public void onStartParkingButtonClick(View v) {
		startParking();
	}

	public void startParking() {
		// make sure there is at least one offer selected
		Boolean offersSelected = true;
		// With nothing selected, a toast is shown and nothing else happens.
		if (this.selectedOffers == null || this.selectedOffers.size() == 0) {
			offersSelected = false;
			DialogUtils.showToast(this, Strings.get(StringRes.pma_select_offer_before_parking), Toast.LENGTH_SHORT);
		}
		
		if (offersSelected) {
			if (!extending) {
				// use new session id for new session only
				AppState.setSessionId(this.parkingSession.getSessionId().toString());
				this.parkingSession.startSession(zoneId, parkingMode);
			} else {				
				showExtendConfirmation();
			}
			
		}
	}
		
	/***** private business logic methods *****/
	
	private void showExtendConfirmation() {
		
	
		// Builds the confirmation text. A positive durationMinutes is shown as a duration,
		// converted to seconds (90 minutes becomes 5400). Otherwise a set endTime is shown with a
		// fixed US-locale pattern, and if neither is set the duration line is left out. The amount
		// line is always added.
		String text = "";
		
		if (this.durationMinutes > 0) {
			text += Strings.get(StringRes.sw_duration_confirmation) + " " + formatDuration(durationMinutes * 60, true) + "\n";
		} else if (durationMinutes == 0 && endTime != null) {
			SimpleDateFormat df = new SimpleDateFormat("EEE, MMM dd, h:mm a", Locale.US);
			String formattedDate = df.format(endTime);

			text += Strings.get(StringRes.sw_duration_confirmation) + " " + formattedDate + "\n";				
		}
		
		
		text += Strings.get(StringRes.zco_extend_amount) + " " + DialogUtils.formatCurrency(extendAmountCents) +"\n";
		
		ConfirmDialog confirm = new ConfirmDialog(this, 0, Strings.get(StringRes.sw_extend_parking_confirmation),
				text, new ExtendConfirmListener(this), new ExtendCancelListener(this));
		confirm.setPositiveText(Strings.get(StringRes.yes));
		confirm.setNegativeText(Strings.get(StringRes.no));
		confirm.show();		
	
	}

	/**
	 * parkingMode 1 asks for confirmation in a dialog that cannot be dismissed by cancelling; any
	 * other mode goes straight to the extend request with the current session id.
	 */
	final void confirmZoneCashParking() {

	    if (parkingMode == 1) {
	    	
			ConfirmDialog confirm = new ConfirmDialog(this, 0, Strings.get(StringRes.zcp_zone_cash_confirmation_title),
					Strings.get(StringRes.zcp_zone_cash_parking_confirmation_message), new ZoneCashConfirmListener(this), new ZoneCashCancelListener(this));
			confirm.setPositiveText(Strings.get(StringRes.yes));
			confirm.show();
			confirm.setCancelable(false);
			
		} else {
			startExtendRequest(this.parkingSession.getSessionId().toString());
		}
		
	}	

	private String formatDuration(int seconds, boolean singleLine) {
		return DialogUtils.formatDurationText(this, seconds, true);
	}
	
	@SuppressLint("SimpleDateFormat")
	private void startExtendRequest(String sessionId) {
	
		extendingDialog.show();
		
        Runnable runnable = new ExtendRequestRunnable(this, sessionId);				
        
        new Thread(runnable).start();					
	}

	/**
	 * Moves the extend result onto the UI thread.
	 */
	final void onExtendResponse(ApiResponse response) {
		runOnUiThread(new ExtendResponseRunnable(this, response));
	}

	final void showExtendError() {
		// Shows a dialog with the extend error title and message; ExtendErrorListener handles the
		// user's answer.
		DialogUtils.showConfirmDialog(this, Strings.get(StringRes.zco_extend_error), 
				Strings.get(StringRes.zco_extend_error_message), true, 
				new ExtendErrorListener(this));
	}
	
	// get parking rate
	
	private void fetchRateForZone(String zoneId, int userDefinedDuration, Boolean loading) {
		// Each request gets its own formatter, since SimpleDateFormat is not thread-safe and the
		// runnable uses it on another thread.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Runnable rateRunnable = new FetchRateForZoneRunnable(this, df, userDefinedDuration, zoneId);
		new Thread(rateRunnable).start();	
	}
	

	private void fetchRateAtTime(String zoneId, Date endTime, Boolean loading) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
        Runnable rateRunnable = new FetchRateAtTimeRunnable(this, df, endTime, zoneId);
        new Thread(rateRunnable).start();	
	}
	
	/**
	 * Moves the rate result onto the UI thread.
	 */
	final void onRateResponse(ApiResponse response) {
		runOnUiThread(new RateResponseRunnable(this, response));
	}

	protected void updateRateAmount(int feeInCents) {
		AppLog.log("update rate called");
		// Payments are cleared first, so a repeated rate response does not add payments on top of
		// earlier ones.
		this.parkingSession.clearFees();

		String rateText = "";
		boolean parkingBlocked = false;

		AppLog.log("selectedOffersFee = " + selectedOffersFee );
		AppLog.log("feeInCents = " + feeInCents );
		AppLog.log("selectedOfferAutoRecharges = " + selectedOfferAutoRecharges );
		// Takes this branch when the selected offers cannot cover the rate and none of them
		// auto-recharges. With card billing, each offer pays its full fee and the card pays the
		// rest. For example, a rate of 500 with 300 selected adds a type "2" payment of 300 per
		// offer and a type "1" payment of 200 with offer id "0". Without card billing, an
		// insufficient-funds message is shown and parking is blocked.
		if ((selectedOffersFee < feeInCents && selectedOfferAutoRecharges == false)) {
			this.renderExistingOffers(true);
			if (this.operatorSettings.isCardBillingEnabled() == 1) {
				rateText += Strings.get(StringRes.zcp_charging_info, 
						DialogUtils.formatCurrency(this.selectedOffersFee));
				int remainder = feeInCents - selectedOffersFee;
				rateText += " " + Strings.get(StringRes.zco_using_card_for_remainder, 
						DialogUtils.formatCurrency(remainder));

				for (ParkerOffer offer: this.selectedOffers) {
					this.parkingSession.addPayment("2", offer.getFeeCents(), offer.getOfferId(), null);
				}
				this.parkingSession.addPayment("1", Integer.toString(remainder), "0", null);
			} else {
				
				rateText += String.format(Strings.get(StringRes.zco_insufficient_funds_message), DialogUtils.formatCurrency(feeInCents), DialogUtils.formatCurrency(this.selectedOffersFee));
				rateText += "\n";
				parkingBlocked = true;
				startParkingButton.setEnabled(false);
				startParkingButton.setTextColor(getResources().getColor(R.color.button_text_color_disabled));
			}
			
		} else {
			// The rate is covered, or an offer auto-recharges. Here only the offers that are
			// actually selected are redrawn as selected.
			this.currentOffersView.removeAllViews();
			rateText += Strings.get(StringRes.zcp_charging_info, 
					DialogUtils.formatCurrency(feeInCents));
			for (ParkerOffer offer: this.parkerOffers) {
				offer.setSelected(false);
				for (ParkerOffer offer2: this.selectedOffers) {
					// Compares by reference, so only the same objects held in parkerOffers count
					// as selected.
					if (offer == offer2) {
						offer.setSelected(true);
						break;
					}
				}
				offerRenderer.renderOffer(this.currentOffersView, offer, this);				
			}

			int totalAccounted = 0;
			int lastRemainder = feeInCents;
			
			// A single selected offer is charged the whole rate, even when its own fee is lower,
			// as when it auto-recharges.
			if (this.selectedOffers.size() == 1) {
				this.parkingSession.addPayment("2", Integer.toString(feeInCents), this.selectedOffers.get(0).getOfferId(), null);				
			} else {
				// Offers are used in selection order until the fee is covered, e.g. a fee of 500
				// with offers 300, 300 gives payments of 300 and 200. Any offer after the fee is
				// reached gets 0.
				for (ParkerOffer offer: this.selectedOffers) {
					int offerAmount = Integer.parseInt(offer.getFeeCents());
					totalAccounted += offerAmount;
					int remainder = feeInCents - totalAccounted;
					if (remainder >= 0) {
						lastRemainder = remainder;
					} else {
						// this offer exceeds the fee, so it only covers what is still left
						offerAmount = lastRemainder;
						lastRemainder = 0;
					}
					this.parkingSession.addPayment("2", Integer.toString(offerAmount), offer.getOfferId(), null);
				}
			}
		}
		
		// now update the rate text
		if (!rateText.equals("")) {
			rateDesc.setVisibility(View.VISIBLE);

			rateDesc.setText(rateText);
		}
		dismissLoading();
		
		// With exactly one offer selected and parking not blocked, the offer page is skipped and
		// parking starts right away.
		if (this.selectedOffers.size() == 1 && !parkingBlocked) {
			// skip the offer page if already selected
			this.startParking();
		} else {
			this.zoneCashScroll.setVisibility(View.VISIBLE);
		}
	}

	final void dismissLoading() {
		// Ignores any exception, as the dialog may already be null after clearDialogs or its
		// window may be gone.
		try {
			if (this.loadingDialog != null && this.loadingDialog.isShowing()) this.loadingDialog.dismiss();
		} catch (Exception e) { }
	}

	@Override
	public void clearDialogs() {
		updatingDialog = null;
		rateDialog = null;
		savingDialog = null;
		loadingDialog = null;
		extendingDialog = null;
	}

}
