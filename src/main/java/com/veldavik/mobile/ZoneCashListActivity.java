/*
 * Shows the user's prepaid offers as a list and lets them change an offer's auto-recharge, re-up
 * it, view its history or go buy more. onCreate builds the views and three progress dialogs, then
 * starts a background load task; background results come back through onResponse and showError,
 * which post task objects to the UI thread. changeRechargeMode and onReupClick record
 * selectedOffer, autoRecharge and rechargeMode on the activity before starting work. Those fields
 * are package-private, so the task and listener objects handed this activity can reach them.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.api.ApiResponse;
import com.veldavik.mobile.offers.OfferActionListener;
import com.veldavik.mobile.offers.OfferService;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.AppState;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ParkerOffer;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;

public class ZoneCashListActivity extends BaseActivity implements OfferActionListener {
	/**
	 * Filled by the load path and handed to AppState in onBuyNewOffers, so the purchase screen
	 * sees the same list.
	 */
	ArrayList<ParkerOffer> offers = new ArrayList<ParkerOffer>();
	ListView offersList;
	ProgressDialog loadingDialog, offersDialog, savingDialog;
	OfferService offerService;
	ParkerOffer selectedOffer;
	boolean autoRecharge;
	/**
	 * Zero means auto recharge is being switched off; any other value is the requested recharge
	 * amount.
	 */
	int rechargeMode;
	
	private TextView noOffersView;
	
	AdapterView.OnItemSelectedListener itemSelectedListener;
	public static final String TAG = "ZoneCashList";

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_zone_cash_list);
	    setupUI(findViewById(R.id.parent));
	    initialize();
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
		finish();		
	}

	@Override
	public void onSecondaryAction() {
		
	}
	
	public void onBackButtonClick(View view) {
		goBack();
	}

	private void initialize() {
		menuEnabled = true;
		getSlidingMenu().setTouchModeAbove(1);
		
		noOffersView = (TextView)findViewById(R.id.no_offers);
		offersList = (ListView)findViewById(R.id.parker_zonecash_list);
		itemSelectedListener = new ZoneCashListSelectionListener(this);
		// Each progress label is the localized string with "..." appended.
		loadingDialog = DialogUtils.createProgressDialog(this, (new StringBuilder(String.valueOf(Strings.get(StringIds.zcl_loading)))).append("...").toString());
		loadingDialog.show();
		
		offersDialog = DialogUtils.createProgressDialog(this, (new StringBuilder(String.valueOf(Strings.get(StringIds.zcp_getting_offers)))).append("...").toString());
		savingDialog = DialogUtils.createProgressDialog(this, (new StringBuilder(String.valueOf(Strings.get(StringIds.zcl_saving)))).append("...").toString());
		
		// Loading runs off the UI thread, and loadingDialog is shown first so progress is visible
		// before any result arrives.
		Thread t = new Thread(new ZoneCashListLoadTask(this));
		t.start();
	}
	
	private void handleResult(final ApiResponse result) {
		// post the service result back to the UI thread.
		runOnUiThread(new ZoneCashListResultTask(this, result));
	}

	final void showNoOffers() {
		noOffersView.setVisibility(View.VISIBLE);
		offersList.setVisibility(View.GONE);
	}
	
	public void changeRechargeMode(View v, ParkerOffer offer, int mode) {
		String offerId = offer.getOfferId();
		selectedOffer = offer;
		// Work goes ahead only when a non-zero mode differs from the offer's current recharge
		// amount, or when mode 0 is asked for while auto recharge is on. For example, with a
		// recharge amount of 2000, mode 2000 returns early and mode 1000 proceeds; mode 0 with
		// auto recharge already off returns early.
		if(!((offer.getRechargeAmount() != mode && mode != 0) || (mode == 0 && offer.isAutoRechargeEnabled()))) {
			return;
		}
		String token = AppPrefs.getAuthToken(this);
		// The service flag is "0" for disabling and "1" for enabling; the amount itself goes only
		// to the enable task.
		String param = (mode == 0) ? "0" : "1";
		rechargeMode = mode;
		Thread t = null;
		if(mode == 0) {
			this.autoRecharge = false;
			t = new Thread(new ZoneCashDisableRechargeTask(this, token, offerId, param));
			
		} else {
			this.autoRecharge = true;
			t = new Thread(new ZoneCashEnableRechargeTask(this, token, offerId, param, mode));
			
		}
		// The dialog is shown before the thread starts, so it is already up when a response is
		// posted.
		offersDialog.show();
		t.start();
	}

	protected void onResponse(final ApiResponse response) {
		runOnUiThread(new ZoneCashListResponseTask(this, response));
	}

	public void onBuyNewOffers(View view) {
		Intent intent = new Intent(this, ZoneCashPurchaseActivity.class);
		AppState.setOffers(offers);
		startActivity(intent);
		// Finishing here means backing out of the purchase screen does not return to this
		// instance.
		finish();
	}

	@Override
	public void onReupClick(View v, ParkerOffer offer) {
		selectedOffer = offer;
		// The confirm text's format string receives the formatted recharge amount twice.
		ConfirmDialog dialog = new ConfirmDialog(this, 0, Strings.get(StringIds.zcp_reup_offer_title), String.format(Strings.get(StringIds.zco_reup_confirm), DialogUtils.formatAmount(Integer.valueOf(selectedOffer.getRechargeAmount()).intValue()), DialogUtils.formatAmount(Integer.valueOf(selectedOffer.getRechargeAmount()).intValue())), new ZoneCashReupConfirmListener(this, this, offer), new ZoneCashReupCancelListener(this));
		dialog.setConfirmButtonText(Strings.get(StringIds.zcp_review_button));
		dialog.show();
	}

	final void showError(final ApiResponse response) {
		runOnUiThread(new ZoneCashListErrorTask(this, response));
	}

	@Override
	public void onHistoryClick(View v, ParkerOffer offer) {
		Intent intent = new Intent(this, ZoneCashHistoryActivity.class);
		intent.putExtra("offerId", offer.getOfferId());
		intent.putExtra("offerName", offer.getOfferName());
		intent.putExtra("offerCurrentBalance", offer.getCurrentBalance());
		startActivity(intent);
		// The history screen gets the offer's id, name and balance as extras; this activity is
		// finished rather than kept underneath.
		finish();
	}

	@Override
	public void releaseDialogs() {
		// References are only dropped, not dismissed, so code that later uses these fields must
		// allow for null.
		loadingDialog = null;
		savingDialog = null;
		offersDialog = null;
	}
}
