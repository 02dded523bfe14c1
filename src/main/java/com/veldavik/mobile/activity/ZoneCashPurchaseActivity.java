/*
 * Lets the user pick a buy amount and an auto-recharge amount for an operator's zone cash offer,
 * then routes on to a payment screen. onCreate builds two spinners backed by the option lists and
 * calls loadOperatorZoneCashOffers, whose success callback rebuilds both lists from the first
 * offer returned. Each spinner's listener stores the chosen amount in cents as a string.
 * onOfferRechargeClick passes those strings, with the offer id, to the next activity, and it does
 * nothing until an offer has loaded.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PRechargeOption;
import com.veldavik.mobile.utils.PZoneCashOffer;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class ZoneCashPurchaseActivity extends PActivity {

    /**
     * Backing list for the buy spinner. The adapter wraps it, so changes go through the adapter to
     * keep the spinner in step.
     */
    private final ArrayList<PRechargeOption> buyAmountOptions = new ArrayList<>();
    private ArrayAdapter<PRechargeOption> buyAmountListAdapter;
    private final ArrayList<PRechargeOption> rechargeAmountOptions = new ArrayList<>();
    private CustomArrayAdapter<PRechargeOption> rechargeAmountListAdapter;

    private PZoneCashOffer offer;
    /**
     * Set only by the spinner listeners, so these stay null until each spinner reports a
     * selection, and null is then what gets routed on.
     */
    private String buyAmountInCents;
    private String rechargeAmountInCents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_purchase);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        ((TextView) findViewById(R.id.purchaseheadertext))
                .setText(Strings.get(R.string.zcp_top_description, Strings.get(R.string.company_name)));

        Spinner purchaseAmountSpinner = findViewById(R.id.purchaseAmountSpinner);
        CustomArrayAdapter buyAmountCustomListAdapterator = new CustomArrayAdapter(
            this,
            R.layout.spinner_drop_down_row,
            R.layout.spinner_row,
            R.id.spinnerRow,
            buyAmountOptions
        );
        purchaseAmountSpinner.setAdapter(buyAmountListAdapter = buyAmountCustomListAdapterator);
        purchaseAmountSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
                    // The adapter items are PRechargeOption objects, so the cast holds; picking
                    // the row built from 500 cents stores "500".
                    buyAmountInCents = String.valueOf(
                        ((PRechargeOption)parent.getItemAtPosition(position)).getValueInCents()
                    );
                    PLog.i("selected buy option = " + buyAmountInCents);
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            }
        );

        Spinner rechargeAmountSpinner = findViewById(R.id.rechargeAmountSpinner);
        CustomArrayAdapter rechargeCustomListAdapterator = new CustomArrayAdapter(
            this,
            R.layout.spinner_drop_down_row,
            R.layout.spinner_row,
            R.id.spinnerRow,
            rechargeAmountOptions
        );

        rechargeAmountSpinner.setAdapter(rechargeAmountListAdapter = rechargeCustomListAdapterator);
        rechargeAmountSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Same rule for the recharge list; picking the Off row stores "0".
                    rechargeAmountInCents = String.valueOf(
                        ((PRechargeOption)parent.getItemAtPosition(position)).getValueInCents()
                    );
                    PLog.i("selected recharge option = " + rechargeAmountInCents);
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            }
        );

        loadOperatorZoneCashOffers();
    }

    /**
     * The request is sent with an empty parameter map, and the loading spinner shown here is
     * hidden in both callbacks.
     */
    private void loadOperatorZoneCashOffers() {
        HashMap<String, String> params = new HashMap<>();
        showSpinner(Strings.get(R.string.loading));
        PRestService.getZoneCashOffers(
            params,
            response -> {
                hideSpinner();
                // Clearing first keeps a repeated load from appending a second copy of the
                // amounts. The clear is posted before any add below, and runOnUiThread keeps that
                // order whether or not this callback runs on the UI thread.
                clearAmountOptions();
                try {
                    // Only the first element of the data array is read. An empty or missing array
                    // throws JSONException, which shows the error message and leaves both lists
                    // empty.
                    offer = new PZoneCashOffer(response.getJSONArray("data").getJSONObject(0));
                    if (!offer.isForcedAutoRecharge()) {
                        // "Off" has value 0 and is added before the amounts, so it lands first in
                        // the recharge list.
                        runOnUiThread(() -> rechargeAmountListAdapter.add(new PRechargeOption(Strings.get(R.string.off), 0)));
                        setViewVisibility(findViewById(R.id.rechargeView), true);
                        setViewVisibility(findViewById(R.id.accountauto_recharge), false);
                    } else {
                        // When auto-recharge is forced there is no Off choice, and the recharge
                        // view's visibility is left as it is. The text instead explains loading at
                        // the recharge threshold, formatted from cents.
                        runOnUiThread(() ->
                            ((TextView) findViewById(R.id.accountauto_recharge))
                                .setText(
                                    Strings.get(
                                        R.string.zcp_load_description,
                                        ViewUtils.getDollarsFromCents(offer.getRechargeThresholdInCents())
                                    )
                                )
                        );
                    }
                    // Amounts run from min to max inclusive in steps of the increment; min 500,
                    // max 2000 and increment 500 give 500, 1000, 1500 and 2000 cents. If max is
                    // below min, no amounts are added.
                    for (
                        int amountInCents = offer.getMinAmountInCents();
                        amountInCents <= offer.getMaxAmountInCents();
                        amountInCents += offer.getIncrementAmountInCents()
                    ) {
                        addAmountOption(
                            new PRechargeOption(
                                ViewUtils.getDollarsFromCents(amountInCents),
                                amountInCents
                            )
                        );
                    }
                    refreshAmountOptions();
                } catch (JSONException e) {
                    e.printStackTrace();
                    ViewUtils.showApiErrorMessage();
                }
            },
            error -> {
                hideSpinner();
                ViewUtils.showApiErrorMessage(error);
            }
        );
    }

    /**
     * The same option object goes into both adapters, so both lists show identical amounts, with
     * Off only at the front of the recharge list.
     */
    private void addAmountOption(final PRechargeOption option) {
        runOnUiThread(() -> buyAmountListAdapter.add(option));
        runOnUiThread(() -> rechargeAmountListAdapter.add(option));
    }

    private void clearAmountOptions() {
        runOnUiThread(() -> {
            buyAmountListAdapter.clear();
            rechargeAmountListAdapter.clear();
            refreshAmountOptions();
        });
    }

    private void refreshAmountOptions() {
        runOnUiThread(() -> {
            buyAmountListAdapter.notifyDataSetChanged();
            rechargeAmountListAdapter.notifyDataSetChanged();
        });
    }

    public void onOfferRechargeClick(View view) {
        if (offer == null) {
            return;
        }
        // The wallet-funding setting takes priority over everything else. Otherwise a parker with
        // no card on file, or anyone in the whitelabel sign-up flow, goes to card entry, and
        // everyone else goes to the card list.
        Class navigateTo = CardListActivity.class;

        if (MobileApp.getOperatorSettings().isWalletFundingPaypalEnabled()) {
            navigateTo = PaymentMethodActivity.class;
        } else if (!Session.parkerHasSetCard() || activityParams.getBoolean("whitelabelsignupzonecash", false)) {
            navigateTo = CardUpdateActivity.class;
        }

        // Both flags are passed on as they arrived, defaulting to false, so the next screen stays
        // in the same flow.
        Router.go(navigateTo, new HashMap<String, Object>() {{
            put("whitelabelsignupzonecash", activityParams.getBoolean("whitelabelsignupzonecash", false));
            put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
            // offer is null until the load succeeds, and a click before then returns above.
            put("offerid", offer.getId());
            put("buyamountincents", buyAmountInCents);
            put("rechargeamountincents", rechargeAmountInCents);
        }});
    }
}
