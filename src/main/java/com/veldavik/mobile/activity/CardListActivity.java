/*
 * Shows the parker's saved cards and decides what tapping one does, based on launch flags in
 * activityParams and the intent extras. onCreate reads the extras first, then initComponents sets
 * the header, the menu mode, the accepted card types and the click handler. onResume fetches the
 * card list again from the parker status every time the screen returns. A tapped card is either
 * returned to the caller with result 114, used to buy a ZoneCash offer, set as a ZoneCash funding
 * source, or opened in a detail screen. When a flow that needs a card finds none set, it goes
 * straight to the add-card screen, and onActivityResult then forwards that result or closes this
 * screen.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PCardListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardListActivity extends PActivity {

	private PCardListAdapter cardListAdapter;
	/**
	 * True when the intent asks to pick a funding source for the ZoneCash account held in
	 * zoneCashAccount; it is set only in getIntentData.
	 */
	private boolean zcFundingSourceFlow = false;
	/**
	 * Passed on to the next screens. It is read only when zcFundingSourceFlow is set.
	 */
	private boolean skipZoneCashList = false;
	/**
	 * Parsed from the zoneCashData extra. It stays null if the extra is absent or is not valid
	 * JSON.
	 */
	private PParkerZoneCash zoneCashAccount;
	/**
	 * True only outside the payment, ZoneCash purchase, fast-pass and funding flows. In that case
	 * any card can be tapped, whatever its type.
	 */
	private boolean allowAllCards;
	/**
	 * Type names matched against the lower-cased type of each tapped card. They come from the
	 * session zone, the ZoneCash offer, or the app-wide operator settings.
	 */
	private String[] acceptedCardTypes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_list);
		setupUI(findViewById(R.id.parent));
		// The extras must be read before initComponents, because it relies on zcFundingSourceFlow
		// and zoneCashAccount.
		getIntentData();
		initComponents();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the list after returning from the add-card or card
		// detail screens.
		loadData();
	}

	private void getIntentData() {
		if (getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			// skipZoneCashList and zoneCashData are read only when the zcFundingSourceFlow key is
			// present.
			if (bundle.containsKey("zcFundingSourceFlow")) {
				zcFundingSourceFlow = bundle.getBoolean("zcFundingSourceFlow");
				if (bundle.containsKey("skipZoneCashList")) {
					skipZoneCashList = bundle.getBoolean("skipZoneCashList");
				}
				if (bundle.containsKey("zoneCashData")) {
					try {
						JSONObject zoneCashData = new JSONObject(bundle.getString("zoneCashData"));
						zoneCashAccount = new PParkerZoneCash(zoneCashData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void initComponents() {
		// A flow that needs a card but has none set jumps straight to adding one. The setup below
		// still runs, so this screen is ready when the add-card screen returns.
		if ((activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false)
				|| zcFundingSourceFlow) && !Session.parkerHasSetCard()) {
			launchCardAddActivity();
		}

		// The side menu shows only when cards are being browsed on their own. Every selection
		// flow, and a launch from the card preview screen, shows a back button instead.
		setMenuEnabled(!activityParams.getBoolean("fromCardPreviewActivity", false)
				&& !activityParams.getBoolean("paymentFlow", false) && !activityParams.getBoolean("fastPassFlow", false)
				&& !activityParams.getBoolean("zcPurchaseFlow", false) && !zcFundingSourceFlow);
		setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
		setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

		// if selecting a card to purchase a ZoneCash Offer
		if (activityParams.getBoolean("zcPurchaseFlow", false) || zcFundingSourceFlow) {
			((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.zonecash_select_funding_page_title));
		} else {
			((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.pma_list_cards_title));
		}

		//Show only those cards the zone in the current session have configured
		if (Session.getZone() != null && Session.getZone().getOperatorSettings() != null) {
			// Zone operator settings take precedence. The ZoneCash offer's list applies only when
			// there is no zone with settings and the funding flow is active.
			acceptedCardTypes = Session.getZone().getOperatorSettings().getAcceptedCardTypes();
		} else if (zcFundingSourceFlow) {
			acceptedCardTypes = zoneCashAccount.getOfferAcceptedCardTypes();
		} else {
			acceptedCardTypes = MobileApp.getOperatorSettings().getAcceptedCardTypes();
		}

		allowAllCards = !activityParams.getBoolean("paymentFlow", false)
				&& !activityParams.getBoolean("zcPurchaseFlow", false) && !activityParams.getBoolean("fastPassFlow", false)
				&& !zcFundingSourceFlow;
		cardListAdapter = new PCardListAdapter(getApplicationContext(), acceptedCardTypes, allowAllCards);
		AutoSizeListView cardList = findViewById(R.id.cardList);
		cardList.setAdapter(cardListAdapter);
		cardList.setOnItemClickListener((parent, view, position, id) -> {
			PCard selectedCard = cardListAdapter.getItem(position);
			// Example: with accepted types [visa], a card of type VISA passes after lower-casing.
			// A mastercard tap does nothing unless allowAllCards is set.
			if ((selectedCard != null && Arrays
					.asList(acceptedCardTypes).contains(selectedCard.getCardType().toLowerCase())) || //The selected card is supported by the operator
					allowAllCards) { //When this activity was opened from "My Cards", any card could be selected.
				//If the card was requested for payment or zonecash offer purchase, return it
				if (activityParams.getBoolean("paymentFlow", false)
						|| activityParams.getBoolean("zcPurchaseFlow", false)) {
					// Callers of the payment and ZoneCash purchase flows get the card back with
					// result code 114.
					selectCard(selectedCard);
				} else if (activityParams.getBoolean("fastPassFlow", false)) {
					purchaseZoneCashOffer(selectedCard);
				} else if (zcFundingSourceFlow) { // set the Wallet funding source
					setWalletFundingSource(selectedCard);
				} else {
					launchCardDetailView(selectedCard);
				}
			}

		});
	}

	private void selectCard(PCard selectedCard) {
		Intent retIntent = new Intent();
		retIntent.putExtra("card", selectedCard);
		setResult(114, retIntent);
		finish();
	}

	private void setWalletFundingSource(PCard selectedCard) {
		showSpinner(Strings.get(R.string.loading));
		// Switches funding to the chosen card id with billing type "1". On success the ZoneCash
		// detail screen replaces this one; on failure the API error is shown and the user stays
		// here.
		PRestService.changeZoneCashFundingSource(new HashMap<String, String>() {
			{
				put("zoneCashId", zoneCashAccount.getId());
				put("billingTypeId", "1");
				put("cardId", selectedCard.getId());
			}
		}, response -> {
			hideSpinner();
			openZoneCashDetailActivity();
		}, response -> {
			hideSpinner();
			ViewUtils.showApiErrorMessage(response);
		});
	}

	private void openZoneCashDetailActivity() {
		Intent intent = new Intent(CardListActivity.this, ZoneCashDetailActivity.class);
		intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
		// The detail screen's fastPassFlow comes from this activity's fastPassFundingFlow
		// parameter, not from its fastPassFlow.
		intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFundingFlow", false));
		if (skipZoneCashList) {
			intent.putExtra("skipZoneCashList", true);
		}
		startActivity(intent);
		// Finishing removes the card list from the back stack.
		finish();
	}

	private void launchCardDetailView(PCard selectedCard) {
		Router.go(CardDetailActivity.class, new HashMap<String, Object>() {
			{
				put("card", selectedCard);
			}
		});
	}

	private void loadData() {

		showSpinner(Strings.get(R.string.loading));

		// Cards are read from the parker status response under data.paymentmethods.cards.
		PRestService.getParkerStatus(response -> {
			hideSpinner();

			// clear previous cards
			runOnUiThread(() -> cardListAdapter.clear());

			try {
				// A missing key here lands in the catch and shows a generic error, while the clear
				// posted above still empties the list.
				JSONObject data = response.getJSONObject("data");
				JSONObject paymentmethods = data.getJSONObject("paymentmethods");
				JSONArray cards = paymentmethods.getJSONArray("cards");

				// The label shows only when there is at least one card and a selection flow is
				// active.
				setViewVisibility(findViewById(R.id.cardListLabel),
						cards.length() > 0
								&& (activityParams.getBoolean("paymentFlow", false)
								|| activityParams.getBoolean("zcPurchaseFlow", false) || zcFundingSourceFlow));

				ArrayList<PCard> cardArrayList = new ArrayList<>();
				for (int i = 0; i < cards.length(); i++) {
					cardArrayList.add(new PCard(cards.getJSONObject(i)));
				}
				// The clear and the add are both posted through runOnUiThread in that order, so
				// old cards are removed before the new ones are added.
				runOnUiThread(() -> cardListAdapter.addAll(cardArrayList));
			} catch (JSONException e) {
				e.printStackTrace();
				ViewUtils.showApiErrorMessage();
			}
		}, response -> {
			hideSpinner();
			ViewUtils.showApiErrorMessage(response);
		});

	}

	public void onNewCardButtonClick(View view) {
		launchCardAddActivity();
		Log.v("Button Event", "New card button clicked");
	}

	private void launchCardAddActivity() {
		Intent intent = new Intent(CardListActivity.this, CardUpdateActivity.class);
		if (activityParams.getBoolean("paymentFlow", false)) {
			intent.putExtra("paymentFlow", true);
		}
		if (zcFundingSourceFlow) {
			intent.putExtra("zcFundingSourceFlow", true);
			intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFundingFlow", false));
			intent.putExtra("newOfferCardFlow", true);
			// zoneCashAccount must be non-null here, since its toString form is sent as the
			// zoneCashData extra.
			intent.putExtra("zoneCashData", zoneCashAccount.toString());

			if (skipZoneCashList) {
				intent.putExtra("skipZoneCashList", true);
			}
		} else if (activityParams.getBoolean("fastPassFlow", false)) {
			intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
			intent.putExtra("offerid", activityParams.getString("offerid"));
			intent.putExtra("buyamountincents", activityParams.getString("buyamountincents"));
			intent.putExtra("rechargeamountincents", activityParams.getString("rechargeamountincents"));
		}
		// Request code 112. The result comes back through onActivityResult, which does not check
		// the code.
		startActivityForResult(intent, 112);
	}

	private void purchaseZoneCashOffer(PCard selectedCard) {
		// Buys the offer with billing type "1". On success it searches the returned zonecash
		// entries for the requested offer id, and on a match shows the purchased amount in
		// dollars, then routes to FastPassActivity from the root.
		Utils.purchaseZoneCashOffer(
				activityParams.getString("offerid"), "1", selectedCard.getId(),
				activityParams.getString("buyamountincents"), activityParams.getString("rechargeamountincents"),
				response -> {
					try {
						JSONArray zonecash = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
						for (int i = 0; i < zonecash.length(); i++) {
							JSONObject offer = zonecash.getJSONObject(i).getJSONObject("offer");
							if (offer.getString("id").equals(activityParams.getString("offerid"))) {
								ViewUtils.alert(this, Strings.get(R.string.zcp_zone_cash_purchased_title),
										Strings.get(R.string.zcp_zone_cash_purchased_message,
												ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents"))),
										() -> Router.goFromRoot(FastPassActivity.class));
								// Stops at the first match. If no entry matches, nothing is shown.
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ViewUtils.showApiErrorMessage();
					}
				}
		);
	}

	@Override
	public void navigateBack() {
		// Outside the funding flow, back returns result code 0 to the caller, and the payment flow
		// also adds an empty cardId.
		if (!zcFundingSourceFlow) {
			Intent retIntent = new Intent();
			setResult(0, retIntent);
			if (activityParams.getBoolean("paymentFlow", false)) {
				retIntent.putExtra("cardId", "");
			}
			finish();
		} else {
			super.navigateBack();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PLog.i("GOT A RESULT");
		PLog.i("REQUEST " + requestCode);
		PLog.i("RESULT " + resultCode);

		// Once the payment flow has a card, whatever the add-card screen returned is forwarded to
		// this activity's caller.
		if (activityParams.getBoolean("paymentFlow", false) && Session.parkerHasSetCard()) { //Payment flow
			setResult(resultCode, data);
			finish();
		}

		// A cancel (result 0) from a card-requiring flow that still has no card also closes this
		// screen, since there is nothing to pick.
		if ((activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false)
				|| zcFundingSourceFlow) && (!Session.parkerHasSetCard()) && resultCode == 0) { //Cancelled flow
			finish();
		}
	}
}
