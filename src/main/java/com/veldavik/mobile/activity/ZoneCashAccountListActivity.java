/*
 * Lists the parker's zone cash balances and routes a tapped balance according to the intent extras
 * paymentFlow and familyFlow. In the payment flow it returns the chosen account to the caller; in
 * the family flow it opens family account creation with that wallet; otherwise it opens the
 * balance's detail screen. onResume reloads parker status on every resume and rebuilds offerCounts
 * and unbuyableOffers. Those two decide whether the add-offer button shows, and unbuyableOffers is
 * passed on to the offer purchase screen.
 */
package com.veldavik.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ParkerZoneCashListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.PZoneCashOffer;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ZoneCashAccountListActivity extends PActivity {

    // Declare variables
    private boolean paymentFlow = false;
    private boolean familyFlow = false;
    private TextView noBalancesLabel;
    private TextView offerListLabel;
    private ParkerZoneCashListAdapter zoneCashAdapter;
    /**
     * Number of listed balances per offer id, rebuilt on each load; offersBuyable compares it with
     * each offer's maximum.
     */
    private final Map<String, Integer> offerCounts = new HashMap<>();
    /**
     * Offer ids already held up to their maximum. offersBuyable fills it, and buyNewOffer forwards
     * it.
     */
    private final ArrayList<String> unbuyableOffers = new ArrayList<>();

    private String familyName, familyEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_account_list);
        setupUI(findViewById(R.id.parent));
        getIntentData();
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUserData();
    }

    private void getIntentData() {
        final Bundle extras = getIntent().getExtras();
        if (extras == null) return;

        // Each extra is optional; missing keys leave the flags false and the family fields null.
        if (extras.containsKey("paymentFlow")) paymentFlow = extras.getBoolean("paymentFlow");
        if (extras.containsKey("familyName")) familyName = extras.getString("familyName");
        if (extras.containsKey("familyEmail")) familyEmail = extras.getString("familyEmail");
        if (extras.containsKey("familyFlow")) {
            // The header changes whenever the familyFlow key is present, even if its value is
            // false.
            setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.zcl_fund_family_account_title));
            familyFlow = extras.getBoolean("familyFlow");
        }
    }

    @Override
    public void navigateBack() {
        // go back to the payment page fragment if we came from there directly
        if (paymentFlow) {
            // In the payment flow, back returns a cancelled result to the caller instead of using
            // the default navigation.
            setResult(Activity.RESULT_CANCELED, new Intent(this, PaymentMethodActivity.class));
            finish();
        } else {
            super.navigateBack();
        }
    }

    private void initComponents() {
        // The payment flow shows a back button in place of the menu.
        setMenuEnabled(!paymentFlow);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        // Initialize components
        noBalancesLabel = findViewById(R.id.zoneCashNoBalances);
        offerListLabel = findViewById(R.id.zonecashListLabel);

        // set the adapter and click events for zone cash list
        final AutoSizeListView autoSizeListView = findViewById(R.id.parker_zonecash_list);
        autoSizeListView.setAdapter(zoneCashAdapter = new ParkerZoneCashListAdapter(this));
        autoSizeListView.setOnItemClickListener((parent, view, position, id) -> {
            final PParkerZoneCash zoneCashOffer = zoneCashAdapter.getItem(position);
            // The family flow is checked first, so if both flags are set the tap goes to family
            // creation.
            if (familyFlow) {
                navigateToFamilyCreate(zoneCashOffer);
            } else if (paymentFlow) {
                SessionHelper.setPickedOffer(zoneCashOffer);
                selectZoneCashAccount(zoneCashOffer.getId(), zoneCashOffer.getOfferId());
            } else {
                launchZoneCashDetailActivity(zoneCashOffer, false);
            }
        });
    }

    private void loadUserData() {
        showSpinner(Strings.get(R.string.loading));

        // load zone cash accounts
        PRestService.getParkerStatus(response -> {
            hideSpinner();
            runOnUiThread(() -> {
                // The adapter is cleared on the UI thread, while the counts and unbuyable list are
                // reset directly, before parsing.
                zoneCashAdapter.clear();
            });
            offerCounts.clear();
            unbuyableOffers.clear();

            try {
                // load the user's zone cash offers
                final JSONArray zoneCashBalances =
                        response.getJSONObject("data")
                                .getJSONObject("paymentmethods")
                                .getJSONArray("zonecash");

                if (zoneCashBalances.length() > 0) {
                    // With a single balance outside the payment and family flows,
                    // jump directly to the zonecash detail activity.
                    if (zoneCashBalances.length() == 1 && !paymentFlow && !familyFlow) {
                        final PParkerZoneCash offer = new PParkerZoneCash(zoneCashBalances.getJSONObject(0));
                        launchZoneCashDetailActivity(offer, true);
                        return;
                    }

                    final ArrayList<PParkerZoneCash> zoneCash = new ArrayList<>();

                    // populate offer list
                    for (int i = 0; i < zoneCashBalances.length(); i++) {
                        PParkerZoneCash zcBalance = new PParkerZoneCash(zoneCashBalances.getJSONObject(i));

                        // Dont display offers that don't belong to this zone
                        if (paymentFlow && !offerBelongsToZone(zcBalance.getOfferId())) continue;

                        // add the balance to the list to display
                        zoneCash.add(zcBalance);

                        // keep a count of each offer occurrance
                        int currentCount = offerCounts.containsKey(zcBalance.getOfferId()) ? offerCounts.get(zcBalance.getOfferId()) : 0;
                        offerCounts.put(zcBalance.getOfferId(), currentCount + 1);
                    }

                    // show loaded offers
                    runOnUiThread(() -> zoneCashAdapter.addAll(zoneCash));
                    // The label is visible only in the payment flow, prompting the user to choose
                    // an offer.
                    setViewVisibility(offerListLabel, paymentFlow);
                    setViewText(offerListLabel, Strings.get(R.string.zcl_choose_offer));
                } else {
                    showNoOffersView();
                }

                // determine if we should show the buttons for adding more offers
                setViewVisibility(findViewById(R.id.addOfferBtn), paymentFlow && offersBuyable());

            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure is treated like an empty list, and a generic API error is also
                // shown.
                showNoOffersView();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            showNoOffersView();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    private void navigateToFamilyCreate(PParkerZoneCash offer) {
        final Intent familyCreateIntent = new Intent(this, FamilyAccountCreateActivity.class);
        // The whole wallet is passed as its string form; the card type and family details are
        // added only when present.
        familyCreateIntent.putExtra("wallet", offer.toString());
        if (offer.getOfferCard() != null) familyCreateIntent.putExtra("cardType", offer.getOfferCard().getCardType());
        if (familyName != null) familyCreateIntent.putExtra("familyName", familyName);
        if (familyEmail != null) familyCreateIntent.putExtra("familyEmail", familyEmail);
        startActivity(familyCreateIntent);
        finish();
    }

    private Boolean moreOffersAvailable() {
        // True if any offer in the current zone is unlimited (max 0) or not yet held at all.
        for (PZoneCashOffer offer : Session.getCurrentZoneCashOffers()) {
            // offer is unlimited or user does not have any instances of the offer on file
            if (offer.getMaxBuyable() == 0 || !offerCounts.containsKey(offer.getId())) {
                return true;
            }
        }
        return false;
    }

    private Boolean offersBuyable() {
        boolean buyable = false;
        for (PParkerZoneCash offer : zoneCashAdapter.getObjects()) {
            // An offer is buyable when unlimited or below its maximum; for example, max 2 with 2
            // held sends its id to unbuyableOffers.
            if (offer.getMaxBuyable() == 0 || offerCounts.get(offer.getOfferId()) < offer.getMaxBuyable()) {
                buyable = true;
            } else {
                unbuyableOffers.add(offer.getOfferId());
            }
        }
        // New offers in the zone make buying possible even when every held offer is at its limit.
        if (moreOffersAvailable()) buyable = true;
        return buyable;
    }

    private boolean offerBelongsToZone(String offerId) {
        for (PZoneCashOffer zoneCashOffer : Session.getCurrentZoneCashOffers()) {
            if (zoneCashOffer.getId().equals(offerId)) return true;
        }
        return false;
    }

    private void showNoOffersView() {
        setViewVisibility(offerListLabel, paymentFlow);
        setViewText(offerListLabel, Strings.get(R.string.zcl_no_offers_on_file));
        // The no-balances text shows only outside the payment and family flows.
        setViewVisibility(noBalancesLabel, !paymentFlow && !familyFlow);
    }

    // ---- Navigation ----

    private void selectZoneCashAccount(String zoneCashId, String offerId) {
        Intent intent = new Intent();
        intent.putExtra("zoneCashId", zoneCashId);
        intent.putExtra("offerId", offerId);
        // Result code 115 carries the chosen account id and offer id back to the caller.
        setResult(115, intent);

        finish();
    }

    private void launchZoneCashDetailActivity(PParkerZoneCash zoneCashOffer, boolean finish) {
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);
        intent.putExtra("zoneCashAccountId", zoneCashOffer.getId());
        // When this screen closes itself, the detail screen is told the list was skipped.
        if (finish) intent.putExtra("skipZoneCashList", true);
        startActivity(intent);

        if (finish) finish();
    }

    public void buyNewOffer(View view) {
        Intent intent = new Intent(this, ZoneCashOfferListActivity.class);
        // Lets the offer list screen know which offers the parker already holds at their maximum.
        intent.putStringArrayListExtra("unbuyableOffers", unbuyableOffers);
        startActivity(intent);
    }
}
