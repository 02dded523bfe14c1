/*
 * Shows the parker's Fast Pass setup: whether a wallet exists and which vehicles are enrolled.
 * Every onResume fetches the parker status, keeps the first zonecash wallet and the enrolled
 * vehicles, and then refreshFastPassSetUpStatus rewrites the status texts and button labels from
 * that state. The wallet and vehicle buttons choose their target screen from the same state, so
 * coming back from either screen reloads and redraws it.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PVehicleListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastPassActivity extends PActivity {
    private PVehicleListAdapter vehicleListAdapter;
    /**
     * First zonecash wallet from the last status load, or null when the parker has none; drives
     * both the status texts and the wallet button's target.
     */
    private PParkerZoneCash fastPassZoneCashAccount;
    /**
     * True when the parker has any vehicle, enrolled in Fast Pass or not; decides whether the
     * vehicles button opens the list or the add screen.
     */
    private boolean hasVehicles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_pass);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        // Reloading here rather than in onCreate means coming back from the wallet or vehicle
        // screens shows their changes.
        super.onResume();
        loadUserData();
    }

    /**
     * Basic activity initializing
     */

    private void initComponents() {
        setMenuEnabled(true);
        AutoSizeListView vehicleList = findViewById(R.id.vehicleList);
        // The adapter starts empty; loadUserData fills it with enrolled vehicles only.
        vehicleListAdapter = new PVehicleListAdapter(this, R.layout.fast_pass_vehicle_list_item);
        vehicleList.setAdapter(vehicleListAdapter);
        showHelpOverlay();
    }

    /**
     * Loads the parker's wallet and Fast Pass vehicles
     */

    private void loadUserData() {
        showSpinner(Strings.get(R.string.loading));
        // The success callback rebuilds all state; the failure callback only hides the spinner and
        // shows the error, leaving earlier state on screen.
        PRestService.getParkerStatus(
                (JSONObject result) -> {
                    hideSpinner();
                    // clear, addAll and the refresh all go through runOnUiThread in that order, so
                    // the refresh sees the new list whether this callback runs on the UI thread or
                    // not.
                    runOnUiThread(() -> vehicleListAdapter.clear());
                    try {
                        JSONArray zoneCashAccounts = result.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                        // Only the first zonecash entry counts as the Fast Pass wallet. With none,
                        // the wallet field is reset to null.
                        if (zoneCashAccounts.length() > 0) {
                            fastPassZoneCashAccount = new PParkerZoneCash(zoneCashAccounts.getJSONObject(0));
                        } else {
                            fastPassZoneCashAccount = null;
                        }
                        JSONArray vehicles = result.getJSONObject("data").getJSONArray("vehicles");
                        // Counts every vehicle, while the loop below keeps only those enrolled in
                        // Fast Pass; two vehicles with one enrolled give hasVehicles true and a
                        // single list row.
                        hasVehicles = vehicles.length() > 0;
                        ArrayList<PVehicle> fastPassVehicles = new ArrayList<>();
                        for (int i = 0; i < vehicles.length(); i++) {
                            PVehicle vehicle = new PVehicle(vehicles.getJSONObject(i));
                            if (vehicle.isEnrolledInFastPass()) {
                                fastPassVehicles.add(vehicle);
                            }
                        }
                        runOnUiThread(() -> vehicleListAdapter.addAll(fastPassVehicles));
                        refreshFastPassSetUpStatus();
                    } catch (JSONException e) {
                        // On a parse error the list has already been cleared and the status texts
                        // are not refreshed.
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                (JSONObject result) -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(result);
                });
    }

    /**
     * Derives every text from fastPassZoneCashAccount and whether the adapter is empty: both
     * present gives the complete text, exactly one gives incomplete, and neither gives the start
     * text and shows the register hint.
     */
    private void refreshFastPassSetUpStatus() {
        runOnUiThread(() -> {
            setViewVisibility(findViewById(R.id.fastPassRegisterText), fastPassZoneCashAccount == null && vehicleListAdapter.isEmpty());
            String fastPassRegistrationStatus = Strings.get(R.string.fpa_set_up_start_text);
            if (fastPassZoneCashAccount != null && !vehicleListAdapter.isEmpty()) {
                fastPassRegistrationStatus = Strings.get(R.string.fpa_set_up_complete_text);
            } else if (fastPassZoneCashAccount != null || !vehicleListAdapter.isEmpty()) {
                fastPassRegistrationStatus = Strings.get(R.string.fpa_set_up_incomplete_text);
            }
            setViewText(findViewById(R.id.fastPassRegistrationStatus), fastPassRegistrationStatus);
            if (fastPassZoneCashAccount != null) {
                String fastPassWalletStatus = Strings.get(R.string.fpa_wallet_not_funded_text);
                // An offer card takes priority over PayPal for the funded text; with neither, the
                // wallet shows as not funded. The balance is held in cents and converted for
                // display.
                if (fastPassZoneCashAccount.getOfferCard() != null) {
                    fastPassWalletStatus = Strings.get(R.string.fpa_wallet_funded_text,
                            Strings.get(R.string.ph_card_info, fastPassZoneCashAccount.getOfferCard().getCardType(), fastPassZoneCashAccount.getOfferCard().getCardTail()),
                            ViewUtils.getDollarsFromCents(fastPassZoneCashAccount.getBalanceInCents()));
                } else if (fastPassZoneCashAccount.getPaypalId() != null) {
                    fastPassWalletStatus = Strings.get(R.string.fpa_wallet_funded_text,
                            Strings.get(R.string.payment_method_paypal), ViewUtils.getDollarsFromCents(fastPassZoneCashAccount.getBalanceInCents()));
                }
                setViewText(findViewById(R.id.fastPassWalletStatus), fastPassWalletStatus);
                setViewText(findViewById(R.id.fastPassWalletButton), Strings.get(R.string.fpa_manage_wallet_button));
            } else {
                setViewText(findViewById(R.id.fastPassWalletStatus), Strings.get(R.string.fpa_set_up_wallet_text));
                setViewText(findViewById(R.id.fastPassWalletButton), Strings.get(R.string.fpa_set_up_wallet_button));
            }
            if (!vehicleListAdapter.isEmpty()) {
                setViewText(findViewById(R.id.fastPassVehiclesStatus), Strings.get(R.string.fpa_registered_vehicles_text));
            } else {
                setViewText(findViewById(R.id.fastPassVehiclesStatus), Strings.get(R.string.fpa_no_registered_vehicles_text));
            }
        });
    }

    /**
     * OnClicks
     */
    public void onFastPassWalletButtonClick(View view) {
        // With a wallet, the detail screen opens; without one, the purchase screen opens. Both
        // receive fastPassFlow set to true, and zoneCashAccountId is added only when a wallet
        // exists.
        Router.go(fastPassZoneCashAccount != null ? ZoneCashDetailActivity.class : ZoneCashPurchaseActivity.class, new HashMap<String, Object>() {{
            put("fastPassFlow", true);

            if (fastPassZoneCashAccount != null) {
                put("zoneCashAccountId", fastPassZoneCashAccount.getId());
            }
        }});
    }

    public void onFastPassVehiclesButtonClick(View view) {
        // Uses hasVehicles rather than the enrolled list, so a parker whose vehicles are all
        // unenrolled goes to the vehicle list, not the add screen.
        Router.go(hasVehicles ? VehicleListActivity.class : VehicleAddActivity.class, new HashMap<String, Object>() {{
            put("fastPassFlow", true);
        }});
    }

    public void onFaqClick(View view) {
        Router.go(FAQActivity.class);
    }

    public void onTermsClick(View view) {
        Router.go(TermsActivity.class);
    }

    public void onPolicyClick(View view) {
        Router.go(PrivacyActivity.class);
    }
}
