/*
 * Lets the user choose a purchase amount and an auto-recharge amount from two spinners that share
 * one list of amounts, fetched for the stored parking lot by a background task. An intent extra
 * marks a white-label signup flow, which changes navigation: back goes to the profile screen and
 * the accept button jumps straight to payment with the chosen amounts in a bundle. Otherwise a
 * confirmation dialog is shown, and the purchase result sends the user to the zone screen or to
 * payment. onOfferRechargeClick reads selectedOffer, buyAmountCents and rechargeAmountCents, which
 * this class never assigns, so the listener and task objects given this activity must set them
 * before the button is used.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.api.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.OfferAmount;
import com.veldavik.mobile.util.ParkingSession;
import com.veldavik.mobile.util.Zone;
import com.veldavik.mobile.util.ZoneCashOffer;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ZoneCashPurchaseActivity extends BaseActivity {
	private ParkingSession accountInfo;
	private Zone zone;
	Spinner rechargeAmountSpinner, purchaseAmountSpinner;
	LinearLayout rechargeView;
	ProgressDialog loadingDialog;
	private AdapterView.OnItemSelectedListener rechargeSelectedListener, purchaseSelectedListener;
	/**
	 * Shown as the body of the non-signup confirmation dialog; it stays empty unless something
	 * outside this class sets it.
	 */
	private String confirmMessage = "";
	Integer rechargeAmountCents, buyAmountCents;
	List<OfferAmount> offerAmounts;
	TextView autoRechargeView, accountAutoRechargeView;
	ZoneCashOffer selectedOffer;
	ArrayAdapter<OfferAmount> rechargeAdapter, purchaseAdapter;
	private boolean whitelabelSignup = false;
	
	private FrameLayout overlayView;
	private LinearLayout contentLayout;
	
	public static final String TAG = "ZoneCash";
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_zone_cash_purchase);
	    
	    Bundle bundle = getIntent().getExtras();
		if( bundle != null) {
			// Only the key's presence matters; its value is ignored.
			if(bundle.containsKey("whitelabelsignupzonecash")) {
				whitelabelSignup = true;
			}
		}
	    
	    setupUI(findViewById(R.id.parent));
	    initViews();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void goBack() {
		if(whitelabelSignup) {
			Intent profileIntent = new Intent(this, ProfileActivity.class);
			Bundle bundle = new Bundle();
			// The flag is passed on as the int 1 so the profile screen knows it was reached from
			// this flow.
			bundle.putInt("whitelabelsignupzonecash", 1);
			profileIntent.putExtras(bundle);
			startActivity(profileIntent);
			finish();
		} else {
			startActivity(new Intent(this, ZoneCashListActivity.class));
			finish();
		}
		
	}

	@Override
	public void onSecondaryAction() {
		
	}
	
	public void onBackButtonClick(View view) {
		goBack();
	}

	private void initViews() {
		menuEnabled = false;
		loadingDialog = DialogUtils.createProgressDialog(this, Strings.get(StringIds.loading));
		rechargeView = (LinearLayout)findViewById(R.id.rechargeView);
		TextView headerText = (TextView) findViewById(R.id.purchaseheadertext);
		autoRechargeView = (TextView) findViewById(R.id.auto_recharge);
		accountAutoRechargeView = (TextView) findViewById(R.id.accountauto_recharge);
		headerText.setText(String.format(Strings.get(StringIds.zcp_top_description),Strings.get(StringIds.company_name)));
		((Button) findViewById(R.id.btnCancelOffer)).setVisibility(View.GONE);
		rechargeAmountSpinner = (Spinner) findViewById(R.id.rechargeAmountSpinner);
		offerAmounts = new ArrayList<OfferAmount>();
		// Both adapters wrap the same offerAmounts list, so filling that list once supplies the
		// rows for both spinners.
		rechargeAdapter = new ArrayAdapter<OfferAmount>(this,
		                R.layout.spinner_row, R.id.spinnerRow, offerAmounts);
		rechargeAdapter.setDropDownViewResource(R.layout.spinner_row);
		
		purchaseAmountSpinner = (Spinner) findViewById(R.id.purchaseAmountSpinner);
		purchaseAdapter = new ArrayAdapter<OfferAmount>(this,
		                R.layout.spinner_row, R.id.spinnerRow, offerAmounts);
		purchaseAdapter.setDropDownViewResource(R.layout.spinner_row);
		
		// The fetch starts before the selection listeners are attached; the list is still empty at
		// that point.
		fetchAmounts(AppPrefs.getParkingLotId(this));
		rechargeSelectedListener = new RechargeAmountSelectedListener(this);
		rechargeAmountSpinner.setOnItemSelectedListener(rechargeSelectedListener);
		purchaseSelectedListener = new PurchaseAmountSelectedListener(this);
		purchaseAmountSpinner.setOnItemSelectedListener(purchaseSelectedListener);
		
		((Button) findViewById(R.id.btnOfferAccept)).setText(Strings.get(StringIds.zcp_review_button));
		((Button) findViewById(R.id.btnCancelOffer)).setText(Strings.get(StringIds.activity_zone_cash_purchase_cancel_offer));
	}
	
	protected void fetchAmounts(final int parkingLotId) {
		loadingDialog.show();
		new Thread(new FetchOfferAmountsTask(this, parkingLotId)).start();
	}
	
	protected void onResponse(final ApiResponse response) {
		runOnUiThread(new OfferAmountsResponseTask(this, response, this));
	}
	
	/**
	 * The null check covers the case where releaseDialogs has already cleared the field, and any
	 * exception from dismissing is swallowed.
	 */
	final void dismissLoading() {
		try{
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		} catch(Exception ex) {
			
		}
	}
	
	public void onOfferRechargeClick(View v) {
		if(whitelabelSignup) {
			Bundle bundle = new Bundle();
			bundle.putInt("whitelabelsignupzonecash", 1);
			// Both amount fields must be non-null here because putInt unboxes them, and the offer
			// id must parse as an int or parseInt throws.
			bundle.putInt("offerid", Integer.parseInt(selectedOffer.getOfferId()));
			bundle.putInt("buyamountincents",buyAmountCents);
			bundle.putInt("rechargeamountincents", rechargeAmountCents);
			Intent creditCardIntent = new Intent(this, PaymentActivity.class);
			creditCardIntent.putExtras(bundle);
			startActivity(creditCardIntent);
			finish();
		} else {
			// show confirmation dialog
			ConfirmDialog dialog = new ConfirmDialog(this, 0,
					Strings.get(StringIds.csa_please_confirm), confirmMessage, new PurchaseConfirmListener(this, this), new PurchaseCancelListener(this));
			dialog.setConfirmButtonText(Strings.get(StringIds.dpa_ok_confirmation));
			dialog.show();
		}
	}
	
	/**
	 * Status 200 leads to the zone screen, and any other status leads to payment. An exception,
	 * for example from a null body or a missing "status", is only printed, leaving the user on
	 * this screen.
	 */
	protected void handlePurchaseResult(final ApiResponse response) {
		dismissLoading();
		final JSONObject result = response.body;
		try {
			if(result.getInt("status") == 200) {
				goToZone();
			} else {
				goToPayment();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void goToPayment() {
		startActivity(new Intent(this, PaymentActivity.class));
		finish();
	}
	
	public void goToZone() {
		startActivity(new Intent(this, ZoneActivity.class));
		finish();
	}

	public void onHelpClick(View view) {
		overlayView.setVisibility(View.VISIBLE);
		overlayView.bringToFront();
	}

	public void onOverlayClicked(View view) {
		// Hides whichever view was clicked, which is expected to be the overlay itself.
		view.setVisibility(View.GONE);
	}
	
	@Override
	public void releaseDialogs() {
		// The reference is dropped without dismissing; dismissLoading tolerates the resulting
		// null.
		loadingDialog = null;
	}
}
